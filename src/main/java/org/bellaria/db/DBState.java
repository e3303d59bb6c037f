/*
 * Stores a few engine flags and counters at fixed byte offsets in one small file in the log
 * directory: the latest log file id, an archive flag, the latest transaction id, a need-recovery
 * mark and the last checkpoint LSN. One shared instance serves all callers. Each getter or setter
 * opens the file, seeks to its field's offset, reads or writes a fixed-width byte array, and
 * closes the file again in a finally block, so no handle stays open between calls. Reads and
 * writes are synchronized on that instance, so one call cannot close the handle another call is
 * using.
 */
package org.bellaria.db;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.log.DefaultLogFile;
import org.bellaria.db.log.Lsn;

/**
 * Persistent database state kept in a small file next to the log files.
 */
public class DBState {
    private static final Logger logger = Logger.getLogger(DBState.class);

    /** Name of the state file */
    public static final String DB_STATE = "bellaria.state";
    /**
     * Taken from the log file singleton during class initialization, so DefaultLogFile must
     * already be usable when DBState loads.
     */
    private static String LOG_FILE_PATH = DefaultLogFile.getInstance().getLogFilePath();
    public static String DB_STATE_FILE = null;
    static {
        // The separator is added only when missing, so "/data/log/" and "/data/log" both give
        // "/data/log/bellaria.state".
        if (LOG_FILE_PATH.endsWith(File.separator))
            DB_STATE_FILE = LOG_FILE_PATH + DB_STATE;
        else
            DB_STATE_FILE = LOG_FILE_PATH + File.separator + DB_STATE;
    }

    /* internal class variables */
    private static DBState singleton = new DBState();
    /**
     * Handle for the current read or write only; every open replaces it and every close ends it.
     */
    private RandomAccessFile file = null;
    /**
     * Each field's width is the gap to the next offset: log file id in bytes 0-1, archive flag in
     * 2-3, transaction id in 4-7, need-recovery mark in 8-11, and the checkpoint LSN from 12 on.
     */
    private static final int LOG_INDEX = 0;
    private static final int ARCHIVE_INDEX = 2;
    private static final int TXN_INDEX = 4;
    private static final int NEED_RECOVERY_INDEX = 8;
    private static final int LAST_CHECKPOINT_INDEX = 12;

    /* Constructor for singleton pattern. */
    private DBState() {
    }

    public static DBState getInstance() {
        return singleton;
    }

    private void open(String fileName, String mode) throws BellaRiaException {
        open(new File(fileName), mode);
    }

    /* Open the stateFile, creating it and its directory if it does not exist. */
    private void open(File file, String mode) throws BellaRiaException {
        try {
            // With mode "r" on an absent file this throws FileNotFoundException, so the handler
            // below creates the directory and an empty file even for a read.
            this.file = new RandomAccessFile(file, mode);
        } catch (FileNotFoundException fnfe) {
            try {
                String dir = file.getAbsolutePath();
                // Cuts the path at its last separator to get the parent directory, e.g.
                // "/data/log/bellaria.state" gives "/data/log".
                dir = dir.substring(0, dir.lastIndexOf(File.separator));
                new File(dir).mkdirs();
                // The retry always uses "rws", which creates the file, whatever mode the caller
                // asked for.
                this.file = new RandomAccessFile(file, "rws");
            } catch (Exception e) {
                String details = "Open for file " + file.getName() + " failed. " + e.toString()
                        + ".";
                throw new BellaRiaException(0, details);
            }
        } catch (IOException ioe) {
            String details = "Open for file " + file.getName() + " failed. " + ioe.toString()
                    + ".";
            throw new BellaRiaException(0, details);
        }
    }

    /*
     * Close the stateFile. This is done at the end of readState() and writeState().
     */
    private void close() throws BellaRiaException {
        try {
            file.close();
        } catch (IOException ioe) {
            String details = "Close for the state file failed. " + ioe.toString() + ".";
            throw new BellaRiaException(0, details);
        }
    }

    private synchronized void readState(int stateIndex, byte[] state) throws BellaRiaException {
        try {
            open(DB_STATE_FILE, "r");
            file.seek(stateIndex);
            // The count returned by read is not checked, so bytes past the end of a short or new
            // file stay as they were in the array, which is zero for the getters' freshly
            // allocated arrays.
            file.read(state);
        } catch (IOException ioe) {
            String details = "The read state operation failed. " + ioe.toString() + ".";
            throw new BellaRiaException(0, details);
        } finally {
            // Runs even when seek or read throws, so the file is closed on the error path too.
            close();
        }
    }

    private synchronized void writeState(byte[] state, int stateIndex) throws BellaRiaException {
        try {
            // "rws" makes each write reach the storage device before write returns, so the state
            // survives a crash right after the call.
            open(DB_STATE_FILE, "rws");
            file.seek(stateIndex);
            file.write(state);
        } catch (IOException ioe) {
            String details = "The write state operation failed. " + ioe.toString() + ".";
            throw new BellaRiaException(0, details);
        } finally {
            close();
        }
    }

    /* Set the Last Check point in the state file. */
    public void setLatestCheckPoint(Lsn lastCheckPoint) throws BellaRiaException {
        byte[] lsn = lastCheckPoint.toBytes();
        // Writes as many bytes as toBytes yields; getLatestCheckPoint reads back
        // Lsn.getLsnLength() bytes from the same offset.
        writeState(lsn, LAST_CHECKPOINT_INDEX);
    }

    public byte[] getLatestCheckPoint() throws BellaRiaException {
        byte[] blsn = new byte[Lsn.getLsnLength()];
        readState(LAST_CHECKPOINT_INDEX, blsn);
        return blsn;
    }

    public boolean setNeedRecovery(boolean needRecovery) {
        try {
            int nNeedRecovery = (needRecovery ? 1 : 0);
            // Encoded with the same flag that getNeedRecovery passes to bytesToInt, so both sides
            // use one byte order.
            byte[] stateValue = ByteTool.intToBytes(nNeedRecovery, true);
            writeState(stateValue, NEED_RECOVERY_INDEX);
            return true;
        } catch (Exception exp) {
            logger.error(exp);
            // Failures are logged and reported as false instead of thrown.
            return false;
        }
    }

    public boolean getNeedRecovery() {
        try {
            byte[] stateValue = new byte[4];
            readState(NEED_RECOVERY_INDEX, stateValue);
            int nNeedRecovery = ByteTool.bytesToInt(stateValue, 0, true);
            // Only a stored 1 means true; 0 or any other value gives false.
            return nNeedRecovery == 1;
        } catch (Exception exp) {
            logger.error(exp);
            // consider that we don't know whether we need recovery so think
            // we need.
            return true;
        }
    }

    public void setLatestLogFileId(short fileId) throws BellaRiaException {
        byte[] stateValue = ByteTool.shortToBytes(fileId);
        writeState(stateValue, LOG_INDEX);
    }

    public short getLatestLogFileId() throws BellaRiaException {
        // Reads Lsn.LSN_FILEID_SIZE bytes from offset 0, the slot that setLatestLogFileId fills.
        byte[] stateValue = new byte[Lsn.LSN_FILEID_SIZE];
        readState(LOG_INDEX, stateValue);
        return ByteTool.bytesToShort(stateValue, 0, true);
    }

    /* Set the archive flag in the state file. */
    public void setArchiveFlag(boolean bArchive) throws BellaRiaException {
        short nArchive = (bArchive ? (short) 1 : (short) 0);
        byte[] stateValue = ByteTool.shortToBytes(nArchive);
        writeState(stateValue, ARCHIVE_INDEX);
    }

    public boolean getArchiveFlag() throws BellaRiaException {
        byte[] stateValue = new byte[2];
        readState(ARCHIVE_INDEX, stateValue);
        short archive = ByteTool.bytesToShort(stateValue, 0, true);
        // A stored 1 means archiving is on; any other value, including the zeros of an unwritten
        // file, means off.
        return archive == 1;
    }

    public void setLatestTxnId(int txnId) throws BellaRiaException {
        byte[] stateValue = ByteTool.intToBytes(txnId);
        writeState(stateValue, TXN_INDEX);
    }

    public int getLatestTxnId() throws BellaRiaException {
        byte[] stateValue = new byte[4];
        readState(TXN_INDEX, stateValue);
        return ByteTool.bytesToInt(stateValue, 0, true);
    }
}
