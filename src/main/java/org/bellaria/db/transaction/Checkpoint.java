package org.bellaria.db.transaction;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.log.LogManager;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.log.logrecord.TxnCkpLogRecord;
import org.bellaria.db.log.logrecord.TxnFuzzyCkpLogRecord;

/**A checkpoint: the log is forced and every tree's dirty pages are written, then a checkpoint
 * record is logged. While transactions are active the record is a fuzzy one that keeps the
 * smallest begin LSN among them, the point recovery has to go back to.
 */
class Checkpoint {
	private static final Logger logger = Logger.getLogger(Checkpoint.class);

	private TransactionManagerImpl txnMgr;

	/** 1 = normal, 2 = shutdown (see TxnCkpLogRecord). */
	private byte flag;

	Checkpoint(TransactionManagerImpl txnMgr, int flag) {
		this.txnMgr = txnMgr;
		this.flag = (byte) flag;
	}

	/**Take a checkpoint and save it as the last one.
	 * @param sync force the checkpoint record to disk before returning.
	 * @throws BellaRiaException
	 */
	void doCheckpoint(boolean sync) throws BellaRiaException {
		LogManager logMgr = txnMgr.getLogManager();
		// dump forces the log before it writes any page
		PageBufferManager.getInstance().dump(true);
		long now = System.currentTimeMillis();
		Lsn smallest = txnMgr.getSmallestLsnOfAllActiveTxn();
		TxnCkpLogRecord rec;
		if (smallest == null) {
			rec = new TxnCkpLogRecord(txnMgr.getLastCkp(), now, flag);
		} else {
			rec = new TxnFuzzyCkpLogRecord(txnMgr.getLastCkp(), now,
					TxnCkpLogRecord.FUZZY_CHECKPOINT, smallest);
		}
		Lsn lsn = rec.log();
		if (sync) {
			logMgr.flush();
		}
		txnMgr.setLastCkp(lsn);
		logMgr.setLastCheckpointLsn(lsn);
		txnMgr.setTimeCkp(now);
		logger.info("Checkpoint at " + lsn);
	}
}
