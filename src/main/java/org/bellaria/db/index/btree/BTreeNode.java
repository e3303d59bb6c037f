/*
 * Wraps one node slot of a B-tree page: a fixed header with key size, page number, flag byte and,
 * on leaves, a data-node offset, followed either by the key bytes or by the number of the first
 * page in a chain of overflow pages holding the key. The constructor decodes and range-checks an
 * existing slot, while createNewBTreeNode only builds one in memory. setInternalNode writes header
 * and key into the parent page, first allocating and filling overflow pages when the overflow-key
 * flag is set. getKey reassembles a key inline or across that chain, and getData follows the page
 * number and data-node offset into a DataPage. internalReplaceKey frees an old overflow chain,
 * picks new flags and rewrites the node, and when the kernel context asks for logging, page
 * changes are recorded as add, replace or free-overflow log records before they are applied.
 */
package org.bellaria.db.index.btree;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.bellaria.db.KernelContext;
import org.bellaria.db.api.KeyFactory;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.Key;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.index.btree.bufmgr.PageNumber;
import org.bellaria.db.log.logrecord.BTreeAddRemoveLogRecord;
import org.bellaria.db.log.logrecord.BTreeFreeOverflowPageLogRecord;
import org.bellaria.db.log.logrecord.BTreeLogRecord;
import org.bellaria.db.log.logrecord.BTreeReplLogRecord;

/**
 * Class responsible for encapsulating a btree node.
 */
public final class BTreeNode
{
    /**
     * Names the logger after the AbstractBTree class, loaded through classForName on first use and
     * cached in abstractBTreeClass; that field has no initializer, so the value stored here during
     * static initialization is not overwritten later.
     */
    private final static Logger logger = Logger.getLogger(BTreeNode.abstractBTreeClass == null ? (BTreeNode.abstractBTreeClass = classForName("org.bellaria.db.index.btree.AbstractBTree")) : BTreeNode.abstractBTreeClass);

    /**
     * The parent page of this node.
     */
    private BTreePage page;

    /**
     * The MAXIMUM size that a key may be.
     */
    private final static int MAX_KEY_SIZE = 1048576;

    /**
     * The MINIMUM size that a key may be.
     */
    private final static int MIN_KEY_SIZE = 1;

    /**
     * The offset of this node within the parent page.
     */
    private int nodeOffset;

    /**
     * The offset of this node in the data page.
     */
    private short dataNodeOffset;
    /**
     * The key size that it may have.
     */
    private int keySize;

    /**
     * The pagenumber of the data this node represents.
     */
    private PageNumber pageNumber;

    /**
     * The flags for this data node which specify various
     * parameters of this node.
     */
    private byte flags;

    boolean isOverflowKey()
    {
        // The value-2 bit marks a key stored in overflow pages; the constructor accepts only flag
        // values 0 to 3, so the value-1 and value-2 bits are the only ones in use.
        return (flags & 2) != 0;
    }
    
    boolean isOverflowData()
    {
        // The value-1 bit marks the node's data as overflowing.
        return (flags & 1) != 0;
    }
    
    int getNodeOffset()
    {
        return nodeOffset;
    }
    
    public int getDataNodeOffset()
    {
        return dataNodeOffset;
    }
    
    void setDataNodeOffset(short dataNodeOff)
    {
        dataNodeOffset = dataNodeOff;
    }

    public BTreePage getBTreePage()
    {
        return page;
    }

    void setTreeId(int treeid)
    {
        pageNumber.setTreeId(treeid);
    }
    
    /**
     * The constructor's 0 to 3 check does not apply here; internalReplaceKey passes only 0 or 2.
     */
    void setFlags(byte flags)
    {
        this.flags = flags;
    }
    
    public PageNumber getPageNumber()
    {
        return pageNumber;
    }
    
    /**
     * A new PageNumber object replaces the old one, and setTreeId acts on whichever object is
     * current, so call it after this.
     */
    void setPageNumber(int _pageNumber)
    {
        pageNumber = new PageNumber(_pageNumber);
    }
    
    boolean isLeafNode()
    {
        // Leaf status comes from the parent page and decides whether getHeader writes the
        // data-node offset.
        return page.isLeaf();
    }
    /**
     * Constructs a BTreeNode from a specific offset
     * in a node pageArray.
     * @param page - the node pageArray
     * @param offset the offset within the node pageArray
     */
    public BTreeNode(BTreePage page, int offset) throws BellaRiaException
    {
        this.page = page;

        // store the offset
        nodeOffset = offset;

        // Every field is decoded from the parent page's raw bytes, using the byte order given by
        // the tree spec.
        final byte[] rawPage = this.page.getPage();

        // Only offsets past the end of the array are rejected here; the header reads below need
        // the node to lie inside the page.
        if (nodeOffset > rawPage.length)
        {
            throw new BellaRiaException(110014, "offset of btree node is out of bound:" + offset);
        }
        
        // read the key size
        keySize = ByteTool.bytesToInt(rawPage, nodeOffset + BTreeSpec.NODE_OFF_KEYSIZE, this.page.btreeSpec.isMsbFirst());

        // validate the key size
        if (keySize > MAX_KEY_SIZE ||
            keySize < MIN_KEY_SIZE)
        {
            throw new BellaRiaException(110014, "keysize is out of bound:" + keySize);
        }

        // The tree id comes from the tree that owns the spec, not from anything stored in the
        // node.
        pageNumber = new PageNumber(ByteTool.bytesToInt(rawPage, nodeOffset + BTreeSpec.NODE_OFF_PAGENUMBER, this.page.btreeSpec.isMsbFirst()));
        pageNumber.setTreeId(page.btreeSpec.btree.getBtreeId());

        // get the flags
        flags = rawPage[nodeOffset + BTreeSpec.NODE_OFF_FLAGS];
        // Only the two low flag bits are defined, so any byte outside 0 to 3, including negative
        // values from the signed read, marks a corrupt node.
        if (flags < 0 || flags > 3)
            throw new BellaRiaException(110014, "flags is out of bound:" + flags);

        // The data-node offset is read on every node, although getHeader writes it back only for
        // leaves.
        dataNodeOffset = ByteTool.bytesToShort(rawPage, nodeOffset + BTreeSpec.NODE_OFF_DATANODEOFFSET, this.page.btreeSpec.isMsbFirst());
    }

    private BTreeNode()
    {
    }
    /**
     * Creates a new node for the given key and data page. Nothing is written to the parent page.
     * 
     * @param key
     * @param dataPageNum
     * @throws BellaRiaException
     */
    public static BTreeNode createNewBTreeNode(BTreePage page, int offset, byte[] key, PageNumber dataPageNum) throws BellaRiaException
    {
        // Only in-memory fields are set: dataNodeOffset stays 0 and flags start at 0, so
        // setInternalNode stores the key inline unless setFlags marks it as overflow first.
        BTreeNode node = new BTreeNode();
        node.page = page;
        node.nodeOffset = offset;
        node.keySize = key.length;
        node.pageNumber = new PageNumber(dataPageNum);
        node.flags = 0;
        return node;
    }

    /**
     * Refuses a new key whose size is out of bound, before anything of it is stored.
     */
    static void checkKeySize(byte[] key) throws BellaRiaException
    {
        // Uses the same 1 to 1048576 byte bounds the constructor applies to a key size read from a
        // page, so a key accepted here passes that check when read back.
        if ((key.length > MAX_KEY_SIZE) || (key.length < MIN_KEY_SIZE))
        {
            throw new BellaRiaException(110014, "keysize is out of bound:" + key.length);
        }
    }

    
    /**
     * Read the BTree Node header at one time. 
     * 
     * @return the 11-byte node header
     */
    public byte[] getHeader()
    {
        // The header is built from the current fields, not copied from the page, so it can be
        // logged or written before the page holds the node.
        byte[] ret = new byte[BTreeSpec.NODE_HEADER_SIZE];
        System.arraycopy(ByteTool.intToBytes(keySize), 0, ret, BTreeSpec.NODE_OFF_KEYSIZE, 4);
        System.arraycopy(ByteTool.intToBytes(pageNumber.getPageNumber()), 0, ret, BTreeSpec.NODE_OFF_PAGENUMBER, 4);
        ret[BTreeSpec.NODE_OFF_FLAGS] = flags;
        // On internal nodes the two data-node-offset bytes stay zero.
        if (isLeafNode())
            System.arraycopy(ByteTool.shortToBytes(dataNodeOffset), 0, ret, BTreeSpec.NODE_OFF_DATANODEOFFSET, 2);
        return ret;
    }
    
    /**
     * Get this nodes key.
     * 
     * @return a key
     */
    public Key getKey() throws BellaRiaException
    {
        // The buffer is sized from the header's key size, whether the bytes sit inline after the
        // header or in overflow pages.
        final byte[] key = new byte[keySize];
        if (!isOverflowKey())
        {
            System.arraycopy(page.getPage(), nodeOffset + BTreeSpec.NODE_HEADER_SIZE, key, 0, keySize);
        }
        else
        {
            //read the overflow page number
            final PageNumber overflowPageNumber = new PageNumber(ByteTool.bytesToInt(page.getPage(), nodeOffset + BTreeSpec.NODE_HEADER_SIZE, page.btreeSpec.isMsbFirst()));
            // For an overflow key, the four bytes after the header hold the first overflow page
            // number instead of key bytes.
            BTreePage overflowPage = new BTreePage(pageNumber.getTreeId(), overflowPageNumber, page.btreeSpec, page.buffer);
            int keyLeft = keySize;
            int keyStartPos = 0;

            // Each overflow page keeps its chunk from its upper bound to the page end. Example:
            // page size 4096 and upper bound 1096 give 3000 bytes, so a 5000-byte key takes 3000
            // here and the remaining 2000 from the next page.
            int dataLength = page.btreeSpec.getPageSize() - overflowPage.upperBound;
            int keyLength = keyLeft < dataLength ? keyLeft : dataLength;
            Vector v = new Vector();
            // The loop stops once the whole key is copied, or if a page holds no bytes at all.
            while (keyLeft > 0 && keyLength > 0)
            {
                try
                {
                    System.arraycopy(overflowPage.getPage(), overflowPage.upperBound, key, keyStartPos, keyLength);
                }
                catch (Exception e)
                {
                    // A copy failure means the chunk bounds do not fit the arrays; node and
                    // overflow page are logged and page history dumped before a BellaRiaException
                    // replaces the original error.
                    logger.error("nodeoffset=0x" + Integer.toHexString(nodeOffset) +
                        " keysize=0x" + Integer.toHexString(keySize) +
                        " node pg=" + page.pageNumber.toHexString() +
                        " overflowpg=0x" + Integer.toHexString(overflowPage.pageNumber.getPageNumber()) +
                        " of file " + PageBufferManager.getInstance().getBTreeName(overflowPage.pageNumber.getTreeId()));
                    logger.error(e);
                    Debug.pageHistory(page.pageNumber);
                    for (int i = 0; i < v.size(); i++)
                    {
                        PageNumber op = (PageNumber) v.get(i);
                        Debug.pageHistory(op);
                    }
                    String details = e.toString() + ". nodeoffset=0x" + Integer.toHexString(nodeOffset) +
                        " keysize=0x" + Integer.toHexString(keySize) +
                        " pg=0x" + Integer.toHexString(overflowPage.pageNumber.getPageNumber()) +
                        " of file " + PageBufferManager.getInstance().getBTreeName(overflowPage.pageNumber.getTreeId()) + ".";
                    throw new BellaRiaException(110001, details);
                }
            
                // Each overflow page is released unchanged as soon as its chunk is copied, before
                // the next page is opened.
                page.buffer.releasePage(pageNumber.getTreeId(), overflowPage.pageNumber, false); // not dirty
                keyStartPos += keyLength;
                keyLeft -= keyLength;
                // A next page number above zero continues the chain, and the next chunk length is
                // recomputed from that page's own upper bound.
                if (keyLeft > 0 && overflowPage.nextPage.getPageNumber()  > 0)
                {
                    overflowPage = new BTreePage(pageNumber.getTreeId(), overflowPage.nextPage, page.btreeSpec, page.buffer);
                    dataLength = page.btreeSpec.getPageSize() - overflowPage.upperBound;
                    keyLength = keyLeft < dataLength ? keyLeft : dataLength;
                }
                else if (keyLeft > 0 && overflowPage.nextPage.getPageNumber()  <= 0)
                {
                    // The chain ended while key bytes remain, so the stored key size and the chain
                    // disagree; pages are dumped and flushed before the exception is thrown.
                    logger.error("[" + Thread.currentThread().getName() + "] time=" + System.currentTimeMillis() +
                    " node offset=0x" + Integer.toHexString(getNodeOffset()) +
                    "  keyLeft=0x" + Integer.toHexString(keyLeft) + " keySize=0x" + Integer.toHexString(keySize) + " node pageNumber=0x" + Integer.toHexString(page.pageNumber.getPageNumber()) +
                    " overflowpage=0x" + Integer.toHexString(overflowPage.pageNumber.getPageNumber()) + " of " + page.buffer.getBTreeName(overflowPage.pageNumber.getTreeId()));
                    for (int i = 0; i < v.size(); i++)
                    {
                        PageNumber op = (PageNumber) v.get(i);
                        Debug.dumpPage(op, page.buffer.getPage(page.pageNumber.getTreeId(), page.pageNumber));
                    }
                    Debug.dumpPage(page.pageNumber, page.buffer.getPage(page.pageNumber.getTreeId(), page.pageNumber));
                    Debug.dumpPage(page.pageNumber, ByteTool.append("Error??\r\n".getBytes(), page.getPage()));
                    Debug.flushPages();

                    String details = "Non-match key length in overflow page. The node page number is " + pageNumber.toString() + ".";
                    throw new BellaRiaException(110019, details);
                }
            }
        }
        // The assembled bytes become a Key of the parent page's key type.
        return KeyFactory.createInstance(page.getKeyType(), key);
    }

    public byte[] getData(KernelContext kContext) throws BellaRiaException
    {
        byte[] data = null;
        try
        {
            // The data page is opened on this node's page number, and the DataNode at
            // dataNodeOffset supplies the bytes before the page is released unchanged.
            DataPage dataPage = new DataPage(page.getBtreeSpec().btree.getBtreeId(), pageNumber, page.getBtreeSpec(), page.getBuffer());
            data = new DataNode(dataPage, dataNodeOffset).getData();
            PageBufferManager buffer = page.getBuffer();
            buffer.releasePage(pageNumber.getTreeId(), pageNumber, false); //not dirty
        }
        catch (BellaRiaException e)
        {
            // The data page is given back, the failing node page and tree name are logged, then
            // the original exception is rethrown unchanged.
            page.getBuffer().releasePage(pageNumber.getTreeId(), pageNumber, false);
            String details = page.pageNumber.toHexString() + " of " + page.getBtreeSpec().btree.getBTreeName();
            logger.error(details);
            throw e;
        }
        return data;
    }

    /**
     * keySize and flags must already match key, since getHeader builds the written header from
     * those fields; with the overflow bit set, the key goes into newly allocated pages and only
     * the first page number follows the header.
     */
    public void setInternalNode(byte[] key, KernelContext kContext) throws BellaRiaException
    {
        int txnId = kContext.getLocker();
        boolean needLog = kContext.getNeedLog();
        if (isOverflowKey())
        {
            // Each overflow page offers the page size minus its header. Example: with 4000 free
            // bytes, a 9000-byte key needs 9000/4000 = 2 full pages plus one for the 1000-byte
            // remainder, so three pages holding 4000, 4000 and 1000 bytes.
            int freeSpace = page.btreeSpec.getPageSize() - BTreeSpec.PAGE_HEADER_SIZE;
            int overflows = key.length / freeSpace + (key.length % freeSpace > 0 ? 1 : 0);
            int keyStartPos = 0;
            int keyLeft = key.length;
            int keyLength = 0;
            DataPage last = null;
            PageNumber firstOverflowPageNo = null;
            for (int i = 0; i < overflows; i++)
            {
                int left = keyLeft;
                if (left <= 0)
                {
                    break;
                }
                int requireSpace = left > freeSpace ? freeSpace : left;
                keyLength = keyLeft >= freeSpace ? freeSpace : keyLeft;
                DataPage overflowPage = DataPage.newPage(page.btreeSpec, page.buffer, true, kContext, 0);
                // Page logging is set to off before the header setters below, then back to needLog
                // once they have run.
                overflowPage.setLogInfo(txnId, false);
                // The new page's header change (overflow type, lowered upper bound, previous-page
                // link) is logged as one replacement of its header bytes, only if it differs from
                // the current header.
                if (needLog)
                {
                    int pgno = overflowPage.getPageNumber().getPageNumber();
                    byte[] oldV = ByteTool.copyByteArray(overflowPage.getPage(), 0, BTreeSpec.PAGE_HEADER_SIZE);
                    byte[] newV = new byte[oldV.length];
                    System.arraycopy(oldV, 0, newV, 0, oldV.length);
                    // page type
                    System.arraycopy(ByteTool.intToBytes(BTreeLogRecord.FLAG_OVERFLOW), 0, newV, BTreeSpec.OFF_FLAGS, 4);
                    // upper bound
                    System.arraycopy(ByteTool.shortToBytes((short)(overflowPage.upperBound - requireSpace)), 0, newV, BTreeSpec.OFF_UPPERBOUND, 2);
                    // previous page
                    System.arraycopy(ByteTool.intToBytes(i == 0 ? page.pageNumber.getPageNumber() : last.pageNumber.getPageNumber()), 0, newV, BTreeSpec.OFF_PREVPAGE, 4);
                    if (ByteTool.compare(newV, 0, oldV, 0, oldV.length) != 0)
                    {
                        BTreeReplLogRecord lr = new BTreeReplLogRecord(overflowPage.getPageNumber().getTreeId(),
                            pgno, txnId, 0, oldV, newV, overflowPage.btreeSpec.btree.getType());
                        lr.log();
                    }
                }
                // The upper bound drops by the chunk size, and the chunk is copied to start at
                // that new bound, which is where getKey reads it from.
                overflowPage.setOverflow();
                overflowPage.setUpperBound((short) (overflowPage.upperBound - requireSpace));

                // The first overflow page points back to the node's parent page, and each later
                // one points to the page before it.
                if (i == 0)
                {
                    firstOverflowPageNo = overflowPage.pageNumber;
                    overflowPage.setPrevPage(page.pageNumber);
                }
                else
                {
                    overflowPage.setPrevPage(last.pageNumber);
                }

                overflowPage.setLogInfo(txnId, needLog);

                // A page is linked from its predecessor only once it exists, after which the
                // predecessor is released dirty; the final page is released after the loop.
                if (i > 0)
                    last.setNextPage(overflowPage.pageNumber);

                if (keyLength > 0)
                {
                    // log this partial key addition.
                    if (needLog)
                    {
                        // The chunk is logged as an add at the overflow page's new upper bound
                        // before the bytes are copied there.
                        int newPageNo = overflowPage.pageNumber.getPageNumber();
                        BTreeAddRemoveLogRecord logRec = new BTreeAddRemoveLogRecord(page.getPageNumber().getTreeId(),
                            newPageNo, txnId, BTreeAddRemoveLogRecord.ADD_FLAG, overflowPage.upperBound, ByteTool.copyByteArray(key, keyStartPos, keyLength), page.btreeSpec.btree.getType());
                        logRec.log();
                    }
                    System.arraycopy(key, keyStartPos, overflowPage.page, overflowPage.upperBound, keyLength);
                    keyStartPos += keyLength;
                    keyLeft -= keyLength;
                }
                if (i > 0)
                {
                    page.buffer.releasePage(last.pageNumber.getTreeId(), last.pageNumber, true);
                }
                last = overflowPage;
            }
            page.buffer.releasePage(last.pageNumber.getTreeId(), last.pageNumber, true);


            if (needLog)
            {
                // The 15-byte area compared is the header plus the four-byte first overflow page
                // number, given the 11-byte header stated on getHeader; an all-zero area is logged
                // as an add, anything else as a replacement.
                int pgno = page.pageNumber.getPageNumber();
                byte[] newNode = ByteTool.copyByteArray(getHeader(), 0, BTreeSpec.NODE_HEADER_SIZE);
                newNode = ByteTool.append(newNode, ByteTool.intToBytes(firstOverflowPageNo.getPageNumber()));
                byte[] oldNode = ByteTool.copyByteArray(page.getPage(), nodeOffset, 15);
                byte[] emptyNode = new byte[15];
                // old node area is empty
                if (ByteTool.compare(oldNode, 0, emptyNode, 0, 15) == 0)
                {
                    BTreeAddRemoveLogRecord lr = new BTreeAddRemoveLogRecord(page.getPageNumber().getTreeId(),
                        pgno, txnId, BTreeAddRemoveLogRecord.ADD_FLAG, nodeOffset, newNode, page.btreeSpec.btree.getType());
                    lr.log();
                }
                else
                {
                    if (oldNode != newNode)
                    {
                        BTreeReplLogRecord lr = new BTreeReplLogRecord(page.getPageNumber().getTreeId(),
                            pgno, txnId, nodeOffset, oldNode, newNode, page.btreeSpec.btree.getType());
                        lr.log();
                    }
                }
            }

            // Header and first overflow page number go into the node only after the whole chain
            // has been written and released.
            System.arraycopy(getHeader(), 0, page.getPage(), nodeOffset, BTreeSpec.NODE_HEADER_SIZE);
            System.arraycopy(ByteTool.intToBytes(firstOverflowPageNo.getPageNumber()), 0, page.getPage(), nodeOffset + BTreeSpec.NODE_HEADER_SIZE, 4);
        }
        else
        {
            // log this node addition.
            if (needLog)
            {
                int pgno = page.pageNumber.getPageNumber();
                byte[] newNode = ByteTool.copyByteArray(getHeader(), 0, BTreeSpec.NODE_HEADER_SIZE);
                newNode = ByteTool.append(newNode, key);
                byte[] oldNode = ByteTool.copyByteArray(page.getPage(), nodeOffset, BTreeSpec.NODE_HEADER_SIZE + keySize);
                byte[] emptyNode = new byte[BTreeSpec.NODE_HEADER_SIZE + keySize];
                // log a replacement only if the old node area is not empty
                if (ByteTool.compare(oldNode, 0, emptyNode, 0, BTreeSpec.NODE_HEADER_SIZE + keySize) != 0)
                {
                    if (oldNode != newNode)
                    {
                        BTreeReplLogRecord lr = new BTreeReplLogRecord(page.getPageNumber().getTreeId(),
                            pgno, txnId, nodeOffset, oldNode, newNode, page.btreeSpec.btree.getType());
                        lr.log();
                    }
                }
            }
            // Inline, the header is written first and the keySize key bytes follow directly after
            // it.
            System.arraycopy(getHeader(), 0, page.getPage(), nodeOffset, BTreeSpec.NODE_HEADER_SIZE);
            System.arraycopy(key, 0, page.getPage(), nodeOffset + BTreeSpec.NODE_HEADER_SIZE, keySize);
        }
    }


    /**
     * Replaces this node's key, freeing any overflow pages held by the old key.
     *
     * @param newKey
     */
    public void internalReplaceKey(byte[] newKey, KernelContext kContext) throws BellaRiaException
    {
        // The parent page stays fixed from the buffer fetch below until release: dirty on success,
        // clean on any throwable, which is then rethrown.
        int txnId = kContext.getLocker();
        boolean needLog = kContext.getNeedLog();
        try
        {
            /*
             * Reload the parent page from the buffer.
             */
            page.page = page.buffer.getPage(pageNumber.getTreeId(), page.pageNumber);
            // The fetched bytes replace the parent page's array, so the rewrite works on the
            // buffer's current copy; a null page stops the replacement before anything is freed.
            if (page.page == null)
            {
                throw new BellaRiaException(110015, "Page is null: " + page.pageNumber.toHexString() + " of " + page.getPageNumber().getTreeId());
            }

            /*
             * Make sure to free any overflow pointers that
             * this key may be pointing to.
             */
            if (isOverflowKey())
            {
                // The old chain starts at the page number stored after the header; each page's
                // header and its used area, from upper bound to page end, are logged before it
                // goes on the free list, with the transaction id passed only when logging.
                final PageNumber overflowPageNumber = new PageNumber(ByteTool.bytesToInt(page.page, nodeOffset + BTreeSpec.NODE_HEADER_SIZE, page.btreeSpec.isMsbFirst()));
                overflowPageNumber.setTreeId(pageNumber.getTreeId());
                BTreePage overflowPage = new BTreePage(pageNumber.getTreeId(), overflowPageNumber, page.btreeSpec, page.buffer);

                // log the removal of the first overflow page
                if (needLog)
                {
                    int pgno = overflowPage.pageNumber.getPageNumber();
                    short upBound = overflowPage.upperBound;
                    short lowBound = BTreeSpec.PAGE_HEADER_SIZE;
                    BTreeFreeOverflowPageLogRecord lr = new BTreeFreeOverflowPageLogRecord(overflowPage.getPageNumber().getTreeId(),
                            pgno, txnId,
                            ByteTool.copyByteArray(overflowPage.page, 0, lowBound),
                            ByteTool.copyByteArray(overflowPage.page, upBound, BTreeSpec.PAGE_SIZE - upBound), overflowPage.btreeSpec.btree.getType());
                    lr.log();
                }

                page.buffer.addToFreeList(pageNumber.getTreeId(), overflowPage.pageNumber, needLog ? new Integer(txnId) : null);
                // Pages are freed in chain order, following each next-page number above zero.
                while (overflowPage.nextPage.getPageNumber()  > 0)
                {
                    overflowPage = new BTreePage(pageNumber.getTreeId(), overflowPage.nextPage, page.btreeSpec, page.buffer);
                    if (needLog)
                    {
                        int pgno = overflowPage.pageNumber.getPageNumber();
                        short upBound = overflowPage.upperBound;
                        short lowBound = BTreeSpec.PAGE_HEADER_SIZE;
                        BTreeFreeOverflowPageLogRecord lr = new BTreeFreeOverflowPageLogRecord(overflowPage.getPageNumber().getTreeId(),
                                pgno, txnId,
                                ByteTool.copyByteArray(overflowPage.page, 0, lowBound),
                                ByteTool.copyByteArray(overflowPage.page, upBound, BTreeSpec.PAGE_SIZE - upBound), overflowPage.btreeSpec.btree.getType());
                        lr.log();
                    }
                    page.buffer.addToFreeList(pageNumber.getTreeId(), overflowPage.pageNumber, needLog ? new Integer(txnId) : null);
                }
            }


            // keySize has to change before setInternalNode, whose header is built from this field.
            keySize = newKey.length;

            // The key overflows when header plus key exceeds the internal node size. Example: with
            // a 64-byte node and the 11-byte header, a 53-byte key fits inline (64) and a 54-byte
            // key (65) goes to overflow pages.
            final int internalNodeSize = page.btreeSpec.getInternalNodeSize();
            if (BTreeSpec.NODE_HEADER_SIZE + newKey.length > internalNodeSize)
                setFlags((byte) 2);
            else
                setFlags((byte) 0);
            /*
             * Write the new node data back to the pageArray.
             */
            setInternalNode(newKey, kContext);
            // The parent page is released dirty because the node was rewritten in it.
            page.buffer.releasePage(pageNumber.getTreeId(), page.pageNumber, true);
        }
        catch (Throwable t)
        {
            // the parent page fixed above is given back
            page.buffer.releasePage(pageNumber.getTreeId(), page.pageNumber, false);
            throw t;
        }
    }

    /**
     * Loads a Class instance by name.
     * @param className the class name.
     * @return the Class object.
     */
    private static Class classForName(final String className)
    {
        // A missing class becomes a NoClassDefFoundError with the ClassNotFoundException as its
        // cause, since the static initializer that calls this cannot throw the checked exception.
        try
        {
            return Class.forName(className);
        }
        catch (final ClassNotFoundException cnf)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnf);
        }
    }

    /**
     * Caches the Class object for AbstractBTree, which names the logger.
     */
    static Class abstractBTreeClass;
}
