/*
 * Serializes the free-page fields first, then lowBound and upperBound as two shorts, then the head
 * bytes, then the tail bytes. read and toBytes must walk this same order, and both find where the
 * extra fields start from the base class's own record length.
 */
package org.bellaria.db.log.logrecord;

import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.BTreeSpec;

/**
 * Record freeing a page that still holds data. Redo is BTreeFreePageLogRecord's (the page goes
 * to the free list); undo writes the page's used parts back, the head [0, lowBound) and the
 * tail [upperBound, PAGE_SIZE), which are stored after the free-page fields.
 */
public class BTreeFreePageWithDataLogRecord extends BTreeFreePageLogRecord {

	/**
	 * lowBound is the head's length. upperBound is PAGE_SIZE minus the tail's length, so a
	 * 200-byte tail gives PAGE_SIZE - 200, and PAGE_SIZE - upperBound gives back 200.
	 */
	private short lowBound;
	private short upperBound;
	private byte[] headArr;
	private byte[] dataArr;

	private static final int LOWBOUND_SIZE = 2;
	private static final int UPPERBOUND_SIZE = 2;

	public BTreeFreePageWithDataLogRecord() {
		// The type is set after the superclass constructor runs, so this record keeps
		// LOG_FREE_PAGE_WITH_DATA rather than the parent's type.
		super.setType(LOG_FREE_PAGE_WITH_DATA);
	}

	public BTreeFreePageWithDataLogRecord(int treeId, int pageNum, int txnId, int pageFlag,
			int prevPage, int nextPage, byte keyType, int docid, byte[] head, byte[] tail,
			short btreeType) {
		super(treeId, pageNum, txnId, pageFlag, prevPage, nextPage, keyType, docid, btreeType);
		lowBound = (short) head.length;
		upperBound = (short) (BTreeSpec.PAGE_SIZE - tail.length);
		headArr = head;
		dataArr = tail;
		super.setType(LOG_FREE_PAGE_WITH_DATA);
	}

	public boolean read(byte[] bytes, int start) throws BellaRiaException {
		super.read(bytes, start);
		// super.getRecordLength() is the parent's length, not this class's override, so step lands
		// just past the base fields.
		int step = start + super.getRecordLength();

		lowBound = ByteTool.bytesToShort(bytes, step, msbFirst);
		step += LOWBOUND_SIZE;
		upperBound = ByteTool.bytesToShort(bytes, step, msbFirst);
		step += UPPERBOUND_SIZE;

		headArr = ByteTool.copyByteArray(bytes, step, lowBound);
		step += lowBound;
		dataArr = ByteTool.copyByteArray(bytes, step, BTreeSpec.PAGE_SIZE - upperBound);
		return true;
	}

	protected boolean doUndo(byte[] page) throws BellaRiaException {
		try {
			// Only the head and tail are written back; the bytes between lowBound and upperBound
			// keep whatever the page holds.
			System.arraycopy(headArr, 0, page, 0, lowBound);
			System.arraycopy(dataArr, 0, page, upperBound, BTreeSpec.PAGE_SIZE - upperBound);
			return true;
		} catch (Exception e) {
			// Any copy failure, such as a bound past the page, comes out as error 120015.
			throw new BellaRiaException(120015, e.toString());
		}
	}

	public void toBytes(byte[] byteArray, int start) throws BellaRiaException {
		super.toBytes(byteArray, start);
		int step = start + super.getRecordLength();

		ByteTool.shortToBytes(byteArray, step, lowBound);
		step += LOWBOUND_SIZE;
		ByteTool.shortToBytes(byteArray, step, upperBound);
		step += UPPERBOUND_SIZE;

		System.arraycopy(headArr, 0, byteArray, step, lowBound);
		step += lowBound;
		System.arraycopy(dataArr, 0, byteArray, step, BTreeSpec.PAGE_SIZE - upperBound);
	}

	public int getRecordLength() {
		return super.getRecordLength() + LOWBOUND_SIZE + UPPERBOUND_SIZE + lowBound
				+ (BTreeSpec.PAGE_SIZE - upperBound);
	}
}
