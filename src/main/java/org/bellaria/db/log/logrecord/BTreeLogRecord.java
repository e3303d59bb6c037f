/*
 * Serves as the base for B-tree log records, adding the tree id, page number and tree type to the
 * common log record and driving recovery of one page. recover fetches the page through the shared
 * PageBufferManager and dispatches to doRedo or doUndo as each record type overrides them. It then
 * releases the page with the resulting dirty flag, unless the record type and direction keep it
 * held. read, toBytes and getRecordLength define the base layout, which subclasses extend by
 * starting at this class's getRecordLength().
 */
package org.bellaria.db.log.logrecord;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.bellaria.db.Db;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;

public abstract class BTreeLogRecord extends LogRecord {
	private static final Logger logger = Logger.getLogger(BTreeInsertNodeLogRecord.class);
	protected int treeId;
	private int pageNum;

	/**
	 * One buffer manager instance, shared by all B-tree log records, for fetching and releasing
	 * pages.
	 */
	private static PageBufferManager bpm = PageBufferManager.getInstance();

	final static byte TREEID_SIZE = 4;
	final static byte PAGENUM_SIZE = 4;

	boolean DEBUG = false;
	/**
	 * Passed to the buffer manager on each getPage; it is created only in read, so records built
	 * with the constructor pass null.
	 */
	ArrayList locks;
	private short btreeType;

	private static final int BTREE_TYPE_SIZE = 1;
	
	// Flags for btree page and data page
	public static final byte FLAG_DATA = 0x00;
	public static final byte FLAG_BTREE = 0x01;
	public static final byte FLAG_OVERFLOW = 0x04;

	protected BTreeLogRecord() {
	}

	protected BTreeLogRecord(int treeId, int newPageNum, int newTxnId, short newBtreeType) {
		this.treeId = treeId;
		this.pageNum = newPageNum;
		btreeType = newBtreeType;
		super.setTxnId(newTxnId);
	}

	protected boolean isBTreePage(int pageFlag) {
		return pageFlag == FLAG_BTREE || pageFlag == 2;
	}

	protected boolean isDataPage(int pageFlag) {
		return pageFlag == FLAG_DATA;
	}

	/**
	 * @return Returns the pageNum.
	 */
	public int getPageNum() {
		return pageNum;
	}

	public short getBtreeType() {
		return btreeType;
	}

	/**
	 * @return Returns the treeId.
	 */
	public int getTreeId() {
		return treeId;
	}

	protected byte[] getPage(int newPageNum, boolean redo)
			throws BellaRiaException {
		// Fetches the page under this record's txn id, tree and tree type; recover chooses the
		// redo argument.
		return bpm.getPage(super.getTxnId(), treeId, btreeType, newPageNum, redo, locks);
	}

	protected void releasePage(int newPageNum, boolean newDirty) {
		bpm.releasePage(treeId, newPageNum, newDirty);
	}

	public Lsn log() throws BellaRiaException {
		super.log();
		// Appends this record through the database's log manager after the base class's logging
		// step and returns the Lsn the manager gives back.
		return Db.getLogManager().put(this, 10);
	}

	public boolean recover(short flag) throws BellaRiaException {
		boolean dirty = false;
		byte[] page = null;

		try {
			// Free-page record types and every redo fetch the page with redo=true; only undo of
			// other record types uses redo=false.
			if (type != LOG_BTREE_FREE_PAGE && type != LOG_BTREE_FREE_OVERFLOWPAGE && type != LOG_FREE_PAGE_WITH_DATA && flag != REDO) {
				page = getPage(pageNum, false);
			} else {
				page = getPage(pageNum, true);
			}

			// An undo with no page to fetch counts as success; the finally block still runs and
			// releases the page number as not dirty.
			if (page == null && flag == UNDO) {
				return true;
			}

			if (flag == REDO) {
				dirty = doRedo(page);
			} else {
				dirty = doUndo(page);
			}

		} catch (BellaRiaException e) {
			// A failure while fetching or in doRedo/doUndo is logged and reported as false; dirty
			// is still false then, so the page is released as not dirty.
			logger.debug(e);
			return false;
		} finally {
			// some record types keep a dirty page held after recovery
			if (dirty
					&& ((flag == UNDO && type == LOG_BTREE_NEW_PAGE)
					|| (flag == REDO && type == LOG_BTREE_FREE_PAGE)
					|| (flag == REDO && type == LOG_BTREE_FREE_OVERFLOWPAGE)
					|| (flag == REDO && type == LOG_FREE_PAGE_WITH_DATA))) {
			} else {
				releasePage(pageNum, dirty);
			}

		}
		return true;

	}

	protected void printPage(byte[] page, int pg, String fname) {
		try {

			// Appends the txn id, the record type name and a hex dump of the page to fname; any
			// I/O error is only logged.
			BufferedWriter ow = new BufferedWriter(new PrintWriter(
					new FileOutputStream(fname, true)), page.length);
			ow.write(" txnID=" + Integer.toHexString(txnId) + " type=" + types[type]);
			ow.newLine();
			String s = ByteTool.toHexString(0, page, 0, page.length);
			ow.write(s, 0, s.length());
			ow.newLine();
			ow.flush();
			ow.close();
		} catch (Exception e) {
			logger.debug(e);
		}
	}

	// Appends a hex dump of the page to a file named after the page number.
	void recordPage(Lsn lsn, int p, byte[] page) {
		String dir = "D:\\working\\sampledb\\ChaiDB\\datalog\\page\\";
		try { 
			BufferedWriter out = new BufferedWriter(new PrintWriter(
					new FileOutputStream(dir + Integer.toHexString(p), true)));
			out.write("prevlsn=" + lsn.toHexString() + "\ttxn=" + Integer.toHexString(txnId) + "\t" + types[type] + "\n\r" + 
					ByteTool.toHexString(2, page, 0, page.length) + "\n\r");
			out.close();
		} catch (Exception e) {
			logger.debug(e);
		}
	}

	public boolean read(byte[] buf, int start) throws BellaRiaException {
		super.read(buf, start);
		int step = start + super.getRecordLength();

		// The layout after the base part is one byte of tree type, then a 4-byte tree id and a
		// 4-byte page number. The type is read back sign-extended from one byte, so only values in
		// -128..127 round-trip.
		btreeType = (short) buf[step];
		step += BTREE_TYPE_SIZE;
		treeId = ByteTool.bytesToInt(buf, step, msbFirst);
		step += TREEID_SIZE;
		pageNum = ByteTool.bytesToInt(buf, step, msbFirst);

		// A fresh lock list per decoded record, handed to the buffer manager in getPage.
		locks = new ArrayList();
		return true;
	}

	protected boolean doRedo(byte[] page) throws BellaRiaException {
		// These defaults leave the page untouched but report it dirty, so recover releases the
		// page as dirty for record types that don't override them.
		return true;
	}

	protected boolean doUndo(byte[] page) throws BellaRiaException {
		return true;
	}

	/*
	 * Print the log record.
	 */
	public void print() throws BellaRiaException {
		super.print();
		logger.debug("[btreeType]:" + btreeType);
		logger.debug("treeId:" + treeId);
		logger.debug("[pgno]:0x" + Integer.toHexString(pageNum));
	}

	public void toBytes(byte[] byteArray, int start) throws BellaRiaException {
		super.toBytes(byteArray, start);
		int step = start + super.getRecordLength();

		byteArray[step] = (byte) btreeType;
		step += BTREE_TYPE_SIZE;
		ByteTool.intToBytes(byteArray, step, treeId, msbFirst);
		step += TREEID_SIZE;
		ByteTool.intToBytes(byteArray, step, pageNum, msbFirst);
	}

	public int getRecordLength() {
		// Adds 9 bytes to the base length; subclasses place their own fields at this offset.
		return super.getRecordLength() + TREEID_SIZE + PAGENUM_SIZE
				+ BTREE_TYPE_SIZE;
	}

}
