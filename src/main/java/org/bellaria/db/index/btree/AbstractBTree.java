package org.bellaria.db.index.btree;

import java.io.File;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.bellaria.db.DbEnvironment;
import org.bellaria.db.KernelContext;
import org.bellaria.db.api.Converter;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.exception.EncodingException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.BTreeFactory;
import org.bellaria.db.index.IDBIndex;
import org.bellaria.db.index.Key;
import org.bellaria.db.index.LockableBTree;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.index.btree.bufmgr.PageNumber;
import org.bellaria.db.log.logrecord.BTreeSpecLogRecord;

/**
 * AbstractBTree provide some basic functions to manage different BTrees.
 * It extends a LockableBTree, so it provides the lock resources on this
 * b+tree, which prevent conflict when updating, deleteing and querying the
 * b+tree.
 */
public abstract class AbstractBTree extends LockableBTree implements IBTree, IDBIndex {

    private static final Logger logger = Logger.getLogger(AbstractBTree.class);

    /** Profile which describes the trees.*/
    public BTreeSpec btreeSpec;

    protected Converter converter;

    /** All b+trees in the same environment use the same page buffers. */
    protected static PageBufferManager buffer = PageBufferManager.getInstance();

    /** Whether this tree is opened and ready for use. */
    protected boolean isReady;

    private String btreeName;

    /** Constructor of AbstractBTree. */
    public AbstractBTree() {
        btreeSpec = new BTreeSpec();
        converter = null;
        isReady = false;
        // The spec keeps a back-reference to its tree.
        btreeSpec.setBtree(this);
    }

    /**
     * Set a Converter to the B+Tree index.
     * The converter is used for converting between Java Objects and byte[].
     * After set a converter, all methods using keys or data should use
     * Java Objects instead of byte[].
     * Binding a Converter is a necessary step for using a B+Tree persistently.
     *
     * @param converter The Converter to use.
     */
    public void setConverter(Converter converter) {
        this.converter = converter;
    }

    public Converter getConverter() {
        return converter;
    }

    /**
     * Set key size. Please estimate maximal key size before setting it, otherwise it may
     * cause waste of space or even exception when insertion.
     * The key size is limited to the range 4..200.
     *
     * @param keySize
     */
    public void setKeySize(int keySize) {
        // Key sizes outside 4..200 are clamped, not rejected.
        keySize = keySize < 4 ? 4 : keySize;
        keySize = keySize > 200 ? 200 : keySize;
        // Only the clamped value is stored: setKeySize(2) gives node size 15, and setKeySize(300)
        // gives 211.
        btreeSpec.setNodeSize(BTreeSpec.NODE_HEADER_SIZE + keySize);
    }

    /**
     * Read meta data from the buffer.
     * The meata data include the file type, key type, user key size, root
     * page number and so on.
     *
     * @throws BellaRiaException
     */
    public static void readMetaData(IBTree bTree, byte[] metaData) throws BellaRiaException {
        int magic = ByteTool.bytesToInt(metaData, BTreeSpec.MAGIC_OFF, bTree.getBTreeSpec().getMsbFirst());

        // the file may have been written with the other byte order
        if (magic != 340322) {
            bTree.getBTreeSpec().setMsbFirst(!bTree.getBTreeSpec().getMsbFirst());
            magic = ByteTool.bytesToInt(metaData, BTreeSpec.MAGIC_OFF, bTree.getBTreeSpec().getMsbFirst());
        }
        //maybe the file is not rightly chosen!!
        if (magic != 340322) {
            // If neither byte order matches, the flag is left flipped and the open fails.
            String msg = "Not a DB file (magic: 0x" + Integer.toHexString(magic) + ").";
            throw new BellaRiaException(110011, msg);
        }
        bTree.getBTreeSpec().getPageNumber().setPageNumber(ByteTool.bytesToInt(metaData, BTreeSpec.NEXT_AVAILABLE_PAGE_OFF, bTree.getBTreeSpec().getMsbFirst()));
        bTree.getBTreeSpec().setLayer(metaData[BTreeSpec.LAYER_OFF], null);
        // Type 5 trees are cast to SuperBTree and read one key-type byte per layer, starting at
        // offset 17.
        if (bTree.getType() == 5) {
            ((SuperBTree) bTree).setKeyTypes(new int[bTree.getBTreeSpec().getLayers()]);
            for (int j = 0; j < bTree.getBTreeSpec().getLayers(); j++) {
                ((SuperBTree) bTree).getKeyTypes()[j] = metaData[BTreeSpec.FLAG_OFF + j];
            }
        }

        bTree.getBTreeSpec().treeType = metaData[BTreeSpec.BTREE_TYPE_OFF];
        bTree.getBTreeSpec().setRootPageNumber(ByteTool.bytesToInt(metaData, BTreeSpec.ROOT_OFF, bTree.getBTreeSpec().getMsbFirst()));
        bTree.getBTreeSpec().setNodeSize(ByteTool.bytesToInt(metaData, BTreeSpec.NODE_SIZE_OFF, bTree.getBTreeSpec().getMsbFirst()));

        // Offset 41 holds the first reserved page of the latest-data-page chain.
        PageNumber ldpReservedPage = new PageNumber(ByteTool.bytesToInt(metaData, BTreeSpec.LATEST_DATA_PAGE_LIST_OFF, bTree.getBTreeSpec().getMsbFirst()));
        ldpReservedPage.setTreeId(bTree.getBtreeId());
        LinkedList reservedList = new LinkedList();
        // A page number of 0 or less means there is no latest-data-page chain.
        if (ldpReservedPage.getPageNumber() > 0) {
            byte[] page;
            final int numOffset = 4;
            int n = bTree.getBTreeSpec().getPageSize() - numOffset - 4;
            final int pageTotalSpace = n / 4;
            int nextLDPReservedPageNum = ldpReservedPage.getPageNumber();
            //open latestDataPage list reserved pages
            page = bTree.getBuffer().getPage(bTree.getBtreeId(), ldpReservedPage);
            // If the first reserved page cannot be read, no latest data pages are queued and
            // reservedList stays empty.
            if (page != null) {
                //the num of system latest data pages.
                int ldpNum = ByteTool.bytesToInt(page, numOffset, bTree.getBTreeSpec().getMsbFirst());
                while (nextLDPReservedPageNum > 0) {
                    //insert all ldps into the queue.
                    for (int num = 0; num < ldpNum; num++) {
                        PageNumber latestDataPage = new PageNumber(ByteTool.bytesToInt(page, numOffset + 4 + num * 4, bTree.getBTreeSpec().getMsbFirst()));
                        latestDataPage.setTreeId(bTree.getBtreeId());
                        bTree.getBuffer().addToLatestDataPageListWhenOpenBTree(bTree.getBtreeId(), latestDataPage);
                    }
                    //check whether there is a next page
                    if (ldpNum < pageTotalSpace - 1 || ldpNum == pageTotalSpace) {
                        nextLDPReservedPageNum = -1;
                    } else {
                        nextLDPReservedPageNum = ByteTool.bytesToInt(page, bTree.getBTreeSpec().getPageSize() - 4, bTree.getBTreeSpec().getMsbFirst());
                    }
                    // Each reserved page is released unmodified before the next one is fetched. It
                    // is also recorded in reservedList, which is handed to the buffer manager at
                    // the end.
                    bTree.getBuffer().releasePage(bTree.getBtreeId(), ldpReservedPage, false);
                    reservedList.add(ldpReservedPage);
                    if (nextLDPReservedPageNum > 0) {
                        ldpReservedPage = new PageNumber(nextLDPReservedPageNum);
                        ldpReservedPage.setTreeId(bTree.getBtreeId());
                        page = bTree.getBuffer().getPage(bTree.getBtreeId(), ldpReservedPage);
                        // If a chained page cannot be read, loading stops. Entries already added
                        // stay queued, and the unreadable page is not recorded in reservedList.
                        if (page == null) {
                            break;
                        }
                        ldpNum = ByteTool.bytesToInt(page, numOffset, bTree.getBTreeSpec().getMsbFirst());
                    }
                }
            }
        }

        // Offset 45 holds the free page count.
        int freePageNums = ByteTool.bytesToInt(metaData, BTreeSpec.FREE_PAGE_LIST_OFF, bTree.getBTreeSpec().getMsbFirst());
        // The reserved list is still handed over before returning, since it may already hold pages
        // of the latest-data-page chain.
        if (freePageNums == 0) {
            bTree.getBuffer().setReserveredList(bTree.getBtreeId(), reservedList);
            return;
        }
        logger.debug("freePageNums = " + freePageNums);

        // Inline free-page slots start at offset 49 and end 4 bytes before the page end. With a
        // 4096-byte page, leftSpace is 1011. Up to 1011 free pages are all stored inline; 2000
        // free pages store 1010 inline and use slot 1010 for the first reserved page number.
        int leftSpace = (bTree.getBTreeSpec().getPageSize() - BTreeSpec.FREE_PAGE_LIST_OFF - 4) / 4;
        int size;
        if (freePageNums <= leftSpace) {
            size = freePageNums;
        } else {
            size = leftSpace - 1;
        }
        for (int j = 0; j < size; j++) {
            // Inline free page numbers start at offset 49, one int each.
            PageNumber freePage = new PageNumber(ByteTool.bytesToInt(metaData, 49 + j * 4, bTree.getBTreeSpec().getMsbFirst()));
            freePage.setTreeId(bTree.getBtreeId());
            bTree.getBuffer().addToFreeListWhenOpenBTree(bTree.getBtreeId(), freePage);
        }

        //free pages that don't fit into the meta page are kept in reserved pages
        if (freePageNums > leftSpace) {
            final int numOffset = 4;
            int n = bTree.getBTreeSpec().getPageSize() - numOffset - 4;
            final int pageTotalSpace = n / 4;
            byte[] page;
            // The slot right after the inline entries holds the first reserved page of the
            // free-page chain.
            int nextFPReservedPageNum = ByteTool.bytesToInt(metaData, 49 + size * 4, bTree.getBTreeSpec().getMsbFirst());
            PageNumber fpReservedPage = new PageNumber(nextFPReservedPageNum);
            fpReservedPage.setTreeId(bTree.getBtreeId());
            page = bTree.getBuffer().getPage(bTree.getBtreeId(), fpReservedPage);
            if (page != null) {
                int freeNum = ByteTool.bytesToInt(page, numOffset, bTree.getBTreeSpec().getMsbFirst());
                while (nextFPReservedPageNum > 0) {
                    //insert all free pages into the queue.
                    for (int num = 0; num < freeNum; num++) {
                        PageNumber freePage = new PageNumber(ByteTool.bytesToInt(page, numOffset + 4 + num * 4, bTree.getBTreeSpec().getMsbFirst()));
                        freePage.setTreeId(bTree.getBtreeId());
                        bTree.getBuffer().addToFreeListWhenOpenBTree(bTree.getBtreeId(), freePage);
                    }
                    //check whether there is a next page
                    if (freeNum >= pageTotalSpace - 1 && freeNum != pageTotalSpace) {
                        nextFPReservedPageNum = ByteTool.bytesToInt(page, bTree.getBTreeSpec().getPageSize() - 4, bTree.getBTreeSpec().getMsbFirst());
                    } else {
                        nextFPReservedPageNum = -1;
                    }
                    fpReservedPage.setTreeId(bTree.getBtreeId());
                    // Pages of both chains go into the same reservedList.
                    reservedList.add(fpReservedPage);
                    bTree.getBuffer().releasePage(bTree.getBtreeId(), fpReservedPage, false);
                    if (nextFPReservedPageNum > 0) {
                        fpReservedPage = new PageNumber(nextFPReservedPageNum);
                        fpReservedPage.setTreeId(bTree.getBtreeId());
                        page = bTree.getBuffer().getPage(bTree.getBtreeId(), fpReservedPage);
                        if (page == null) {
                            break;
                        }
                        freeNum = ByteTool.bytesToInt(page, numOffset, bTree.getBTreeSpec().getMsbFirst());
                    }
                }
            }
        }
        bTree.getBuffer().setReserveredList(bTree.getBtreeId(), reservedList);
    }

    /**
     * Kernel use this method to encode user's Java object to byte array.
     * Applicant use a Converter to convert a byte[] to a Java Object.
     *
     * @param data Object need to be converted.
     * @return byte array
     */
    public byte[] encodeToByteArray(Object data) throws BellaRiaException {
        // A null value encodes to null, which store treats as nothing to store.
        if (data == null) {
            return null;
        }
        try {
            // Without a converter, data must already be a byte[]. Anything else raises
            // ClassCastException, which is reported as 920002, the same code as a converter
            // failure.
            if (getConverter() == null) {
                return (byte[]) data;
            } else if (data instanceof byte[]) {
                return (byte[]) data;
            } else {
                return getConverter().encodeToByteArray(data);
            }
        } catch (EncodingException ee) {
            logger.error(ee);
            String msg = "Converter failed in encoding " + ee.toString() + ".";
            throw new BellaRiaException(920002, msg);
        } catch (ClassCastException cce) {
            logger.error(cce);
            String msg = "Value is not suitable type: " + cce.toString() + ".";
            throw new BellaRiaException(920002, msg);
        }
    }

    /**
     * After store or delete method, some post task has to be done.
     */
    public void doFinalJob() {
        // This releases pages this tree held during an operation. Store and delete call it from
        // finally.
        getBuffer().releaseHoldedPage(getBtreeId());
    }

    public void updateRootOnMetaPage(PageNumber root, KernelContext kContext) throws BellaRiaException {
        //log
        if (kContext != null && kContext.getNeedLog()) {
            // The record is built before the root changes, so it carries both the old and the new
            // root. With a null context or logging off, the root changes without a log record.
            BTreeSpecLogRecord logRec = new BTreeSpecLogRecord(id,
                    getBTreeSpec().getRootPageNumber().getPageNumber(),
                    root.getPageNumber(),
                    BTreeSpecLogRecord.ROOT_PAGE_NUMBER_FLAG,
                    kContext.getLocker(),
                    getType());
            logRec.log();
        }
        getBTreeSpec().setRootPageNumber(root);
    }

    /**
     * Kernel use this method to generate an Java Object from a byte[].
     * Applicant use a Converter to create an Object from a byte[].
     *
     * @param bytes Array need to generate Java Object.
     * @return An Object.
     */
    public Object decodeFromByteArray(byte[] bytes, Key key) throws BellaRiaException {
        if (bytes == null) {
            return null;
        }
        if (getConverter() == null) {
            // Without a converter the bytes are returned as they are.
            return bytes;
        } else {
            try {
                return getConverter().decodeFromByteArray(key, bytes);
            } catch (EncodingException ee) {
                logger.error(ee);
                String msg = "Converter failed to decode : " + ee.toString() + ".";
                throw new BellaRiaException(920003, msg);
            }
        }
    }

    /**
     * Returns the left most leaf page
     *
     * @param root the page number of root page
     * @return the leftmost leaf page, holding the smallest key
     */
    public BTreePage findLeftMostLeaf(PageNumber root) throws BellaRiaException {
        BTreePage page = new BTreePage(getBtreeId(), root, getBTreeSpec(), getBuffer());
        // Each internal page is released before its child is fetched, so one page is held at a
        // time. On internal pages, nextPage is followed as the downward link. The returned leaf is
        // still held.
        while (page.getPage() != null && !page.isLeaf()) {
            getBuffer().releasePage(getBtreeId(), page.pageNumber, false);
            page = new BTreePage(getBtreeId(), page.nextPage, getBTreeSpec(), getBuffer());
        }
        return page;
    }

    /**
     * Returns the right most leaf page.
     *
     * @param root the page number of root page.
     * @return the rightmost page of largest key.
     */
    private BTreePage findRightMostLeaf(PageNumber root) throws BellaRiaException {
        PageNumber pg;

        BTreePage page = new BTreePage(getBtreeId(), root, getBTreeSpec(), getBuffer());
        while (page.getPage() != null && !page.isLeaf()) {
            // The last node's page number is the rightmost child. It is read before the page is
            // released.
            pg = page.getNode(page.getCurrNodeNumbers() - 1).getPageNumber();
            getBuffer().releasePage(getBtreeId(), page.pageNumber, false);
            page = new BTreePage(getBtreeId(), pg, getBTreeSpec(), getBuffer());
        }
        return page;
    }

    /**
     * Get the smallest Key value in the B+Tree.
     *
     * @return Smallest Key, null for an empty tree.
     */
    public Key getMinKey() throws BellaRiaException {
        PageNumber root = getBTreeSpec().getRootPageNumber();
        BTreePage page = findLeftMostLeaf(root);
        if (page.getPage() == null) {
            return null;
        }
        Key key = page.getNode(0).getKey();
        page.release(false);
        return key;
    }

    /**
     * Get the largest Key value in the B+Tree.
     *
     * @return Largest Key, null for an empty tree.
     */
    public Key getMaxKey() throws BellaRiaException {
        PageNumber root = getBTreeSpec().getRootPageNumber();
        BTreePage page = findRightMostLeaf(root);
        if (page.getPage() == null) {
            return null;
        }
        Key key = page.getNode(page.getCurrNodeNumbers() - 1).getKey();
        page.release(false);
        return key;
    }

    public PageBufferManager getBuffer() {
        return buffer;
    }

    public boolean isReady() {
        return isReady;
    }

    public void setReady(boolean ready) {
        isReady = ready;
    }

    public String getBTreeName() {
        return btreeName;
    }

    public void setBTreeName(String btreeName) {
        this.btreeName = btreeName;
    }

    public int getBtreeId() {
        return id;
    }

    public void setBtreeId(int treeid) {
        id = treeid;
        // The spec's tree id is kept in step with this tree's id.
        btreeSpec.setTreeId(id);
    }

    public BTreeSpec getBTreeSpec() {
        return btreeSpec;
    }

    public void setBTreeSpec(BTreeSpec s) {
        // The spec is bound back to this tree and given its id, as in the constructor.
        btreeSpec = s;
        btreeSpec.setBtree(this);
        btreeSpec.setTreeId(this.getBtreeId());
    }

    /**
     * Close this BTree file.
     *
     * @throws BellaRiaException
     */
    public void close() throws BellaRiaException {
        buffer.close(id);
    }

    /**
     * Do backup for this BTree file.
     *
     * @throws BellaRiaException
     */
    public void backup() throws BellaRiaException {
        // A backup only flushes this tree's pages.
        flush();
    }

    /**
     * Flush the Buffer which belongs to this B+Tree.
     *
     * @throws BellaRiaException
     */
    public void flush() throws BellaRiaException {
        buffer.dump(id);
    }

    /**
     * Open an existing BTree file or create a new one.
     *
     * @param dataSource the file path.
     * @param kContext   The locker.
     * @throws BellaRiaException
     */
    public void open(String dataSource, KernelContext kContext) throws BellaRiaException {
        open(new File(dataSource), kContext);
    }

    /**
     * open an existing B+Tree.
     *
     * @param dataSource the file path.
     * @param kContext   The locker.
     * @throws BellaRiaException
     */
    public void open(File dataSource, KernelContext kContext) throws BellaRiaException {
        if (dataSource == null) {
            throw new BellaRiaException(110011, "Data source is empty when openning btree");
        }
        // The tree counts as not ready until prepareBTree completes.
        isReady = false;
        getBuffer().open(this, dataSource);
        //prepare all other necessary parts for B+Tree
        try {
            prepareBTree(dataSource, kContext, this);
        } catch (BellaRiaException e) {
            // the file is let go without writing to it
            getBuffer().dCloseBTree(dataSource.getAbsolutePath());
            throw e;
        }
    }

    /**
     * open an existing B+Tree.
     *
     * @param dataSource the file path.
     * @param treeId     the tree id.
     * @throws BellaRiaException
     */
    public void openForRecovery(String dataSource, int treeId) throws BellaRiaException {
        if (dataSource == null) {
            throw new BellaRiaException(110011, "Data source is empty when openning btree");
        }
        isReady = false;
        File dsFile = new File(dataSource);
        // The given treeId is passed to the buffer, and prepareBTree then runs with no
        // KernelContext.
        getBuffer().open(this, dsFile, treeId);
        //prepare all other necessary parts for B+Tree
        prepareBTree(dsFile, null, this);
    }

    protected void prepareBTree(File dataSource, KernelContext kContext, IBTree tree) throws BellaRiaException {
        // The absolute path is set first because store and delete check locks by this name.
        setBTreeName(dataSource.getAbsolutePath()); // Used by lock procedure

        //read meta data: root, node size, keys ,...
        byte[] metaPage = getBuffer().getPage(getBtreeId(), new PageNumber(getBtreeId(), 0, 0));
        // Page 0 is the meta page. A null result means the file has none yet, so the tree is new
        // and its current node size is written out.
        if (metaPage != null) {
            //create an old B+Tree.
            readMetaData(this, metaPage);
            getBuffer().releasePage(getBtreeId(), new PageNumber(getBtreeId(), 0, 0), false);
        } else {
            //new one.
            btreeSpec.changeNodeSize(btreeSpec.getNodeSize(), kContext);
            getBuffer().writeMetaPage(getBtreeId(), true);
        }
        // isReady becomes true only after the meta data is read or written; an exception on the
        // way leaves it false.
        isReady = true;
    }

    /**
     * Create a clone of this B+Tree.
     *
     * @param dir      Directory where the cloned B+Tree file will be stored.
     * @param kContext the locker.
     * @return The cloned B+Tree.
     * @throws BellaRiaException
     */
    public IDBIndex clone(String dir, KernelContext kContext) throws BellaRiaException {
        //check that dir is a directory
        File f = new File(dir);
        if (!f.isDirectory()) {
            throw new BellaRiaException(110028, dir + " is not a path.");
        }
        AbstractBTree newBTree = GenerateClonedBTree();
        //set node size
        newBTree.btreeSpec.setNodeSize(btreeSpec.getNodeSize());

        // The node size was copied before this open, because opening a new file writes its meta
        // page from the current spec. The clone keeps the source file's base name inside dir.
        newBTree.open(dir + File.separator + (new File(this.getBTreeName())).getName(), kContext);
        newBTree.setConverter(this.getConverter());


        //copy data
        copyData(newBTree, kContext);
        return newBTree;
    }

    protected abstract AbstractBTree GenerateClonedBTree() throws BellaRiaException;

    protected abstract void copyData(AbstractBTree newBTree, KernelContext kContext) throws BellaRiaException;

    /**
     * Reorganize disk space. This implementation leaves the tree unchanged
     * and returns it.
     *
     * @param trace unused here.
     * @return the reorganized b+tree.
     * @throws BellaRiaException
     */
    public IDBIndex reorganize(boolean trace) throws BellaRiaException {
        return this;
    }

    /**
     * Parses the B+Tree type from the numeric prefix before '_' in the file name.
     *
     * @param btreeName
     * @return the type, or 0 if the prefix is not a number.
     */
    private static short getBTreeTypeFromBTreeName(String btreeName) {
        short btreeType = 0;
        // With no separator in the name, beginIndex is -1, and for a one-character separator the
        // whole name is kept.
        int beginIndex = btreeName.lastIndexOf(File.separator);
        String fileName = btreeName.substring(beginIndex + File.separator.length());
        // The file name must contain an underscore. This substring call sits outside the try, so
        // only a non-numeric prefix falls back to 0.
        String sBtreeType = fileName.substring(0, fileName.indexOf("_"));
        try {
            // The cast keeps the low 16 bits: a prefix of 70000 yields 4464.
            btreeType = (short) Integer.parseInt(sBtreeType);
        } catch (Exception e) {
            btreeType = 0;
        }
        return btreeType;
    }

    /**
     * Clone a B+Tree from a saved file.
     *
     * @param oldBTreeFileName the name of the b+tree file which need to be cloned.
     * @param dir              directory where the cloned B+Tree file will be stored.
     * @param kContext         the locker.
     * @throws BellaRiaException
     */
    public static void clone(String oldBTreeFileName, String dir, KernelContext kContext) throws BellaRiaException {
        if (oldBTreeFileName == null || oldBTreeFileName.length() == 0) {
            throw new BellaRiaException(100000, "oldBTreeFileName is null");
        }
        //create oldBTree
        short btreeType = getBTreeTypeFromBTreeName(oldBTreeFileName);
        IDBIndex oldBTree = BTreeFactory.createBTree(btreeType);
        oldBTree.open(oldBTreeFileName, kContext);
        //clone oldBTree
        IDBIndex clonedBTree;
        try {
            clonedBTree = oldBTree.clone(dir, kContext);
        } finally {
            oldBTree.close();
        }
        clonedBTree.close();
    }

    /**
     * Store a key-value pair to B+Tree.
     *
     * @param root   root page store of this data.
     * @param key    Key value of this data.
     * @param value  Data.
     * @param mode   STORE_REPLACE/STORE_APPEND_MODE.
     * @param kContext
     * @return the top root page store of this data.
     */
    protected PageNumber store(Key key, byte[] value, short mode, PageNumber root, KernelContext kContext) throws BellaRiaException {
        PageNumber rootPgNumber;
        getBTreeSpec().setModified(true);
        BTreePage rootPage = new BTreePage(id, root, btreeSpec, buffer);
        // An empty tree gets a new leaf page as its root, with its previous page set to page
        // number 0. That page is released as modified.
        if (rootPage.getPage() == null) {
            //B+Tree is empty, creating a new tree.
            rootPage = BTreePage.newPage(btreeSpec, buffer, kContext);
            rootPage.setLeaf();
            rootPage.setPrevPage(new PageNumber(id, 0, 0));
            rootPage.insert(key, value, mode, kContext);
            buffer.releasePage(id, rootPage.pageNumber, true);
            rootPgNumber = rootPage.pageNumber;
        } else {
            // The root is released unmodified after the descent; the leaf insert returns the root
            // to record.
            BTreePage leafPage = rootPage.getLeaf(key, kContext, (byte) 1); //find the leaf page where the key belongs
            buffer.releasePage(id, rootPage.pageNumber, false);
            rootPgNumber = leafPage.insert(key, value, mode, kContext);
            buffer.releasePage(id, leafPage.pageNumber, false);
        }
        // mode bit 2 requests an immediate flush
        if ((mode & 2) != 0) {
            // Mode bit 2 requests a flush: mode 3 flushes this tree's buffers after the store,
            // mode 1 does not.
            flush();
        }
        return rootPgNumber;
    }

    /**
     * Store a key-value pair to B+Tree.
     * Value could be both byte[] and Java Object.
     *
     * @param key       Data Key.
     * @param dataValue Data.
     * @param mode      User defined STORE MODE.
     * @param kContext  the locker.
     * @throws BellaRiaException
     */
    public void store(Key key, Object dataValue, short mode, KernelContext kContext) throws BellaRiaException {
        // The read-only check comes first, then the lock check, then encoding.
        if (DbEnvironment.READ_ONLY) {
            throw new BellaRiaException(250000);
        }
        kContext.checkLock(getBTreeName());
        byte[] value = encodeToByteArray(dataValue);
        // A null encoded value returns before the try, so doFinalJob does not run.
        if (value == null) {
            return;
        }
        getBTreeSpec().setModified(true);
        try {
            PageNumber root = getTopRoot();
            root = store(key, value, mode, root, kContext);
            // A null root from the inner store leaves the meta-page root unchanged.
            if (root == null) {
                return;
            }
            updateRootOnMetaPage(root, kContext);
        } finally {
            // Held pages are released even when the store fails.
            doFinalJob();
        }
    }

    protected PageNumber getTopRoot() throws BellaRiaException {
        return btreeSpec.getRootPageNumber();
    }

    /**
     * Delete a record in the B+Tree.
     *
     * @param root    Root Page number.
     * @param key     the Key need to delete.
     * @param context
     * @return OperResult object which contains the new root page number and delete operation result.
     */
    protected OperResult delete(Key key, PageNumber root, KernelContext context) throws BellaRiaException {
        OperResult result;
        BTreePage rootPage = new BTreePage(id, root, btreeSpec, getBuffer());
        // An empty tree reports false with no new root, so the caller leaves the root unchanged.
        if (rootPage.getPage() == null) {
            return new OperResult(false, null);
        }
        BTreePage leafPage = rootPage.getLeaf(key, context, (byte) 2);
        getBuffer().releasePage(id, rootPage.pageNumber, false);
        result = leafPage.delete(key, context);
        // The leaf is released as modified whether or not the key was found.
        getBuffer().releasePage(id, leafPage.pageNumber, true);
        return result;
    }

    /**
     * Delete a record in the B+Tree.
     *
     * @param key      the Key need to delete.
     * @param kContext the locker
     * @return if the record was deleted or not.
     * @throws BellaRiaException
     */
    public boolean delete(Key key, KernelContext kContext) throws BellaRiaException {
        if (DbEnvironment.READ_ONLY) {
            throw new BellaRiaException(250000);
        }
        kContext.checkLock(getBTreeName());
        getBTreeSpec().setModified(true);
        try {
            PageNumber root = getTopRoot();
            OperResult result = delete(key, root, kContext);
            // A null newRoot means the root did not change.
            if (result.newRoot != null) {
                updateRootOnMetaPage(result.newRoot, kContext);
            }
            return result.success;
        } catch (BellaRiaException e) {
            // Every BellaRiaException is replaced by code 110202, so the original code and message
            // are not passed on.
            throw new BellaRiaException(110202);
        } finally {
            doFinalJob();
        }
    }

    /**
     * To check whether the pair of keys are valid, so that the query do not
     * have to go through the b+tree.
     *
     * @param minKey
     * @param maxKey
     * @return if the pair is valid.
     * @throws BellaRiaException
     */
    protected static boolean checkKeyPair(Key minKey, Key maxKey) throws BellaRiaException {
        // One null bound leaves the range open on that side; both null is an error.
        if (minKey == null && maxKey == null) {
            throw new BellaRiaException(110029,
                    "Both keys can't be null at the same time when do range lookup.");
        }
        // Min greater than max returns false, so the caller can skip the tree. Equal keys are
        // valid.
        if (minKey != null && maxKey != null && minKey.compareTo(maxKey) > 0) {
            return false;
        }
        return true;
    }

    public abstract short getType();


}
