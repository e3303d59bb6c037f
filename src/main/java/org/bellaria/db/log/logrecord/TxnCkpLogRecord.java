package org.bellaria.db.log.logrecord;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bellaria.db.Db;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.log.LogManager;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;

/**
 * This class implements the TxnCheckPoint Log Record.
 * 
 */

public class TxnCkpLogRecord extends LogRecord {
  /**
   * Logger instance.
   */
  private static final Logger logger = Logger
      .getLogger(TxnCkpLogRecord.class);

  /**
   * LSN of last checkpoint record in the log.
   */
  private Lsn lastCkpLsn;

  /**
   * Time at checkpoint.
   */
  private long timeStamp;

  /**
   * 
   * flag:
   *    1 = normal checkpoint.
   *    2 = shutdown checkpoint.
   *    3 = fuzzy checkpoint
   *    
   *
   */
  private byte flag;

  /**
   * Normal checkpoint flag.
   */
  public static final byte NORMAL_CHECKPOINT = 1;

  /**
   * Shutdown checkpoint flag.
   */
  public static final byte SHUTDOWN_CHECKPOINT = 2;

  /**
   * Fuzzy checkpoint flag.
   */
  public static final byte FUZZY_CHECKPOINT = 3;

  /**
   * Size of timestamp, 8 bytes, for long type.
   */
  static int TXN_CHKPT_TIMESTAMP_SIZE = 8;

  /**
   * Transaction id given to checkpoint records created without one.
   */
  static int TXN_CHKPT_TXNID = 0;

  /**
   * Size of flag, 1 byte.
   */
  static int FLAG_SIZE = 1;

  /**
   * Constructs a blank TxnCkpLogRecord instance. This is used by the LogManager
   * in the process of reading in a log record from disk.
   * 
   */
  public TxnCkpLogRecord() {
    // Allocated so read() can fill it in place, because read() calls into this Lsn.
    this.lastCkpLsn = new Lsn();
    super.setType(LOG_TXN_CHECKPOINT);
  }

  /**
   * Constructs a new TxnCkpLogRecord message instance.
   * 
   * @param newLastCkpLsn
   *          Lsn of last check point.
   * @param newTimeStamp
   *          Current time stamp.
   * @param flag
   *          Three types:
   *          1 = normal checkpoint ,
   *          2 = shutdown checkpoint, 
   *          3 = fuzzy checkpoint
   *           
   */
  public TxnCkpLogRecord(Lsn newLastCkpLsn, long newTimeStamp, byte flag) {
    this.lastCkpLsn = newLastCkpLsn;
    this.timeStamp = newTimeStamp;
    // The flag is stored as given, and values other than 1, 2 or 3 are not rejected.
    this.flag = flag;
    super.setType(LOG_TXN_CHECKPOINT);
    // Records built without a transaction id get TXN_CHKPT_TXNID, which is 0.
    super.setTxnId(TXN_CHKPT_TXNID);
  }

  /**
   * Constructs a new TxnCkpLogRecord message instance.
   * 
   * @param newLastCkpLsn
   *          Lsn of last check point.
   * @param newTimeStamp
   *          Current time stamp.
   * @param flag
   *          Three types:
   *          1 = normal checkpoint, 
   *          2 = shutdown checkpoint, 
   *          3 = fuzzy checkpoint, 
   * @param newTxnId
   *          Transaction id.
   */
  public TxnCkpLogRecord(Lsn newLastCkpLsn, long newTimeStamp, int newTxnId,
      byte flag) {
    this.lastCkpLsn = newLastCkpLsn;
    this.timeStamp = newTimeStamp;
    this.flag = flag;
    super.setType(LOG_TXN_CHECKPOINT);
    super.setTxnId(newTxnId);
  }

  /**
   * Returns Lsn of last checkpoint.
   * 
   * @return Lsn of last checkpoint.
   */
  public Lsn getLastCkpLsn() {
    if (this.lastCkpLsn == null)
      return null;
    // Returns a copy, so callers cannot change the record's Lsn.
    return new Lsn(this.lastCkpLsn);
  }

  /**
   * Returns time stamp of last checkpoint.
   * 
   * @return time stamp of last checkpoint.
   */
  public long getTimeStamp() {
    return this.timeStamp;
  }

  /**
   * Return flag of this checkpoint.
   * 
   * @return flag
   *          Three types:
   *          1 = normal checkpoint, 
   *          2 = shutdown checkpoint, 
   *          3 = fuzzy checkpoint, 
   */
  public byte getFlag() {
    return this.flag;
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
    return logMgr.put(this, 0);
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
    // super.getRecordLength() names LogRecord's version, so this offset stays the header size even
    // when a subclass such as TxnFuzzyCkpLogRecord overrides getRecordLength().
    int step = start + super.getRecordLength();
    // Body layout: the Lsn, an 8-byte timestamp, then a 1-byte flag. With an Lsn of L bytes, the
    // flag sits at start + header + L + 8.
    this.lastCkpLsn.read(bytes, step);
    step += Lsn.getLsnLength();
    this.timeStamp = ByteTool.bytesToLong(bytes, step, msbFirst);
    step += TXN_CHKPT_TIMESTAMP_SIZE;
    this.flag = bytes[step];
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
    // Checkpoint records need no redo or undo work, and every flag returns true.
    return true;
  }

  /**
   * Display log record.
   * 
   * @return void.
   */
  public void print() throws BellaRiaException {
    super.print();
    logger.debug("lastCkpLsn's file id:" + this.getLastCkpLsn().getFileId());
    logger.debug("lastCkpLsn's offset:0x"
        + Integer.toHexString(this.getLastCkpLsn().getOffset()));
    // The timestamp is read as milliseconds since the epoch.
    logger.debug("timeStamp:" + new Date(this.getTimeStamp()).toString());
    // A flag outside 1..3 is not printed at all.
    if (this.flag == NORMAL_CHECKPOINT) {
      logger.debug("flag:" + this.flag + " normal checkpoint");
    }
    else if(this.flag == SHUTDOWN_CHECKPOINT){
      logger.debug("flag:" + this.flag + " shutdown checkpoint");
    }
    else if(this.flag == FUZZY_CHECKPOINT){
      logger.debug("flag:" + this.flag + " fuzzy checkpoint");
    }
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
    this.lastCkpLsn.toBytes(byteArray, step);
    step += Lsn.getLsnLength();
    ByteTool.longToBytes(byteArray, step, this.timeStamp);
    step += TXN_CHKPT_TIMESTAMP_SIZE;
    byteArray[step] = this.flag; 
  }

  /**
   * Returns the size of log record.
   * 
   * @return Log record size.
   */
  public int getRecordLength() {
    // The header + Lsn + 8 + 1. Subclasses append their own fields after this length.
    return super.getRecordLength() + Lsn.getLsnLength()
        + TXN_CHKPT_TIMESTAMP_SIZE + FLAG_SIZE;
  }
}
