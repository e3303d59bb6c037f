package org.bellaria.db;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.lock.DeadLockDetect;
import org.bellaria.db.lock.LockManager;
import org.bellaria.db.lock.LockTable;
import org.bellaria.db.log.LogManager;
import org.bellaria.db.log.LogManagerImpl;
import org.bellaria.db.log.MemLogManager;
import org.bellaria.db.transaction.TransactionManager;
import org.bellaria.db.transaction.TransactionManagerImpl;

/**
 * Db. Holds the shared lock, log and transaction managers.
 */

public class Db {
    private static final Logger logger = Logger.getLogger(Db.class);
    private static LockManager lockMgr;
    private static LogManagerImpl logMgr;
    private static MemLogManager memLogMgr;
    private static TransactionManager txnMgr;

    // static initialize must be under the declareation of logMgr
    static {
        lockMgr = LockTable.getInstance();
        new DeadLockDetect(lockMgr).start();
        logMgr = LogManagerImpl.getInstance();
        // A failed load is ignored so class loading goes on, and the transaction manager below
        // gets whatever checkpoint the log manager reports without it.
        try {
            // load the checkpoint from the status file.
            logMgr.setCheckpointValueFromDisk();
        } catch (Exception exp) {
        }

        memLogMgr = MemLogManager.getInstance(0);
        txnMgr = TransactionManagerImpl.getInstance();
        // txnMgr must be initial first
        logMgr.setTxnManager(txnMgr);
        // Runs after the disk load and after setTxnManager, so the transaction manager starts from
        // the checkpoint read from the state file.
        txnMgr.setLastCkp(logMgr.getLatestCheckpoint());
        // The mark of a run that did not close cleanly is still set: recover before any work.
        if (DBState.getInstance().getNeedRecovery()) {
            try {
                txnMgr.setRecover(1).doRecover();
            } catch (BellaRiaException e) {
                logger.error("recovery error:" + e.getMessage());
            }
            // the checkpoint that ends recovery stops the checkpoint thread
            txnMgr.startupCkp();
        }
        DBState.getInstance().setNeedRecovery(true);
    }

    public static LogManager getLogManager() {
        return logMgr;
    }

    public static MemLogManager getMemLogManager() {
        return memLogMgr;
    }

    public static TransactionManager getTxnManager() {
        return txnMgr;
    }

    public static LockManager getLockManager() {
        return lockMgr;
    }

    public static void closeLogFile() {
        try {
            // Errors are logged, not thrown, so shutdown paths can call this unconditionally.
            if (logMgr != null) {
                logMgr.closeLogFile();
                // clean only with no open txn and nothing logged after the last checkpoint
                DBState.getInstance().setNeedRecovery(txnMgr.getActiveTxns() > 0
                        || logMgr.getLastLsnInFlush().compare(logMgr.getLatestCheckpoint()) != 0);
            }
        } catch (BellaRiaException e) {
            logger.error("closeLogFile() error:" + e.getMessage());
        }
    }
}
