/*
 * Runs checkpoints in a home set to checkpoint.kbytes=1 and checkpoint.mins=0, checking what each
 * checkpoint leaves in the state file, the log manager and the log. stateCheckpoint reads the LSN
 * straight from the state file. storeInTxn stores one key in an open transaction, so a checkpoint
 * finds it active or the log grows. A manual checkpoint with no open transaction writes a plain
 * record that links to the previous one; with one open it writes a fuzzy record that holds that
 * transaction's begin LSN. The background thread, once started, has to checkpoint by itself after
 * a commit.
 */
package org.bellaria.db.transaction;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.bellaria.db.Db;
import org.bellaria.db.KernelContext;
import org.bellaria.db.TestHome;
import org.bellaria.db.api.keys.StringKey;
import org.bellaria.db.helper.Config;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.log.logrecord.TxnCkpLogRecord;
import org.bellaria.db.log.logrecord.TxnFuzzyCkpLogRecord;
import org.bellaria.db.index.btree.BTree;
import org.junit.Test;

/** Checkpoints, by hand and from the background thread, with small settings in a fresh home. */
public class CheckpointTest {
	static File home = TestHome.make("checkpoint.kbytes=1\ncheckpoint.mins=0\n");

	static Lsn stateCheckpoint() throws Exception {
		File state = new File(Config.getCurrentDBDirectory(), "datalog/bellaria.state");
		byte[] b = new byte[6];
		try (RandomAccessFile f = new RandomAccessFile(state, "r")) {
			// Reads 6 bytes at offset 12 and parses them with Lsn.read; the tests compare the
			// result with getLastCkp.
			f.seek(12);
			f.readFully(b);
		}
		Lsn lsn = new Lsn();
		lsn.read(b, 0);
		return lsn;
	}

	static Transaction storeInTxn(BTree tree, String key, int size) throws Exception {
		// Returns the transaction uncommitted; callers commit it themselves.
		Transaction txn = Db.getTxnManager().beginTxn(null, 0);
		KernelContext kc = new KernelContext();
		kc.setTxn(txn);
		tree.store(new StringKey(key), new byte[size], (short) 1, kc);
		return txn;
	}

	@Test
	public void checkpointWritesRecordAndState() throws Exception {
		TransactionManager mgr = Db.getTxnManager();
		Lsn before = mgr.getLastCkp();
		mgr.doCheckpoint();
		Lsn ckp = mgr.getLastCkp();
		assertTrue(ckp.compare(before) > 0);
		assertEquals(ckp, stateCheckpoint());
		assertEquals(ckp, Db.getLogManager().getLatestCheckpoint());
		LogRecord rec = Db.getLogManager().get(ckp, null);
		assertEquals(LogRecord.LOG_TXN_CHECKPOINT, rec.getType());
		// The new checkpoint record links back to the checkpoint taken before it.
		assertEquals(before, ((TxnCkpLogRecord) rec).getLastCkpLsn());
		// A checkpoint called by hand does not start the background thread.
		assertFalse(mgr.isCheckpointAlive());
	}

	@Test
	public void checkpointWithActiveTxnIsFuzzy() throws Exception {
		TransactionManager mgr = Db.getTxnManager();
		BTree tree = new BTree();
		tree.open(new File(home, "0_fuzzy.db").getPath(), new KernelContext());
		Transaction txn = storeInTxn(tree, "k", 10);
		mgr.doCheckpoint();
		LogRecord rec = Db.getLogManager().get(mgr.getLastCkp(), null);
		assertEquals(LogRecord.LOG_TXN_FUZZY_CHECKPOINT, rec.getType());
		// The fuzzy record keeps the open transaction's begin LSN as its smallest LSN.
		assertEquals(txn.getBeginLsn(), ((TxnFuzzyCkpLogRecord) rec).getSmallestLsn());
		txn.commit(0);
		tree.close();
	}

	@Test
	public void threadCheckpointsOnItsOwn() throws Exception {
		TransactionManager mgr = Db.getTxnManager();
		mgr.startupCkp();
		BTree tree = new BTree();
		tree.open(new File(home, "0_thread.db").getPath(), new KernelContext());
		// One 10-second deadline bounds both waits, so a thread that never checkpoints fails the
		// assertion below instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!mgr.isCheckpointAlive() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Lsn before = mgr.getLastCkp();
		// Commits a 2000-byte value; the last checkpoint must then move on without another call.
		storeInTxn(tree, "big", 2000).commit(0);
		while (mgr.getLastCkp().equals(before) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(mgr.getLastCkp().compare(before) > 0);
		assertEquals(mgr.getLastCkp(), stateCheckpoint());
		// After closeCheckpoint the thread must no longer be alive.
		mgr.closeCheckpoint();
		assertFalse(mgr.isCheckpointAlive());
		tree.close();
	}
}
