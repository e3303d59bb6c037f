package org.bellaria.db.transaction;

import java.util.Hashtable;

import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.lock.LockManager;
import org.bellaria.db.log.LogManager;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.log.MemLogManager;
import org.bellaria.db.transaction.recover.TransactionRecover;

/**
 * The transaction manager: begins transactions, keeps track of them, and runs checkpoints and
 * recovery.
 */
public interface TransactionManager {

    Transaction beginTxn(Transaction parent, int flags) throws BellaRiaException;

    Transaction getActiveTxn(int txnId);

    Hashtable getTxnChain();

    int getAbortedTxns();

    int getCommittedTxns();

    int getBegunTxns();

    int getActiveTxns();

    LockManager getLockManager();

    LogManager getLogManager();

    MemLogManager getMemLogManager();

    int getFlags();

    void setFlags(int flags);

    void clearFlags(int flags);

    boolean isOnRecovery();

    TransactionRecover setRecover(int type);

    Lsn getLastCkp();

    void setLastCkp(Lsn lastCkp);

    void checkpoint(int kbytes, int mins, int flags) throws BellaRiaException;

    void startupCkp();

    void closeCheckpoint();

    boolean isCheckpointAlive();

    void doCheckpoint() throws BellaRiaException;

    void doCheckpoint(boolean sync) throws BellaRiaException;

    Lsn getSmallestLsnOfAllActiveTxn();

    String dump();
}
