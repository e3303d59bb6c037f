package org.bellaria.db.transaction.recover;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.log.LogManager;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.log.logrecord.TxnChildLogRecord;
import org.bellaria.db.log.logrecord.TxnFuzzyCkpLogRecord;
import org.bellaria.db.transaction.TransactionManager;

/**
 * Recovery after a crash: walks the log backwards from the last flushed record to the last
 * checkpoint, or to the smallest LSN of a fuzzy one. Records of committed transactions are kept
 * for redo, the others are undone at once.
 */
public class NormalTransactionRecoverImpl extends TransactionRecoverImpl {
	private static final Logger logger = Logger.getLogger(NormalTransactionRecoverImpl.class);

	public NormalTransactionRecoverImpl(TransactionManager txnManager) {
		super(txnManager);
	}

	protected boolean undo() throws BellaRiaException {
		status = 1;
		LogManager logMgr = txnManager.getLogManager();
		Lsn firstLsn = new Lsn(LogManager.FIRSTREC_LSN);
		// an empty log holds nothing to recover
		if (logMgr.getCurLsn().compare(firstLsn) == 0)
			return true;
		Lsn lastCkp = txnManager.getLastCkp();
		Lsn stopLsn = lastCkp;
		Lsn cursorLsn = logMgr.getLastLsnInFlush();

		while (cursorLsn.compare(stopLsn) >= 0) {
			LogRecord cursorLogRecord = logMgr.get(cursorLsn, stopLsn);
			byte type = cursorLogRecord.getType();

			if (type == LogRecord.LOG_TXN_FUZZY_CHECKPOINT) {
				// the walk goes on to the oldest record of the transactions open at the checkpoint
				Lsn smallest = ((TxnFuzzyCkpLogRecord) cursorLogRecord).getSmallestLsn();
				if (cursorLsn.compare(lastCkp) == 0 && smallest.compare(stopLsn) < 0)
					stopLsn = smallest;
			} else if (type == LogRecord.LOG_TXN_CHILD) {
				// a child that committed into a committed parent is committed with it
				if (redoTable.containsKey(new Integer(cursorLogRecord.getTxnId()))) {
					Integer child = new Integer(((TxnChildLogRecord) cursorLogRecord).getChildTxnId());
					redoTable.put(child, child);
				}
			} else if (type != LogRecord.LOG_TXN_CHECKPOINT) {
				Integer txnid = new Integer(cursorLogRecord.getTxnId());
				// a commit (1) or a files delete (17) is met before the older records of its txn
				if (type == LogRecord.LOG_TXN_REGOP || type == LogRecord.LOG_DELETE_FILES)
					redoTable.put(txnid, txnid);

				if (redoTable.containsKey(txnid)) {
					redoStack.push(cursorLogRecord);
					if (redoStack.size() == STACK_MAXSIZE) {
						saveStack(cursorLsn);
						stacks++;
					}
				} else {
					try {
						cursorLogRecord.recover(LogRecord.UNDO);
					} catch (BellaRiaException e) {
						logger.error(e.getMessage());
					}
				}
			}

			if (cursorLsn.compare(firstLsn) == 0)
				break;
			cursorLsn = prevLsn(cursorLsn, cursorLogRecord);
		}
		return true;
	}
}
