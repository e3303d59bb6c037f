package org.bellaria.db.log.logrecord;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.BTreeSpec;

/**
 * <code>BTreeMergeLogRecord</code> denotes the merge of a page
 * with one of its siblings.
 * REDO: move the nodes of one page into the other one.
 * UNDO: restore both pages as they were before the merge.
 */

public class BTreeMergeLogRecord extends BTreeLogRecord {

	/** page number for the sibling page */
    private int spgno;

    /** sibling page is the left one or not */
    private byte isLeft;

    /** page itself before merge */
    private byte[] mpage;

    /** the sibling page before merge */
    private byte[] spage;

    /** node size of the page */
	private short nodeSize;

	private final static int PAGENO_SIZE = 4;
	private final static int NODE_SIZE = 2;

    /**
     * Empty record meant to be filled by read(); nodeSize stays 0 until then.
     */
    public BTreeMergeLogRecord() {
        // nodeSize not set for this creation mode
        super.setType(LOG_BTREE_MERGE_PAGE);
    }

	/**
	 * Constructor.
	 * @param treeId  id of this tree
	 * @param pageNum  page number of this page
	 * @param txnId  transaction ID of the page
	 * @param isLeft  the sibling page is the left one or not
	 * @param sPgNum  page number of the sibling page
	 * @param mpg  page itself before merge
	 * @param spg  sibling page before merge
     * @param nodeSize  node size of the original page
	 * @param btreeType btree type (WT_BTREE/ST_BTREE)
	 */
    public BTreeMergeLogRecord(int treeId, int pageNum, int txnId, boolean isLeft, int sPgNum,
                               byte[] mpg, byte[] spg, short nodeSize, short btreeType) {
        super(treeId, pageNum, txnId, btreeType);
        this.isLeft = (byte) (isLeft ? 1 : 0);
        this.spgno = sPgNum;
        this.mpage = mpg;
        this.spage = spg;
        super.setType(LOG_BTREE_MERGE_PAGE);
		this.nodeSize = nodeSize;
    }

    /**
     * Gets the sibling page number.
     * @return  sibling page number
     */
    public int getSiblingPageNum() {
        return spgno;
    }

    /**
     * Gets whether the sibling page is the left one or not.
     * @return  <code>true</code> if the sibling page is the left one
     */
    public boolean isLeft() {
        return (isLeft == 1);
    }

	/**
	 * Gets a copy of the page itself before merge.
	 * @return  page itself before merge
	 */
    public byte[] getBeforeMergePage() {
		return ByteTool.copyByteArray(mpage, 0, mpage.length);
    }

	/**
	 * Gets a copy of the sibling page before merge
	 * @return  sibling page before merge
	 */
    public byte[] getSiblingPage() {
		return ByteTool.copyByteArray(spage, 0, spage.length);
	}

    public short getNodeSize() {return nodeSize;}

    /**
     * Reads data for this log record from <code>bytes</code>, the data
     * constructs this object.
     *
     * @param  bytes  byte array contains the byte info for this
     * log record
     * @param  start  start position in the byte array
     * @return  <code>true</code>
     */
    public boolean read(byte[] bytes, int start) throws BellaRiaException {
        // Field order must match toBytes: isLeft byte, 4-byte sibling page number, 2-byte node
        // size, then this page's image and the sibling's image, each BTreeSpec.PAGE_SIZE bytes.
        super.read(bytes, start);
        int pointer = start + super.getRecordLength();
        isLeft = bytes[pointer++];
        spgno = ByteTool.bytesToInt(bytes, pointer, msbFirst);
        pointer += PAGENO_SIZE;
        nodeSize = ByteTool.bytesToShort(bytes, pointer, msbFirst);
        pointer += NODE_SIZE;
        mpage = ByteTool.copyByteArray(bytes, pointer, BTreeSpec.PAGE_SIZE);
        pointer += BTreeSpec.PAGE_SIZE;
        spage = ByteTool.copyByteArray(bytes, pointer, BTreeSpec.PAGE_SIZE);
        return true;
    }

    /**
     * Redo, move all nodes of the page into its left sibling, or all nodes
     * of the right sibling into the page. When the left sibling receives the
     * nodes, the sibling page is written directly.
     *
     * @param page  fixed page in the buffer
     * @return  <code>true</code> when the fixed page was changed,
     * <code>false</code> when the sibling page was changed instead
     */
    protected boolean doRedo(byte[] page) throws BellaRiaException {
        short mLB, mUB, sLB, sUB;
        int nOff;

        // node pointer lower/upper bounds
		mLB = ByteTool.bytesToShort(mpage, 24, msbFirst);
	    mUB = ByteTool.bytesToShort(mpage, 26, msbFirst);
        sLB = ByteTool.bytesToShort(spage, 24, msbFirst);
        sUB = ByteTool.bytesToShort(spage, 26, msbFirst);

        // Layout assumed here: the short at 24 is the end of the node pointer array that starts at
        // 28, two bytes per pointer. The short at 26 is where node data starts, growing down
        // toward it. A lower bound of 32 means two pointers, at 28 and 30.
        if (this.isLeft()) {
            // Each node of this page is copied just below the sibling's upper bound, and its new
            // offset is appended to the sibling's pointer array, so the original order is kept.
            // Example: nodeSize 20, sUB 4000, sLB 30: the first node lands at 3980 and its pointer
            // is written at 30.
            for (int pt = 28; pt < mLB; pt += 2) {
                nOff = ByteTool.bytesToShort(mpage, pt, msbFirst);
                sUB -= nodeSize;
                System.arraycopy(mpage, nOff, spage, sUB, nodeSize);
                System.arraycopy(ByteTool.shortToBytes(sUB), 0, spage, sLB, 2);
                sLB += 2;
            }
            // The header bounds are stored only after the loop, so they cover every appended node.
            System.arraycopy(ByteTool.shortToBytes(sLB), 0, spage, 24, 2);
            System.arraycopy(ByteTool.shortToBytes(sUB), 0, spage, 26, 2);

            // change sibling page accordingly
            byte[] pg = getPage(spgno, true);
            System.arraycopy(spage, 0, pg, 0, BTreeSpec.PAGE_SIZE);
            releasePage(spgno, true);

            // false tells the caller that the fixed page did not change.
            return false;
        } else {
            // Right sibling: its nodes are appended after this page's own nodes, using the same
            // layout rules as the branch above.
            for (int pt = 28; pt < sLB; pt += 2) {
                nOff = ByteTool.bytesToShort(spage, pt, msbFirst);
                mUB -= nodeSize;
                System.arraycopy(spage, nOff, mpage, mUB, nodeSize);
                System.arraycopy(ByteTool.shortToBytes(mUB), 0, mpage, mLB, 2);
                mLB += 2;
            }
            System.arraycopy(ByteTool.shortToBytes(mLB), 0, mpage, 24, 2);
            System.arraycopy(ByteTool.shortToBytes(mUB), 0, mpage, 26, 2);

            // The whole merged image replaces the fixed page.
            System.arraycopy(mpage, 0, page, 0, BTreeSpec.PAGE_SIZE);
            return true;
        }
    }

    /**
     * Undo, restore the original data of the page and its sibling page.
     *
     * @param page  fixed page in the buffer
     * @return  <code>true</code> when successfully undo
     */
    protected boolean doUndo(byte[] page) throws BellaRiaException {
        // The sibling is restored only when getPage returns it; the fixed page is always restored
        // from the before-merge image.
        byte[] pg = getPage(spgno, false);
		if (pg != null) {
			System.arraycopy(spage, 0, pg, 0, BTreeSpec.PAGE_SIZE);
            releasePage(spgno, true);
		}

        System.arraycopy(mpage, 0, page, 0, BTreeSpec.PAGE_SIZE);
        return true;
    }

    /**
     * Prints the log record.
     */
    public void print() throws BellaRiaException {
        super.print();
        logger.debug("spgno:0x" + Integer.toHexString(spgno) + (isLeft() ? " Left" : " Right"));
        logger.debug("spage:" + ByteTool.toHexString(1, spage, 0, spage.length));
        logger.debug("mpage:" + ByteTool.toHexString(1, mpage, 0, mpage.length));
    }

    /**
     * Receives data that constructs this log record. The data is in
     * byte array form and stored in <code>byteArray</code>.
     *
     * @param  byteArray  byte array contains the byte info for this
     * log record
     * @param  start  start position in the byte array
     */
    public void toBytes(byte[] byteArray, int start) throws BellaRiaException {
        super.toBytes(byteArray, start);
        int step = start + super.getRecordLength();
        byteArray[step] = isLeft;
        step += 1;
        ByteTool.intToBytes(byteArray, step, spgno, msbFirst);
        step += PAGENO_SIZE;
		ByteTool.shortToBytes(byteArray, step, nodeSize);
		step += NODE_SIZE;
		System.arraycopy(mpage, 0, byteArray, step, BTreeSpec.PAGE_SIZE);
        step += BTreeSpec.PAGE_SIZE;
        System.arraycopy(spage, 0, byteArray, step, BTreeSpec.PAGE_SIZE);
    }

    /**
     * Returns the length of this log record in bytes.
     *
     * @return  the length of this log record in bytes.
     */
    public int getRecordLength() {
        // Fixed size regardless of page contents: header, isLeft byte, 2-byte node size, 4-byte
        // sibling page number and two full page images.
        return super.getRecordLength() + 1 + 2 + PAGENO_SIZE + 2 * BTreeSpec.PAGE_SIZE;
    }

    /** log for this class */
    private static final Logger logger = Logger.getLogger(BTreeMergeLogRecord.class);
}
