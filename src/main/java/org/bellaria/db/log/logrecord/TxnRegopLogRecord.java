package org.bellaria.db.log.logrecord;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bellaria.db.Db;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.log.LogManager;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;

/**
 *        This class implements the TxnRegop Log Record.
 *        
 */

public class TxnRegopLogRecord extends LogRecord {
	/**
	 * Logger instance.
	 */
	private static final Logger logger = Logger.getLogger(TxnRegopLogRecord.class);

	/**
	 * Point to the buffer manager that manages file list.
	 */
	private static PageBufferManager bpm = PageBufferManager.getInstance();

	/**
	 * Operation code.
	 */
	private byte opcode;

	/**
	 * Time stamp of the operation.
	 */
	private long timeStamp;

	/**
	 * Size of the opcode, 1 byte.
	 */
	static int TXN_REGOP_OPCODE_SIZE = 1;

	/**
	 * Size of the time stamp, 8 bytes.
	 */
	static int TXN_REGOP_TIMESTAMP_SIZE = 8;

	/**
	 * Constructs a blank TxnRegopLogRecord instance. This is used by the
	 * LogManager in the process of reading in a log record from disk.
	 * 
	 */
	public TxnRegopLogRecord() {
		super.setType(LOG_TXN_REGOP);
	}

	/**
	 * Constructs a TxnRegopLogRecord instance.
	 * 
	 * @param newOpcode
	 *            opcode.
	 * @param newTimeStamp
	 *            Current time stamp.
	 */
	public TxnRegopLogRecord(int newOpcode, long newTimeStamp) {
		// Narrowed to one byte, so only the low 8 bits are kept: 300 is stored as 44.
		this.opcode = (byte) newOpcode;
		this.timeStamp = newTimeStamp;
		super.setType(LOG_TXN_REGOP);
	}

	/**
	 * Constructs a new TxnRegopLogRecord message instance.
	 * 
	 * @param newOpcode
	 *            opcode.
	 * @param newTimeStamp
	 *            Current time stamp.
	 * @param newTxnId
	 *            Transaction id.
	 */
	public TxnRegopLogRecord(int newOpcode, long newTimeStamp, int newTxnId) {
		this.opcode = (byte) newOpcode;
		this.timeStamp = newTimeStamp;
		super.setType(LOG_TXN_REGOP);
		super.setTxnId(newTxnId);
	}

	/**
	 * Creates a TxnRegopLogRecord instance.
	 * 
	 * @param newOpcode
	 *            opcode.
	 * @param newTimeStamp
	 *            Current time stamp.
	 */
	public static TxnRegopLogRecord create(int newOpcode, long newTimeStamp) {
		// Builds the same opcode and timestamp as the two-argument constructor, through the
		// private setters. The transaction id is not set here.
		TxnRegopLogRecord newObj = new TxnRegopLogRecord();
		newObj.setOpcode((byte) newOpcode);
		newObj.setTimeStamp(newTimeStamp);
		newObj.setType(LOG_TXN_REGOP);

		return newObj;
	}

	/**
	 * Set opcode value.
	 * 
	 * @param newOpcode
	 *            opcode.
	 * @return void.
	 */
	private void setOpcode(byte newOpcode) {
		this.opcode = newOpcode;

	}

	/**
	 * Set time stamp value.
	 * 
	 * @param newTimeStamp
	 *            time stamp.
	 * @return void.
	 */
	private void setTimeStamp(long newTimeStamp) {
		this.timeStamp = newTimeStamp;

	}

	/**
	 * Returns the opcode.
	 * 
	 * @return opcode value.
	 */
	public byte getOpcode() {
		return this.opcode;
	}

	/**
	 * Returns the time stamp.
	 * 
	 * @return time stamp value.
	 */
	public long getTimeStamp() {
		return this.timeStamp;
	}

	/**
	 * Returns BTree file name which this log operated on.
	 * 
	 * @return BTree file name, always return null.
	 */
	public String getBTreeFileName() {
		return null;
	}

	/**
	 * Log this record and return the Lsn it was logged to.
	 * 
	 * @param flag
	 *            operation flag; 64 selects put mode 1, anything else mode 10.
	 * @return the Lsn of this log record.
	 */
	public Lsn log(int flag) throws BellaRiaException {
		super.log();
		LogManager logMgr = Db.getLogManager();

		Lsn newLsn = null;
		// Only the exact value 64 selects mode 1. A value of 64 combined with other bits, such as
		// 65, takes mode 10.
		if (flag == 64) {
			newLsn = logMgr.put(this, 1);
		}
		else {
			newLsn = logMgr.put(this, 10);
		}

		return newLsn;
	}

	/**
	 * Read log record from byte array.
	 * 
	 * @param bytes
	 *            the buffer to read in.
	 * @param start
	 *            the index of buffer to read from.
	 * @return true if success, else, false.
	 */
	public boolean read(byte[] bytes, int start) throws BellaRiaException {
		super.read(bytes, start);
		// Body layout: a 1-byte opcode, then an 8-byte timestamp, right after the base header.
		int step = start + super.getRecordLength();
		this.opcode = bytes[step];
		step += this.TXN_REGOP_OPCODE_SIZE;
		this.timeStamp = ByteTool.bytesToLong(bytes, step, msbFirst);

		return true;
	}

	/**
	 * Recover log operation; releases the transaction's resources when flag is 1.
	 * 
	 * @param flag
	 *            recover flag.
	 * @return true if success, else, false.
	 */
	public boolean recover(short flag) throws BellaRiaException {
		// Only flag 1 releases the resources held for this record's transaction id, and other
		// flags do nothing. The result is always true.
		if (flag == REDO) {
			bpm.releaseResource(super.getTxnId());
		}
		return true;
	}

	/**
	 * Display log record.
	 * 
	 * @return void.
	 */
	public void print() throws BellaRiaException {
		super.print();
		logger.debug("opcode:" + this.getOpcode());
		// The timestamp is read as milliseconds since the epoch.
		logger.debug("timeStamp:" + new Date(this.getTimeStamp()).toString());
	}

	/**
	 * writes the data structure out to the byte array.
	 * 
	 * @param byteArray
	 *            the byte array buffer to write data to.
	 * @param start
	 *            the starting position in the format place.
	 * @return void.
	 */
	public void toBytes(byte[] byteArray, int start) throws BellaRiaException {
		super.toBytes(byteArray, start);
		int step = start + super.getRecordLength();
		byteArray[step] = this.opcode;
		step += this.TXN_REGOP_OPCODE_SIZE;
		// The timestamp fills the last 8 bytes, ending at start + header + 9.
		ByteTool.longToBytes(byteArray, step, this.timeStamp);
	}

	/**
	 * Returns the size of log record.
	 * 
	 * @return Log record size.
	 */
	public int getRecordLength() {
		// The header plus 9 bytes. This must match what toBytes writes.
		return super.getRecordLength() + this.TXN_REGOP_OPCODE_SIZE + this.TXN_REGOP_TIMESTAMP_SIZE;
	}
}
