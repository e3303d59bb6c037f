package org.bellaria.db.transaction;

import org.apache.log4j.Logger;
import org.bellaria.db.helper.AbstractDaemonThread;
import org.bellaria.db.log.LogManagerImpl;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.log.logrecord.TxnCkpLogRecord;

/**The background checkpoint: once a second it takes a checkpoint when more than kbytes KB of
 * log were written, or more than mins minutes went by, since the last checkpoint (or since the
 * thread started). A limit of 0 is not used; with both 0 the thread ends.
 */
public class CheckpointThread extends AbstractDaemonThread {
	private static final Logger logger = Logger.getLogger(CheckpointThread.class);

	private TransactionManagerImpl txnMgr;

	private volatile int kbytes;

	private volatile int mins;

	/** Checkpoint flag, 0 = normal. */
	private volatile int flags;

	/** Where the log and the clock stood when the thread started. */
	private Lsn startLsn;

	private long startTime;

	public CheckpointThread(TransactionManagerImpl txnMgr, int kbytes, int mins, int flags) {
		super("Checkpoint thread");
		this.txnMgr = txnMgr;
		this.kbytes = kbytes;
		this.mins = mins;
		this.flags = flags;
		this.startLsn = new Lsn(txnMgr.getLogManager().getCurLsn());
		this.startTime = System.currentTimeMillis();
	}

	public void setKbytes(int kbytes) {
		this.kbytes = kbytes;
	}

	public void setMins(int mins) {
		this.mins = mins;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	protected boolean checkPreconditions() {
		return kbytes > 0 || mins > 0;
	}

	protected void runningBody() {
		try {
			sleep(1000);
		} catch (InterruptedException e) {
			return;
		}
		if (isFinished()) {
			return;
		}
		try {
			Lsn last = txnMgr.getLastCkp();
			if (last.compare(startLsn) < 0) {
				last = startLsn;
			}
			Lsn cur = txnMgr.getLogManager().getCurLsn();
			long bytes = (long) (cur.getFileId() - last.getFileId())
					* LogManagerImpl.LOG_FILE_MAX_SIZE + cur.getOffset() - last.getOffset();
			long millis = System.currentTimeMillis() - Math.max(txnMgr.getTimeCkp(), startTime);
			if ((kbytes > 0 && bytes > kbytes * 1024L)
					|| (mins > 0 && millis > mins * 60000L)) {
				new Checkpoint(txnMgr, flags == 0 ? TxnCkpLogRecord.NORMAL_CHECKPOINT : flags).doCheckpoint(false);
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}
}
