package org.bellaria.db.log.logrecord;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.BTreeSpec;

/**
 * Instances of this class record information required for recording node
 * splitting of a B+Tree.
 */
public class BTreeSplitLogRecord extends BTreeLogRecord {

	private final static Logger logger = Logger.getLogger(BTreeSpecLogRecord.class);

	private short lindex;
	private short rindex;
	private byte[] page;
	private int rpgno;
	private short nodeSize;

	private final static int INDEX_SIZE = 2;
	private final static int PAGENO_SIZE = 4;
	private final static int NODE_SIZE = 2;

	/**
	 * Instantiates an empty BTreeSplitLogRecord.
	 */
	public BTreeSplitLogRecord() {
		super();
		setType(LOG_BTREE_SPLIT_PAGE);
	}

	/**
	 * Creates a BTreeSplitLogRecord for a specific BTree and a specific page in
	 * the BTree. This is for use when logging a node splitting operation.
	 * 
	 * @param treeId
	 *            the identifier of the BTree.
	 * @param pageNum
	 *            the journalled page (curpageno)
	 * @param txnId
	 *            Transaction that is logging the record.
	 * @param lindex
	 *            new number of entries in left half of page
	 * @param rindex
	 *            index of the first entry moved to the right half page
	 * @param rPgNum
	 *            the righthalf page number
	 * @param pg
	 *            the page before the split
	 */
	public BTreeSplitLogRecord(int treeId, int pageNum, int txnId, short lindex,
			short rindex, int rPgNum, byte[] pg, short nodeSize, short btreeType) {
		super(treeId, pageNum, txnId, btreeType);
		this.lindex = lindex;
		this.rindex = rindex;
		this.rpgno = rPgNum;
		this.page = pg;
		setType(LOG_BTREE_SPLIT_PAGE);
		this.nodeSize = nodeSize;
	}

	public int getLeftIndex() {
		return this.lindex;
	}

	public int getRightIndex() {
		return this.rindex;
	}
	
	public int getRightPageNum() {
		return this.rpgno;
	}

	public byte[] getBeforeSplitPage() {
		return this.page;
	}

	public short getNodeSize() {
		return this.nodeSize;
	}

	/**
	 * Layout after the base record: lindex, rindex (2 bytes each), rpgno (4), nodeSize (2), then a
	 * full PAGE_SIZE image of the page before the split. The order must match toBytes.
	 */
	public boolean read(byte[] bytes, int start) throws BellaRiaException {
		super.read(bytes, start);
		int pointer = start + super.getRecordLength();

		this.lindex = ByteTool.bytesToShort(bytes, pointer, msbFirst);
		pointer += INDEX_SIZE;
		this.rindex = ByteTool.bytesToShort(bytes, pointer, msbFirst);
		pointer += INDEX_SIZE;
		this.rpgno = ByteTool.bytesToInt(bytes, pointer, msbFirst);
		pointer += PAGENO_SIZE;
		this.nodeSize = ByteTool.bytesToShort(bytes, pointer, msbFirst);
		pointer += NODE_SIZE;
		this.page = ByteTool.copyByteArray(bytes, pointer, BTreeSpec.PAGE_SIZE);
		return true;
	}

	//for recovery. need to update left half page also.
	protected boolean doRedo(byte[] page) throws BellaRiaException {
		// Page header offsets used here: 20 holds the page flags (4 bytes), 24 the end of the
		// slot array and 26 the start of node data. Slots begin at 28, one 2-byte node offset
		// each. The sibling links are set by records of their own, as BTreePage logs them.
		short lLB = ByteTool.bytesToShort(this.page, 24,
				super.msbFirst);
		short lUB = ByteTool.bytesToShort(this.page, 26,
				super.msbFirst);

		short rLB = 28;
		short rUB = (short) BTreeSpec.PAGE_SIZE;
		int nOff, pt, k;

		//get the right page buffer and set as dirty, then move the split-off nodes to it.
		byte rPage[] = getPage(this.rpgno, true);
		boolean dirty = false;
		//write half nodes which was split to right page.
		for (pt = 28 + this.rindex * 2; pt < lLB; pt += 2) {
			nOff = ByteTool.bytesToShort(this.page, pt, super.msbFirst);

			rUB -= this.nodeSize;
			// copy on to the new page
			System.arraycopy(this.page, nOff, rPage, rUB, this.nodeSize);
			System.arraycopy(ByteTool.shortToBytes(rUB), 0, rPage, rLB, 2);
			rLB += 2;
		}

		System.arraycopy(ByteTool.shortToBytes(rLB), 0, rPage,
				24, 2);
		System.arraycopy(ByteTool.shortToBytes(rUB), 0, rPage,
				26, 2);
		//right page takes the original page's flags (leaf or internal)
		System.arraycopy(this.page, 20, rPage,
				20, 4);
		// The right page is released dirty so its rebuilt contents are written back.
		dirty = true;
		releasePage(this.rpgno, dirty);
		
		//update the original page
		byte[] tmp = new byte[this.lindex * this.nodeSize];
		byte[] ptr = new byte[this.lindex * 2];
		lUB = (short) (BTreeSpec.PAGE_SIZE - this.nodeSize * this.lindex);
		lLB = (short) (this.lindex * 2 + 28);
		for (pt = (this.lindex - 1) * 2, k = 0; pt >= 0; pt -= 2, k += this.nodeSize) {
			System.arraycopy(ByteTool.shortToBytes((short) (lUB + k)), 0, ptr,
					pt, 2);
			nOff = ByteTool.bytesToShort(this.page, pt
					+ 28, super.msbFirst);
			System.arraycopy(this.page, nOff, tmp, k, this.nodeSize);
		}

		System.arraycopy(ByteTool.shortToBytes(lLB), 0, page,
				24, 2);
		System.arraycopy(ByteTool.shortToBytes(lUB), 0, page,
				26, 2);
		System.arraycopy(tmp, 0, page, lUB, this.lindex * this.nodeSize);
		System.arraycopy(ptr, 0, page, 28, 2
				* this.lindex);

		return true;
	}

	/**
	 * Undo copies back the whole before-image of the journalled page; the right page is not
	 * touched here.
	 */
	protected boolean doUndo(byte[] page) throws BellaRiaException {
		System.arraycopy(this.page, 0, page, 0, this.page.length);
		return true;
	}

	public void print() throws BellaRiaException {
		super.print();
		logger.debug("lindex:" + this.lindex + " rindex:" + this.rindex);
		logger.debug(" rpgno:0x" + Integer.toHexString(this.rpgno));
		logger.debug("page:"
				+ ByteTool.toHexString(1, page, 0,
						page.length));
	}

	public void toBytes(byte[] byteArray, final int start) throws BellaRiaException {
		super.toBytes(byteArray, start);
		int step = start + super.getRecordLength();

		ByteTool.shortToBytes(byteArray, step, this.lindex);
		step += INDEX_SIZE;
		ByteTool.shortToBytes(byteArray, step, this.rindex);
		step += INDEX_SIZE;
		ByteTool.intToBytes(byteArray, step, this.rpgno, msbFirst);
		step += PAGENO_SIZE;
		ByteTool.shortToBytes(byteArray, step, this.nodeSize);
		step += NODE_SIZE;
		System.arraycopy(this.page, 0, byteArray, step, BTreeSpec.PAGE_SIZE);
	}

	/**
	 * 2 + 4 + 4 equals the 2 + 2 + 4 + 2 bytes of the four fixed fields, giving the base length +
	 * 10 + PAGE_SIZE.
	 */
	public int getRecordLength() {
		return super.getRecordLength() + INDEX_SIZE + PAGENO_SIZE
				+ PAGENO_SIZE + BTreeSpec.PAGE_SIZE;
	}
}
