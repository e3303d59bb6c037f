package org.bellaria.db.log;

import org.apache.log4j.Logger;
import org.bellaria.db.DBState;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.Config;
import org.bellaria.db.transaction.Transaction;
import org.bellaria.db.transaction.TransactionManager;

/**
 * The log manager: records go through a RecordBuffer to the DefaultLogFile and are read back
 * from the buffer or through a ReadCache.
 */
public class LogManagerImpl implements LogManager {
    private static final Logger logger = Logger.getLogger(LogManagerImpl.class);

    /**
     * The header keeps a record's length in 16 bits. The largest record, a merge of two pages
     * (2 * PAGE_SIZE + 33 bytes), fits for every page size whose merge fits in that length.
     */
    public static final int MAX_LOG_RECORD_SIZE = Short.MAX_VALUE;

    /** A read chunk holds at least the largest record. */
    public static final int READ_LOG_CHUNK_SIZE = 32 * 1024;

    /** More than the largest record, as RecordBuffer.put needs. */
    public static final int LOG_BUFFER_SIZE = LogFile.BUFFER_SIZE;

    public static final int LOG_READBUFFER_MAX_SIZE = 1024 * 1024;

    /** A record that would end past this size goes to the next log file (setting log.file.size). */
    public static final int LOG_FILE_MAX_SIZE = Config.getConfig("log.file.size", 10 * 1024 * 1024);

    private static LogManagerImpl instance = null;

    private DefaultLogFile logWriter = DefaultLogFile.getInstance();
    private RecordBuffer recordBuffer = new RecordBuffer();
    private ReadCache readCache = new ReadCache(logWriter);
    private TransactionManager txnManager;

    // next write position, the offset of the record before it, and the last record on disk
    private Lsn curLsn;
    private int lastOffset;
    private Lsn lastLsnInFlush;
    private Lsn lastCheckpointLsn = new Lsn(FIRSTREC_LSN);
    private boolean shutDown = false;

    /** Goes on after the last whole record on disk; a torn tail is cut off. */
    private LogManagerImpl() {
        int[] endOffset = new int[1];
        Lsn last = null;
        try {
            last = logWriter.getLastLsnInDir(endOffset);
        } catch (BellaRiaException e) {
            logger.error(e);
        }
        if (last == null) {
            last = new Lsn(FIRSTREC_LSN);
            endOffset[0] = 0;
        }
        curLsn = new Lsn(last.getFileId(), endOffset[0]);
        lastOffset = last.getOffset();
        lastLsnInFlush = last;
    }

    public static synchronized LogManagerImpl getInstance() {
        if (instance == null) {
            instance = new LogManagerImpl();
        }
        return instance;
    }

    public void setTxnManager(TransactionManager txnManager) {
        this.txnManager = txnManager;
    }

    public synchronized Lsn put(LogRecord rec, int mode) throws BellaRiaException {
        int len = rec.getRecordLength();
        if (len > MAX_LOG_RECORD_SIZE) {
            throw new BellaRiaException(120008, "length=" + len);
        }
        if (curLsn.getOffset() > 0 && curLsn.getOffset() + len > LOG_FILE_MAX_SIZE) {
            curLsn = new Lsn(curLsn.getFileId() + 1, 0);
        }
        Lsn lsn = new Lsn(curLsn);
        // a negative prevOffset points at the last record of the previous file
        rec.getHeader().setPrevOffset(lsn.getOffset() == 0 ? -lastOffset : lastOffset);
        rec.getHeader().setLength((short) len);

        Transaction txn = null;
        if (txnManager != null && rec.getTxnId() != 0) {
            txn = txnManager.getActiveTxn(rec.getTxnId());
        }
        rec.setPrevLsn(txn == null ? new Lsn(-1, -1) : new Lsn(txn.getLastLsn()));

        byte[] bytes = new byte[len];
        rec.toBytes(bytes, 0);
        if (!recordBuffer.put(lsn, bytes, len)) {
            recordBuffer.writeToDisk(this);
            recordBuffer.put(lsn, bytes, len);
        }
        lastOffset = lsn.getOffset();
        curLsn.setOffset(lastOffset + len);

        if (txn != null) {
            if (txn.getLastLsn().getFileId() == -1) {
                txn.getBeginLsn().setFileId(lsn.getFileId());
                txn.getBeginLsn().setOffset(lsn.getOffset());
            }
            txn.getLastLsn().setFileId(lsn.getFileId());
            txn.getLastLsn().setOffset(lsn.getOffset());
        }
        if (mode == 0) {
            lastCheckpointLsn = new Lsn(lsn);
        }
        if (mode == 0 || mode == 1) {
            recordBuffer.writeToDisk(this);
        }
        return lsn;
    }

    public synchronized LogRecord get(Lsn lsn, Lsn stopLsn) throws BellaRiaException {
        LogRecord rec = recordBuffer.get(lsn);
        if (rec != null) {
            return rec;
        }
        if (lsn.getOffset() < 0 || lsn.compare(curLsn) >= 0
                || lsn.getOffset() >= logWriter.getDefaultLogFileLength(lsn.getFileId())) {
            throw new BellaRiaException(120006, "Lsn=" + lsn);
        }
        readCache.setDirection(stopLsn != null && lsn.compare(stopLsn) < 0);
        return readCache.get(lsn, stopLsn);
    }

    public synchronized void flush() throws BellaRiaException {
        recordBuffer.writeToDisk(this);
    }

    public synchronized Lsn getCurLsn() {
        return new Lsn(curLsn);
    }

    public synchronized Lsn getLastLsnInFlush() {
        return new Lsn(lastLsnInFlush);
    }

    public synchronized void setLastLsnInFlush(Lsn lsn) {
        lastLsnInFlush = new Lsn(lsn);
    }

    public synchronized Lsn getLatestCheckpoint() {
        return new Lsn(lastCheckpointLsn);
    }

    public synchronized void setLastCheckpointLsn(Lsn lsn) {
        lastCheckpointLsn = new Lsn(lsn);
    }

    /** A state file that holds no checkpoint leaves FIRSTREC_LSN. */
    public synchronized void setCheckpointValueFromDisk() throws BellaRiaException {
        Lsn ckp = new Lsn();
        ckp.read(DBState.getInstance().getLatestCheckPoint(), 0);
        if (ckp.getFileId() > 0) {
            lastCheckpointLsn = ckp;
        }
    }

    public synchronized void setCurLsn(Lsn nextWritePos, int prevRecordOffset) {
        curLsn = new Lsn(nextWritePos);
        lastOffset = prevRecordOffset;
        readCache.clear();
    }

    public synchronized void closeLogFile() throws BellaRiaException {
        shutDown = true;
        try {
            recordBuffer.writeToDisk(this);
        } finally {
            shutDown = false;
        }
        logWriter.closeLogFile();
    }

    LogFile getLogWriter() {
        return logWriter;
    }

    boolean isShutDown() {
        return shutDown;
    }
}
