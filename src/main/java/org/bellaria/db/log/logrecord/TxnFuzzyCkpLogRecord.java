package org.bellaria.db.log.logrecord;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.log.Lsn;

/**
 * This class implements the Fuzzy CheckPoint Log Record,
 * it extends the TxnCkpLogRecord.
 * 
 */

public class TxnFuzzyCkpLogRecord extends TxnCkpLogRecord {
  /**
   * Logger instance.
   */
  private static final Logger logger = Logger
      .getLogger(TxnFuzzyCkpLogRecord.class);

  /**
   * Smallest LSN put to dirty page table list.
   */
  private Lsn smallestLsn;

  /**
   * Constructs a blank TxnFuzzyCkpLogRecord instance. This is used by the
   * LogManager in the process of reading in a log record from disk.
   * 
   */
  public TxnFuzzyCkpLogRecord() {
    // The parent's blank constructor has already allocated lastCkpLsn and set type 3. This
    // allocates smallestLsn for read() and replaces the type with 14.
    this.smallestLsn = new Lsn();
    super.setType(LOG_TXN_FUZZY_CHECKPOINT);
  }

  /**
   * Constructs a new TxnFuzzyCkpLogRecord message instance.
   * 
   * @param newLastCkpLsn
   *          Lsn of last check point.
   * @param newTimeStamp
   *          Current time stamp.
   * @param flag
   *          Three types:
   *          1 = normal checkpoint , 2 = shutdown checkpoint, 3 = fuzzy
   *          checkpoint
   * @param newSmallestLsn
   *          LSN of smallest dirty page.
   */
  public TxnFuzzyCkpLogRecord(Lsn newLastCkpLsn, long newTimeStamp, byte flag,
      Lsn newSmallestLsn) {
    // The parent sets type 3 and txn id 0, so the setType below must follow it to leave type 14.
    // The flag passes through unchanged and is not forced to FUZZY_CHECKPOINT.
    super(newLastCkpLsn, newTimeStamp, flag);
    this.smallestLsn = newSmallestLsn;
    super.setType(LOG_TXN_FUZZY_CHECKPOINT);
  }

  /**
   * Constructs a new TxnFuzzyCkpLogRecord message instance.
   * 
   * @param newLastCkpLsn
   *          Lsn of last check point.
   * @param newTimeStamp
   *          Current time stamp.
   * @param newTxnId
   *          Transaction id.
   * @param flag
   *          Three types:
   *          1 = normal checkpoint, 
   *          2 = shutdown checkpoint, 
   *          3 = fuzzy checkpoint, 
   * @param newSmallestLsn
   *          LSN of smallest dirty page.
   */
  public TxnFuzzyCkpLogRecord(Lsn newLastCkpLsn, long newTimeStamp,
      int newTxnId, byte flag, Lsn newSmallestLsn) {
    super(newLastCkpLsn, newTimeStamp, newTxnId, flag);
    this.smallestLsn = newSmallestLsn;
    super.setType(LOG_TXN_FUZZY_CHECKPOINT);
  }

  /**
   * Returns LSN of smallest dirty page.
   * 
   * @return LSN of smallest dirty page.
   */
  public Lsn getSmallestLsn() {
    if (this.smallestLsn == null)
      return null;
    // Returns a copy, so callers cannot change the record's Lsn.
    return new Lsn(this.smallestLsn);
  }

  /**
   * Set LSN value.
   * 
   * @param smallestLsn
   *          LSN pointing to log record.
   * @return void.
   */
  public void setSmallestLsn(Lsn smallestLsn) {
    // Kept by reference, not copied. A null here makes toBytes and read fail.
    this.smallestLsn = smallestLsn;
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
    // Here super.getRecordLength() is TxnCkpLogRecord's full length, so smallestLsn is read from
    // just after the checkpoint flag byte.
    int step = start + super.getRecordLength();
    this.smallestLsn.read(bytes, step);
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
    return true;
  }

  /**
   * Display log record.
   * 
   * @return void.
   */
  public void print() throws BellaRiaException {
    super.print();
    logger.debug("smallestLsn's file id:" + this.getSmallestLsn().getFileId());
    logger.debug("smallestLsn's offset:"
        + Integer.toHexString(this.getSmallestLsn().getOffset()));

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
    this.smallestLsn.toBytes(byteArray, step);
  }

  /**
   * Returns the size of log record.
   * 
   * @return Log record size.
   */
  public int getRecordLength() {
    // With an Lsn of L bytes this is header + L + 8 + 1 + L, and it must match what toBytes
    // writes.
    return super.getRecordLength() + Lsn.getLsnLength();
  }
}
