/*
 * Records one change to a B+ tree's spec values so recovery can reapply it or roll it back. The
 * values covered are the free, root, latest data and doc root page numbers, the node size, the
 * layer and the key type. Each record holds the old value, the new value and a flag naming which
 * value changed. toBytes writes these after the base header, and read rebuilds them in the same
 * order. recover sends REDO to doRedo, which writes the new value through the shared
 * PageBufferManager, and UNDO to doUndo, which writes the old value back for some flags only.
 */
package org.bellaria.db.log.logrecord;

import org.apache.log4j.Logger;
import org.bellaria.db.Db;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.BTree;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.log.LogManager;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;

public class BTreeSpecLogRecord extends LogRecord {

	/**
	 * Shared buffer manager through which redo and undo write spec values, fetched once when the
	 * class loads.
	 */
	private static PageBufferManager bpm = PageBufferManager.getInstance();

	private final static Logger logger = Logger.getLogger(BTreeSpecLogRecord.class);

	private int treeId;
	/**
	 * For flags 5, 6 and 7 these two fields carry the old and new node size, layer or key type
	 * rather than page numbers, as print shows.
	 */
	private int oldPageNum;
	private int newPageNum;
	private byte flag;
	/**
	 * Filled only for the doc root and latest data page flags and null otherwise, which is why
	 * toBytes, read and getRecordLength handle it for just those two flags.
	 */
	private byte[] docIdArr = null;
	private int udiKeyType = 0;
	
	/**
	 * Serialized as a single byte, so only its low eight bits survive toBytes followed by read.
	 */
	private short btreeType;

	//FLAG_SIZE is the size (in bytes) of a flag variable
	private final static int FLAG_SIZE = 1;
	
	//BTREE_TYPE_SIZE is the size (in bytes) of a btree type
	private final static int BTREE_TYPE_SIZE = 1;

	//*****************************
	//FLAG for B+ tree's parameters
	//There are seven different B+ Tree page updates
	//Different updates are signed by different flag:
	public final static byte PAGE_NUMBER_FLAG = 1; //free page number update
	public final static byte ROOT_PAGE_NUMBER_FLAG = 2; //root page number update
	public final static byte LATEST_DATA_PAGE_NUMBER_FLAG = 3; //latest data page number update
	public final static byte DOC_ROOT_PAGE_NUMBER_FLAG = 4; //doc root page number update
	public final static byte NODE_SIZE_FLAG = 5; //btree spec's node size update
	public final static byte LAYER_FLAG = 6; //btree spec changes its layer
	public final static byte KEY_TYPE_FLAG = 7; // index key type update
	
	public BTreeSpecLogRecord() {
		super();
		super.setType(LOG_BTREE_SPEC);
	}

	public BTreeSpecLogRecord(int treeId, int oldPageNum, int newPageNum,
			byte flag, int txnId, short btreeType) {
		super();
		super.setTxnId(txnId);
		super.setType(LOG_BTREE_SPEC);
		this.treeId = treeId;
		this.oldPageNum = oldPageNum;
		this.newPageNum = newPageNum;
		this.flag = flag;
		this.docIdArr = null;
		this.btreeType = btreeType;
	}

	public BTreeSpecLogRecord(int treeId, int oldPageNum, int newPageNum,
			byte flag, int txnId, int docid, short btreeType) {
		super();
		super.setTxnId(txnId);
		super.setType(LOG_BTREE_SPEC);
		this.treeId = treeId;
		this.oldPageNum = oldPageNum;
		this.newPageNum = newPageNum;
		this.flag = flag;
		// Keeps the last DOCID_SIZE bytes of the int's byte form, so the doc id must fit in that
		// many bytes; print rebuilds it by placing those bytes at the right end of a 4-byte
		// buffer.
		byte[] docId = ByteTool.intToBytes(docid);
		docId = ByteTool.subByteArray(docId, docId.length-BTree.DOCID_SIZE, BTree.DOCID_SIZE);
		this.docIdArr = docId;
		this.btreeType = btreeType;
	}

	public byte getFlag() {
		return this.flag;
	}

	public byte[] getDocIdArray() {
		if (this.docIdArr != null)
			return ByteTool.copyByteArray(docIdArr, 0, this.docIdArr.length);
		return null;
	}

	public short getBtreeType() {
		return btreeType;
	}

	public int getTreeId() {
		return this.treeId;
	}

	public int getOldPageNum() {
		return this.oldPageNum;
	}

	public int getNewPageNum() {
		return this.newPageNum;
	}

	public int getUdiKeyType() {
		return this.udiKeyType;
	}
	
	public Lsn log() throws BellaRiaException {
		super.log();
		LogManager logMgr = Db.getLogManager();
		return logMgr.put(this, 10);
	}

	/**
	 * Fields come back in the order toBytes writes them. With h as start plus the base header
	 * length, treeId is at h, oldPageNum at h+4, newPageNum at h+8, the flag at h+12 and the tree
	 * type at h+13. The doc id follows only for flags 3 and 4.
	 */
	public boolean read(byte[] bytes, int start) throws BellaRiaException {
		super.read(bytes, start);
		int step = start + super.getRecordLength();
		this.treeId = ByteTool.bytesToInt(bytes, step, msbFirst);
		step += 4;
		this.oldPageNum = ByteTool.bytesToInt(bytes, step, msbFirst);
		step += 4;
		this.newPageNum = ByteTool.bytesToInt(bytes, step, msbFirst);
		step += 4;
		flag = bytes[step];
		step++;
		this.btreeType = bytes[step];
		step++;
		if (flag == BTreeSpecLogRecord.DOC_ROOT_PAGE_NUMBER_FLAG
				|| flag == BTreeSpecLogRecord.LATEST_DATA_PAGE_NUMBER_FLAG) {
			docIdArr = new byte[BTree.DOCID_SIZE];
			System.arraycopy(bytes, step, docIdArr, 0, BTree.DOCID_SIZE);
		}

		return true;
	}

	/**
	 * Reapplies the change by writing newPageNum for this tree and flag, tagged with the record's
	 * transaction id.
	 */
	protected boolean doRedo() throws BellaRiaException {
		return bpm
				.updateBTreeSpec(treeId, newPageNum, flag, new Integer(super.getTxnId()), docIdArr, this.btreeType);
	}
	
	/**
	 * Only flags outside the list below, such as the root and doc root page numbers, are rolled
	 * back by writing oldPageNum; the listed flags report false.
	 */
	protected boolean doUndo() throws BellaRiaException {
		//these spec updates are not undone.
		if (this.flag == BTreeSpecLogRecord.PAGE_NUMBER_FLAG
				|| this.flag == BTreeSpecLogRecord.LATEST_DATA_PAGE_NUMBER_FLAG
				|| this.flag == BTreeSpecLogRecord.LAYER_FLAG
				|| this.flag == BTreeSpecLogRecord.KEY_TYPE_FLAG
				|| this.flag == BTreeSpecLogRecord.NODE_SIZE_FLAG) {
			return false;
		}
		return bpm.updateBTreeSpec(treeId, oldPageNum, flag,
				new Integer(super.getTxnId()), docIdArr, this.btreeType);
	}

	/**
	 * A flag other than UNDO or REDO leaves the tree untouched and reports success.
	 */
	public boolean recover(short flag) throws BellaRiaException {

		if (flag == UNDO) {
			return doUndo();
		} else if (flag == REDO) {
			return doRedo();
		}
		return true;
	}

	public void print() throws BellaRiaException {
		super.print();
		logger.debug("treeId:" + this.treeId);
		if (flag == NODE_SIZE_FLAG || flag == LAYER_FLAG
				|| flag == KEY_TYPE_FLAG) {
			if (flag == NODE_SIZE_FLAG) {
				logger.debug("old node size:" + this.oldPageNum);
				logger.debug("new node size:" + this.newPageNum);
			} else if (flag == LAYER_FLAG) {
				logger.debug("old layer size:" + this.oldPageNum);
				logger.debug("new layer size:" + this.newPageNum);
			} else if (flag == KEY_TYPE_FLAG) {
				logger.debug("old key size:" + this.oldPageNum);
				logger.debug("new key size:" + this.newPageNum);
			}
		} else{
			logger.debug("oldPageNum:" + this.oldPageNum);
			logger.debug("newPageNum:" + this.newPageNum);
		}

		if (flag == PAGE_NUMBER_FLAG)
			logger.debug("flag:1 VALID_FREE_PAGE_NUM");
		else if (flag == ROOT_PAGE_NUMBER_FLAG)
			logger.debug("flag:2 ROOT_PAGE_NUM");
		else if (flag == LATEST_DATA_PAGE_NUMBER_FLAG)
			logger.debug("flag:3 LATEST_DATAPAGE_NUM");
		else if (flag == DOC_ROOT_PAGE_NUMBER_FLAG)
			logger.debug("flag:4 DOC_ROOT_PAGE_NUM");
		else if (flag == NODE_SIZE_FLAG)
			logger.debug("flag:5 NODE_SIZE");
		else if (flag == LAYER_FLAG)
			logger.debug("flag:6 LAYER");
		else if (flag == KEY_TYPE_FLAG)
			logger.debug("flag:7 KEY_SIZE");
		else if (flag == 8)
			logger.debug("flag:8 UDI_KEY_PAGE_NUMBER");
				
		// Right-aligning the DOCID_SIZE bytes in a 4-byte buffer lets a doc id shorter than an int
		// be read back as a whole int.
		if (flag == LATEST_DATA_PAGE_NUMBER_FLAG) {
			byte[] tmp = new byte[4];
			System.arraycopy(docIdArr, 0, tmp, tmp.length - BTree.DOCID_SIZE,
					BTree.DOCID_SIZE);
			logger.debug("docid=" + ByteTool.bytesToInt(tmp, 0, LogRecord.msbFirst));
		}
	}

	public void toBytes(byte[] byteArray, int start) throws BellaRiaException {
		super.toBytes(byteArray, start);
		int step = start + super.getRecordLength();
		ByteTool.intToBytes(byteArray, step, treeId, msbFirst);
		step += 4;
		ByteTool.intToBytes(byteArray, step, oldPageNum, msbFirst);
		step += 4;
		ByteTool.intToBytes(byteArray, step, newPageNum, msbFirst);
		step += 4;
		byteArray[step] = flag;
		step += FLAG_SIZE;
		byteArray[step] = (byte) this.btreeType;
		step += BTREE_TYPE_SIZE;
		// Flags 4 and 3 append the doc id, so docIdArr must be set for them.
		if (flag == BTreeSpecLogRecord.DOC_ROOT_PAGE_NUMBER_FLAG
				|| flag == BTreeSpecLogRecord.LATEST_DATA_PAGE_NUMBER_FLAG) {
			System.arraycopy(docIdArr, 0, byteArray, step, BTree.DOCID_SIZE);
			step += BTree.DOCID_SIZE;
		}
	}

	public int getRecordLength() {
		// The 4 + 8 covers treeId plus the two page numbers, so a record without a doc id takes 14
		// bytes past the base header.
		int len = super.getRecordLength() + 4 + 8 + FLAG_SIZE
				+ BTREE_TYPE_SIZE;
		if (flag == BTreeSpecLogRecord.DOC_ROOT_PAGE_NUMBER_FLAG
				|| flag == BTreeSpecLogRecord.LATEST_DATA_PAGE_NUMBER_FLAG) {
			len += BTree.DOCID_SIZE;
		}
		return len;
	}

}
