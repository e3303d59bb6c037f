/*
 * Declares the transaction manager that LogManagerImpl.put asks for a record's transaction, and
 * through which checkpoints and recovery read and move the last checkpoint LSN.
 */
package org.bellaria.db.transaction;

import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.log.LogManager;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.transaction.recover.TransactionRecover;

/**
 * The transaction manager: begins transactions, keeps track of them, and runs checkpoints and
 * recovery.
 */
public interface TransactionManager {

	Transaction beginTxn(Transaction parent, int flags) throws BellaRiaException;

	/**
	 * put treats a null result as no transaction and sets the record's prevLsn to (-1,-1).
	 */
	Transaction getActiveTxn(int txnId);

	int getAbortedTxns();

	int getCommittedTxns();

	int getActiveTxns();

	LogManager getLogManager();

	void setFlags(int flags);

	void clearFlags(int flags);

	TransactionRecover setRecover(int type);

	/**
	 * Checkpoint.doCheckpoint stores the previous value in the new record, then sets this to that
	 * record's LSN.
	 */
	Lsn getLastCkp();

	void setLastCkp(Lsn lastCkp);

	void startupCkp();

	void closeCheckpoint();

	boolean isCheckpointAlive();

	void doCheckpoint() throws BellaRiaException;

	void doCheckpoint(boolean sync) throws BellaRiaException;
}
