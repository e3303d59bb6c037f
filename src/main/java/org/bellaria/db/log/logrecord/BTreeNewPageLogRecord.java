package org.bellaria.db.log.logrecord;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.BTree;
import org.bellaria.db.index.btree.BTreeSpec;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;

/**
 * <code>BTreeNewPageLogRecord</code> denotes a record for new
 * page allocation
 */

public class BTreeNewPageLogRecord extends BTreeLogRecord {

	/**
	 * Shared buffer manager; only undo uses it, to release the page.
	 */
	private static PageBufferManager bpm = PageBufferManager.getInstance();

	/** page flag of the new page */
	private byte pageFlag;

	/** size of the page flag in bytes */
	static int PAGEFLAG_SIZE = 1;

	/** docId of the page */
	private int docId;

	/**
	 * Constructor. Build an empty page allocation log record.
	 */
	public BTreeNewPageLogRecord() {
		// Empty record meant to be filled by read().
		super.setType(LOG_BTREE_NEW_PAGE);
	}

	/**
	 * Constructor.
	 * 
	 * @param treeId
	 *            id of this tree
	 * @param newPageNum
	 *            page number of the new allocated page
	 * @param newTxnId
	 *            transaction ID of the page
	 * @param newPageFlag
	 *            page flag of the new page
	 * @param docId
	 *            doc id of the page
	 * @param btreeType
	 *            btree type (WT_BTREE/ST_BTREE)
	 */
	public BTreeNewPageLogRecord(int treeId, int newPageNum, int newTxnId, int newPageFlag, int docId, short btreeType) {
		super(treeId, newPageNum, newTxnId, btreeType);
		this.pageFlag = (byte) newPageFlag;
		this.docId = docId;
		super.setType(LOG_BTREE_NEW_PAGE);
	}

	/**
	 * Gets the new allocated page's flag
	 * 
	 * @return flag of the new allocated page
	 */
	public byte getPageFlag() {
		return pageFlag;
	}

	/**
	 * Gets the docId of the page.
	 * 
	 * @return docId of this page
	 */
	public int getDocId() {
		return docId;
	}

	/**
	 * Reads data for this page alloc log record from <code>bytes</code>, the
	 * data constructs this object.
	 * 
	 * @param bytes
	 *            byte array contains the byte info for this log record
	 * @param start
	 *            start position in the byte array
	 * @return <code>true</code>
	 */
	public boolean read(byte[] bytes, int start) throws BellaRiaException {
		super.read(bytes, start);

		int step = start + super.getRecordLength();
		pageFlag = bytes[step];
		// A docId is present only for data pages; for other pages docId keeps its current value.
		if (isDataPage(pageFlag)) {
			// the docId follows the flag byte; mask the flag while reading it as an int
			byte tmpByte = bytes[step];
			// The int read at the flag position covers the flag and the next three bytes. Zeroing
			// the flag leaves only the docId bytes, and the flag is put back so the caller's
			// buffer is unchanged.
			bytes[step] = 0;
			docId = ByteTool.bytesToInt(bytes, step, msbFirst);
			bytes[step] = tmpByte;
		}
		return true;
	}

	/**
	 * Redo, prefill the page with initial values.
	 * 
	 * @param page
	 *            fixed page in the buffer
	 * @return <code>true</code> when successfully redo
	 */
	protected boolean doRedo(byte[] page) throws BellaRiaException {
		try {
			// Reinitialize as an empty page: lower bound 28 means no node pointers, and upper
			// bound PAGE_SIZE means no node data.
			System.arraycopy(ByteTool.shortToBytes((short) 28), 0, page, 24, 2); // node pointer lower bound
			System.arraycopy(ByteTool.shortToBytes((short) BTreeSpec.PAGE_SIZE), 0, page, 26,
					2); // node pointer upper bound
			// Header: own page number at 0, -1 at 4 and 8, and the flag widened to a 4-byte int at
			// 20.
			System.arraycopy(ByteTool.intToBytes(super.getPageNum()), 0, page, 0, 4);
			System.arraycopy(ByteTool.intToBytes(-1), 0, page, 4, 4);
			System.arraycopy(ByteTool.intToBytes(-1), 0, page, 8, 4);
			System.arraycopy(ByteTool.intToBytes(pageFlag), 0, page, 20, 4);
			return true;
		} catch (Exception e) {
			logger.debug(e);
			throw new BellaRiaException(120016, e.toString());
		}
	}

	/**
	 * Undo, reset the node pointer bounds and return the page to the free list.
	 * 
	 * @param page
	 *            fixed page in the buffer
	 * @return <code>true</code> when successfully undo
	 */
	protected boolean doUndo(byte[] page) throws BellaRiaException {
		try {
			System.arraycopy(ByteTool.shortToBytes((short) 28), 0, page, 24, 2); // node pointer lower bound
			System.arraycopy(ByteTool.shortToBytes((short) BTreeSpec.PAGE_SIZE), 0, page, 26,
					2); // node pointer upper bound

			// return the page to the buffer manager
			bpm.addToFreeList(treeId, super.getPageNum(), new Integer(super.getTxnId()));
			if (isDataPage(pageFlag)) {
				bpm.removeLatestDataPage(docId, treeId, super.getPageNum(), new Integer(super.getTxnId()));
			}

			return true;
		} catch (Exception e) {
			logger.debug(e);
			throw new BellaRiaException(120015, e.toString());
		}
	}

	/**
	 * Prints the log record.
	 */
	public void print() throws BellaRiaException {
		super.print();
		logger.debug(" flag:" + getPageFlag());
	}

	/**
	 * Receives data that constructs this log record. The data is in byte array
	 * form and stored in <code>byteArray</code>.
	 * 
	 * @param byteArray
	 *            byte array contains the byte info for this log record
	 * @param start
	 *            start position in the byte array
	 */
	public void toBytes(byte[] byteArray, int start) throws BellaRiaException {
		super.toBytes(byteArray, start);
		int step = start + super.getRecordLength();
		byteArray[step] = pageFlag;

		if (super.isDataPage(pageFlag)) {
			byte[] docIdArr = ByteTool.intToBytes(docId, msbFirst);
			// Only the last DOCID_SIZE bytes of the encoded int are written, right after the flag
			// byte; getRecordLength counts the same bytes.
			int offset = docIdArr.length - BTree.DOCID_SIZE;
			step++;
			System.arraycopy(docIdArr, offset, byteArray, step, BTree.DOCID_SIZE);
		}
	}

	/**
	 * Returns the length of this log record in bytes.
	 * 
	 * @return the length of this log record in bytes.
	 */
	public int getRecordLength() {
		// A non-data page adds one byte; a data page adds 1 + DOCID_SIZE.
		return super.getRecordLength() + PAGEFLAG_SIZE + (this.isDataPage(pageFlag) ? BTree.DOCID_SIZE : 0);
	}

	/** ************* log ************ */

	/** log for this class */
	private static final Logger logger = Logger.getLogger(BTreeNewPageLogRecord.class);
}
