package org.bellaria.db.log.logrecord;

import org.apache.log4j.Logger;
import org.bellaria.db.Db;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.log.LogManager;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;

/**
 * This class implements the TxnChild Log Record.
 * 
 */

public class TxnChildLogRecord extends LogRecord {
  /**
   * Logger instance.
   */
  private static final Logger logger = Logger
      .getLogger(TxnChildLogRecord.class);

  /**
   * Child Transaction Id.
   */
  private int childTxnId;

  /**
   * LSN pointing to the last log record written by the child txn.
   */
  private Lsn lastLsnOfChildTxn;

  /**
   * Size of Child Transaction Id, 4 bytes.
   */
  static int TXN_CHILD_CHILDTXNID_SIZE = 4;

  /**
   * Constructs a blank TxnChildLogRecord instance. This is used by the
   * LogManager in the process of reading in a log record from disk.
   * 
   */
  public TxnChildLogRecord() {
    // Allocated here so read() can fill it in place, since read() calls into this Lsn.
    this.lastLsnOfChildTxn = new Lsn();
    super.setType(LOG_TXN_CHILD);
  }

  /**
   * Constructs a new TxnChildLogRecord message instance.
   * 
   * @param newChildTxnId
   *          Child Transaction Id.
   * @param newLastLsnOfChildTxn
   *          Lsn which points to last log record of child transaction.
   */
  public TxnChildLogRecord(int newChildTxnId, Lsn newLastLsnOfChildTxn) {
    this.childTxnId = newChildTxnId;
    // Kept by reference. getLastLsnOfChildTxn hands out copies instead.
    this.lastLsnOfChildTxn = newLastLsnOfChildTxn;
    super.setType(LOG_TXN_CHILD);
  }

  /**
   * Constructs a new TxnChildLogRecord message instance.
   * 
   * @param newChildTxnId
   *          Child Transaction Id.
   * @param newLastLsnOfChildTxn
   *          Lsn which points to last log record of child transaction.
   * @param newTxnId
   *          Transaction Id.
   */
  public TxnChildLogRecord(int newChildTxnId, Lsn newLastLsnOfChildTxn,
      int newTxnId) {
    this.childTxnId = newChildTxnId;
    this.lastLsnOfChildTxn = newLastLsnOfChildTxn;
    super.setType(LOG_TXN_CHILD);
    super.setTxnId(newTxnId);
  }

  /**
   * Gets Child Transaction Id.
   * 
   * @return A int value of child transaction id.
   */
  public int getChildTxnId() {
    return this.childTxnId;
  }

  /**
   * Returns Lsn of last log record of child txn.
   * 
   * @return Lsn of last log record of child txn.
   */
  public Lsn getLastLsnOfChildTxn() {
    if (this.lastLsnOfChildTxn == null)
      return null;
    // Returns a copy, so callers cannot change the record's Lsn. print() makes a new copy on each
    // call.
    return new Lsn(this.lastLsnOfChildTxn);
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
   * @return the Lsn of this log record.
   */
  public Lsn log() throws BellaRiaException {
    super.log();
    LogManager logMgr = Db.getLogManager();
    return logMgr.put(this, 5);
  }

  /**
   * Read log record from byte array.
   * 
   * @param bytes
   *          the buffer to read in.
   * @param start
   *          the index of buffer to read from.
   * @return true if success, else, false.
   */
  public boolean read(byte[] bytes, int start) throws BellaRiaException {
    super.read(bytes, start);
    // super.getRecordLength() is the base header size only, so the child id starts right after the
    // header.
    int step = start + super.getRecordLength();
    // Body layout: a 4-byte child txn id, then the Lsn in Lsn.getLsnLength() bytes. toBytes writes
    // the same order.
    this.childTxnId = ByteTool.bytesToInt(bytes, step, msbFirst);
    step += TXN_CHILD_CHILDTXNID_SIZE;
    this.lastLsnOfChildTxn.read(bytes, step);
    return true;
  }

  /**
   * Recover log operation.
   * 
   * @param flag
   *          recover flag.
   * @return true if success, else false.
   */
  public boolean recover(short flag) throws BellaRiaException {
    // This record needs no redo or undo work, and every flag returns true.
    return true;
  }

  /**
   * Display log record.
   * 
   * @return void.
   */
  public void print() throws BellaRiaException {
    super.print();
    logger.debug("childTxnId:" + getChildTxnId());
    logger.debug("lastLsnOfChildTxn's file id:"
        + getLastLsnOfChildTxn().getFileId());
    logger.debug("lastLsnOfChildTxn's offset:"
        + getLastLsnOfChildTxn().getOffset());
  }

  /**
   * writes the data structure out to the byte array.
   * 
   * @param byteArray
   *          the byte array buffer to write data to.
   * @param start
   *          the starting position in the format place.
   * @return void.
   */
  public void toBytes(byte[] byteArray, int start) throws BellaRiaException {
    super.toBytes(byteArray, start);
    int step = start + super.getRecordLength();
    // Written with msbFirst, the same byte order that read() uses for this field.
    ByteTool.intToBytes(byteArray, step, this.childTxnId, msbFirst);
    step += TXN_CHILD_CHILDTXNID_SIZE;
    this.lastLsnOfChildTxn.toBytes(byteArray, step);
  }

  /**
   * Returns the size of log record.
   * 
   * @return Log record size.
   */
  public int getRecordLength() {
    // The header plus the Lsn plus 4 bytes. This must stay equal to what toBytes writes.
    return super.getRecordLength() + Lsn.getLsnLength()
        + TXN_CHILD_CHILDTXNID_SIZE;
  }
}
