package org.bellaria.db.log;

import org.bellaria.db.exception.BellaRiaException;

/**
 * The write-ahead log: appends log records, reads them back by LSN, and keeps the current write
 * position, the last LSN on disk and the latest checkpoint.
 */
public interface LogManager {

    /** The LSN of the first record of the log, 1:0. */
    Lsn FIRSTREC_LSN = new Lsn(1, 0);

    /**
     * Appends a record. It gets the next LSN (the next log file when it does not fit under
     * LOG_FILE_MAX_SIZE), the header's prevOffset (negated for the first record of a file) and,
     * as prevLsn, its transaction's last LSN; the transaction's last LSN (and begin LSN on its first
     * record) move to the new LSN.
     *
     * @param mode 1: write the record to disk now (file operations, commits with flag 64);
     *             0: a checkpoint record, written to disk now and kept as the latest checkpoint;
     *             5 (child commit) and 10 (page changes, ordinary commits): kept in the log buffer,
     *             which reaches disk with the next flush, a full buffer, or a mode 0/1 record
     * @return the record's LSN
     * @throws BellaRiaException 120008 when the record is longer than MAX_LOG_RECORD_SIZE
     */
    Lsn put(LogRecord rec, int mode) throws BellaRiaException;

    /**
     * Reads the record at lsn. Records are read ahead toward stopLsn: forward when stopLsn is
     * after lsn, else backward.
     *
     * @throws BellaRiaException 120006 when no record of the log starts at lsn
     */
    LogRecord get(Lsn lsn, Lsn stopLsn) throws BellaRiaException;

    /** Writes every buffered record to disk (before a dirty page is written, and at commits). */
    void flush() throws BellaRiaException;

    /** Where the next record goes. */
    Lsn getCurLsn();

    /** The LSN of the last record on disk. */
    Lsn getLastLsnInFlush();

    /** The latest checkpoint's LSN, FIRSTREC_LSN when none is known. */
    Lsn getLatestCheckpoint();

    /** Loads the latest checkpoint's LSN from the state file. */
    void setCheckpointValueFromDisk() throws BellaRiaException;

    /** Writes the buffered records and closes the log files. */
    void closeLogFile() throws BellaRiaException;

    /**
     * Moves the write position, after the log was cut.
     *
     * @param prevRecordOffset the offset of the record before nextWritePos
     */
    void setCurLsn(Lsn nextWritePos, int prevRecordOffset);

    void setLastLsnInFlush(Lsn lsn);

    void setLastCheckpointLsn(Lsn lsn);
}
