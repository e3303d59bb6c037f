/*
 * Drives transactions through Db.getTxnManager on a fresh home, with BTree files opened in it and
 * a KernelContext carrying the transaction into each store. The tests check that abort undoes many
 * stores with their page splits, and that a child's work is kept or undone with its parent. Ended
 * transactions must be reset and their locks freed, and an in-memory index must see flushes on
 * commit and undos on abort. Misuse must give the expected error codes, and a file queued for
 * deletion must go only at commit. lookup passes no transaction and so reads what the tree holds.
 */
package org.bellaria.db.transaction;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bellaria.db.Db;
import org.bellaria.db.KernelContext;
import org.bellaria.db.TestHome;
import org.bellaria.db.api.keys.StringKey;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.InMemIndex;
import org.bellaria.db.index.Key;
import org.bellaria.db.index.btree.BTree;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.log.MemLogManager;
import org.junit.Test;

/** Commit, abort and child transactions through the public calls, in a fresh home. */
public class TransactionTest {
	static File home = TestHome.make("");

	static TransactionManager mgr() {
		return Db.getTxnManager();
	}

	static BTree open(String name) throws BellaRiaException {
		BTree tree = new BTree();
		tree.open(new File(home, name).getPath(), new KernelContext());
		return tree;
	}

	static KernelContext context(Transaction txn) {
		KernelContext kc = new KernelContext();
		kc.setTxn(txn);
		return kc;
	}

	static void store(BTree tree, Transaction txn, String key, String value) throws BellaRiaException {
		tree.store(new StringKey(key), value.getBytes(), (short) 1, context(txn));
	}

	static String lookup(BTree tree, String key) throws BellaRiaException {
		// An empty context carries no transaction; a missing key gives null.
		byte[] v = (byte[]) tree.lookup(new StringKey(key), new KernelContext());
		return v == null ? null : new String(v);
	}

	@Test
	public void abortUndoesPageSplits() throws Exception {
		BTree tree = open("0_split.db");
		Transaction t1 = mgr().beginTxn(null, 0);
		int id = t1.getTxnId();
		for (int i = 0; i < 20; i++) {
			store(tree, t1, "a" + i, "before" + i);
		}
		t1.commit(0);
		// the ended txn is reset and back on the pool
		assertEquals(0, t1.getTxnId());
		// Ending resets the begin LSN's file id to -1, and the id to 0.
		assertEquals(-1, t1.getBeginLsn().getFileId());
		assertNull(mgr().getActiveTxn(id));
		Transaction t2 = mgr().beginTxn(null, 0);
		String pad = new String(new char[200]).replace('\0', 'x');
		// 400 values of more than 200 bytes each; the test relies on them splitting pages before
		// the abort.
		for (int i = 0; i < 400; i++) {
			store(tree, t2, "b" + i, pad + i);
		}
		assertEquals(pad + 399, lookup(tree, "b399"));
		t2.abort();
		for (int i = 0; i < 400; i++) {
			assertNull(lookup(tree, "b" + i));
		}
		// The 20 keys committed before the abort still hold their values.
		for (int i = 0; i < 20; i++) {
			assertEquals("before" + i, lookup(tree, "a" + i));
		}
		// the tree works on after the abort
		Transaction t3 = mgr().beginTxn(null, 0);
		store(tree, t3, "c", "after");
		t3.commit(0);
		assertEquals("after", lookup(tree, "c"));
		tree.close();
	}

	@Test
	public void childCommittedIntoAbortedParentLeavesNothing() throws Exception {
		BTree tree = open("0_child.db");
		// the child works in a file of its own, so only its own undo can take its key out
		BTree other = open("0_child_other.db");
		Transaction parent = mgr().beginTxn(null, 0);
		store(tree, parent, "p1", "parent");
		Transaction child = mgr().beginTxn(parent, 0);
		store(other, child, "c1", "child");
		child.commit(0);
		// A child's commit into its parent resets it at once.
		assertEquals(0, child.getTxnId());
		store(tree, parent, "p2", "parent");
		// an active child is aborted with its parent
		Transaction open = mgr().beginTxn(parent, 0);
		store(other, open, "c2", "child");
		// The counters are taken before the abort; the abort must add two aborts, the parent and
		// its open child, and no commits.
		int committed = mgr().getCommittedTxns(), aborted = mgr().getAbortedTxns();
		parent.abort();
		assertEquals(committed, mgr().getCommittedTxns());
		assertEquals(aborted + 2, mgr().getAbortedTxns());
		assertNull(lookup(tree, "p1"));
		assertNull(lookup(tree, "p2"));
		// The child committed, but its key goes with the aborted parent.
		assertNull(lookup(other, "c1"));
		assertNull(lookup(other, "c2"));
		tree.close();
		other.close();
	}

	@Test
	public void childCommitsWithItsParent() throws Exception {
		BTree tree = open("0_child2.db");
		Transaction parent = mgr().beginTxn(null, 0);
		Transaction child = mgr().beginTxn(parent, 0);
		store(tree, child, "c", "child");
		parent.commit(0);
		// The parent's commit ends the child that never committed by itself.
		assertEquals(0, child.getTxnId());
		assertEquals("child", lookup(tree, "c"));
		tree.close();
	}

	/** A parent with no record of its own begins at its committed child's first record, which a fuzzy checkpoint must keep. */
	@Test
	public void parentBeginsAtItsCommittedChildsFirstRecord() throws Exception {
		BTree tree = open("0_child3.db");
		Transaction parent = mgr().beginTxn(null, 0);
		Transaction child = mgr().beginTxn(parent, 0);
		store(tree, child, "c", "child");
		// Copied before commit, because ending the child resets its own begin LSN.
		Lsn first = new Lsn(child.getBeginLsn());
		child.commit(0);
		assertEquals(0, parent.getBeginLsn().compare(first));
		parent.abort();
		tree.close();
	}

	/**
	 * A lock left held would block the last acquire; the timeout turns that into a failure instead
	 * of a hang.
	 */
	@Test(timeout = 10000)
	public void childSharesItsParentsLocksAndEndingFreesThem() throws Exception {
		BTree tree = open("0_locks.db");
		Transaction parent = mgr().beginTxn(null, 0);
		tree.acquire(context(parent), 2);
		Transaction child = mgr().beginTxn(parent, 0);
		tree.acquire(context(child), 2);
		// Built before the commits, which reset both ids to 0.
		String ids = "<id>" + parent.getTxnId() + "</id>|<id>" + child.getTxnId() + "</id>";
		child.commit(0);
		parent.commit(0);
		// nor does the lock table keep the ended lockers
		assertFalse(Db.getLockManager().lock_debug().matches("(?s).*(" + ids + ").*"));
		// a later txn gets the write lock without waiting
		Transaction next = mgr().beginTxn(null, 0);
		tree.acquire(context(next), 2);
		next.abort();
		tree.close();
	}

	/** An in-memory index that records the calls the memory log makes. */
	static class Recorder implements InMemIndex {
		List<String> calls = new ArrayList<String>();

		public void memFlush(short mode, KernelContext kc, Key key, Object newValue) {
			calls.add("flush " + key + "=" + newValue);
		}

		public void memUndo(short mode, KernelContext kc, Key key, Object oldValue) {
			calls.add("undo " + key + "=" + oldValue);
		}
	}

	@Test
	public void inMemIndexSeesFlushOnCommitAndUndoOnAbort() throws Exception {
		MemLogManager memLog = Db.getMemLogManager();
		Recorder idx = new Recorder();
		Transaction t1 = mgr().beginTxn(null, 0);
		// Entries pass the new value and then the old one; flushes report the new values and undos
		// the old.
		memLog.addMemoryLog(t1.getTxnId(), idx, (short) 0, context(t1), new StringKey("k"), "1", null);
		memLog.addMemoryLog(t1.getTxnId(), idx, (short) 0, context(t1), new StringKey("k"), "2", "1");
		// Nothing reaches the index before its transaction ends.
		assertTrue(idx.calls.isEmpty());
		t1.commit(0);
		// Commit flushes the entries in the order they were added.
		assertEquals("[flush k=1, flush k=2]", idx.calls.toString());
		idx.calls.clear();
		Transaction t2 = mgr().beginTxn(null, 0);
		Transaction child = mgr().beginTxn(t2, 0);
		memLog.addMemoryLog(t2.getTxnId(), idx, (short) 0, context(t2), new StringKey("k"), "3", "2");
		memLog.addMemoryLog(child.getTxnId(), idx, (short) 0, context(child), new StringKey("j"), "4", "0");
		child.commit(0);
		// A child's commit into its parent calls nothing.
		assertTrue(idx.calls.isEmpty());
		t2.abort();
		// The parent's abort undoes newest first, the child's entry before its own, each with its
		// old value.
		assertEquals("[undo j=0, undo k=2]", idx.calls.toString());
	}

	@Test
	public void errorPaths() throws Exception {
		Transaction t = mgr().beginTxn(null, 0);
		// Kept past the commit to show that the ended transaction can no longer log through it.
		KernelContext kc = context(t);
		t.commit(0);
		assertCode(160203, () -> t.commit(0));
		assertCode(160204, () -> t.abort());
		// the ended txn can't log any more
		assertCode(100017, () -> kc.getNeedLog());
		assertCode(160100, () -> mgr().beginTxn(null, 1));
		assertCode(160101, () -> mgr().beginTxn(null, 128 | 2048));
		// This flag mix is accepted and gives an active transaction.
		Transaction t2 = mgr().beginTxn(null, 128 | 1024);
		assertNotNull(mgr().getActiveTxn(t2.getTxnId()));
		t2.abort();
	}

	interface Call {
		/**
		 * Unlike Runnable, this may throw checked exceptions.
		 */
		void run() throws Exception;
	}

	static void assertCode(int code, Call call) throws Exception {
		// The fail inside the try throws an AssertionError, which the catch does not take, so a
		// call that succeeds fails the test.
		try {
			call.run();
			fail("expected " + code);
		} catch (BellaRiaException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void droppedFileGoesAtCommitOnly() throws Exception {
		File file = new File(home, "0_drop.db");
		BTree tree = open(file.getName());
		Transaction t1 = mgr().beginTxn(null, 0);
		store(tree, t1, "k", "v");
		t1.commit(0);
		// The tree is closed before other transactions queue its file for deletion.
		tree.close();
		Transaction t2 = mgr().beginTxn(null, 0);
		((TransactionImpl) t2).addDeleteFile(file.getPath());
		t2.abort();
		// Aborting drops the queued deletion, so the file stays.
		assertTrue(file.exists());
		Transaction t3 = mgr().beginTxn(null, 0);
		((TransactionImpl) t3).addDeleteFile(file.getPath());
		// Taken before commit, so that the record written at this LSN must be the delete-files
		// record.
		Lsn at = Db.getLogManager().getCurLsn();
		t3.commit(0);
		assertFalse(file.exists());
		assertEquals(LogRecord.LOG_DELETE_FILES, Db.getLogManager().get(at, null).getType());
	}
}
