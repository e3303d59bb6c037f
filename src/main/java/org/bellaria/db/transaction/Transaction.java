package org.bellaria.db.transaction;

import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.log.Lsn;

/**
 * A transaction. Its id is 0 once it has ended.
 */
public interface Transaction {

	int getTxnId();

	void setKernelContext(KernelContext kContext);

	/** The LSN of the last record the transaction wrote, (-1,-1) before the first. */
	Lsn getLastLsn();

	/** The LSN of the first record the transaction wrote, (-1,-1) before the first. */
	Lsn getBeginLsn();

	/** Commits the transaction; flags as at begin (64: force the log to disk). */
	void commit(int flags) throws BellaRiaException;

	/** Undoes every change of the transaction and ends it. */
	void abort() throws BellaRiaException;
}
