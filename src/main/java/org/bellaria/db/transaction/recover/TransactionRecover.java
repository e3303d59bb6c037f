package org.bellaria.db.transaction.recover;

import org.bellaria.db.exception.BellaRiaException;

/**
 * Brings the database back to a consistent state from the log.
 */
public interface TransactionRecover {

	/**
	 * Undo, then redo, then a checkpoint.
	 * @return false when the recovery stopped before redo
	 * @throws BellaRiaException
	 */
	boolean doRecover() throws BellaRiaException;
}
