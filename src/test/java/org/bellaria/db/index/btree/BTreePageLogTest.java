/*
 * Builds a tree outside any transaction, then runs one transaction that adds, enlarges and deletes
 * keys enough to split, merge and free pages and to use overflow pages. It walks that
 * transaction's log chain back from its last LSN. Undoing the records newest first must restore
 * the pages and contents of the snapshot taken before. Redoing them oldest first must then give
 * the snapshot taken after, with freed pages left out of the page comparison.
 */
package org.bellaria.db.index.btree;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.bellaria.db.Db;
import org.bellaria.db.KernelContext;
import org.bellaria.db.TestHome;
import org.bellaria.db.api.keys.StringKey;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.bufmgr.PageNumber;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.log.logrecord.BTreeLogRecord;
import org.bellaria.db.transaction.Transaction;
import org.junit.Test;

/**
 * The page changes of a transaction that splits, merges, frees and uses overflow pages: its undo
 * gives back the pages as they were, the redo of its records the pages as it left them.
 */
public class BTreePageLogTest {
	/**
	 * A static field, so the home exists and bellaria.home is set before the test touches any
	 * kernel class.
	 */
	static File home = TestHome.make("");

	static byte[][] pages(BTree tree) throws Exception {
		// One slot per page in the file; page 0 is left null and skipped, and each other page is
		// cloned before it is released.
		byte[][] pages = new byte[tree.getBTreeSpec().getPageNumber().getPageInFile()][];
		for (int i = 1; i < pages.length; i++) {
			PageNumber pn = new PageNumber(tree.getBtreeId(), 0, i);
			byte[] p = tree.getBuffer().getPage(tree.getBtreeId(), pn);
			pages[i] = p.clone();
			tree.getBuffer().releasePage(tree.getBtreeId(), pn, false);
		}
		return pages;
	}

	/** Compares the header, the slot array and the node contents of the pages. */
	static void assertSamePages(byte[][] expected, byte[][] actual, Set<Integer> skip) {
		for (int i = 1; i < expected.length; i++) {
			if (skip.contains(i)) {
				continue;
			}
			// Bytes 24 and 26 hold lb and ub. Only bytes below lb and from ub to the end of the
			// page are compared, so the span between them may differ.
			int lb = ByteTool.bytesToShort(expected[i], 24, true);
			int ub = ByteTool.bytesToShort(expected[i], 26, true);
			assertArrayEquals("page " + i, Arrays.copyOfRange(expected[i], 0, lb), Arrays.copyOfRange(actual[i], 0, lb));
			assertArrayEquals("page " + i, Arrays.copyOfRange(expected[i], ub, BTreeSpec.PAGE_SIZE),
					Arrays.copyOfRange(actual[i], ub, BTreeSpec.PAGE_SIZE));
		}
	}

	static String key(int i) {
		// Every tenth key gets 300 extra 'x' characters, making it 306 characters long against the
		// key size of 100 set below.
		return String.format("k%05d", i) + (i % 10 == 0 ? BTreeTest.repeat('x', 300) : "");
	}

	@Test
	public void undoAndRedoRebuildThePages() throws Exception {
		BTree tree = new BTree();
		tree.setKeySize(100);
		tree.open(new File(home, "data/1_log.db").getPath(), new KernelContext());
		KernelContext kc = new KernelContext();
		for (int i = 0; i < 300; i += 2) {
			tree.store(new StringKey(key(i)), (BTreeTest.repeat('v', 200) + i).getBytes(), (short) 1, kc);
		}
		String dumpBefore = BTreeDump.dump(tree, kc);
		byte[][] before = pages(tree);

		Transaction t = Db.getTxnManager().beginTxn(null, 0);
		kc.setTxn(t);
		for (int i = 1; i < 300; i += 2) {
			tree.store(new StringKey(key(i)), (BTreeTest.repeat('w', 200) + i).getBytes(), (short) 1, kc);
		}
		// key(0) gets a 9000-byte value, part of the workload that brings in overflow pages.
		tree.store(new StringKey(key(0)), new byte[9000], (short) 0, kc);
		// Deleting keys 0 to 249 of the 300 empties most leaves, which produces the merges and
		// freed pages.
		for (int i = 0; i < 250; i++) {
			tree.delete(new StringKey(key(i)), kc);
		}
		String dumpAfter = BTreeDump.dump(tree, kc);
		byte[][] after = pages(tree);

		ArrayList<LogRecord> records = new ArrayList<>();
		Set<Integer> freed = new HashSet<>();
		// prevLsn links are followed until the file id is -1. Each record is inserted at the
		// front, so the list ends up oldest first. Freed page numbers are gathered on the way.
		for (Lsn lsn = new Lsn(t.getLastLsn()); lsn.getFileId() != -1; lsn = records.get(0).getPrevLsn()) {
			LogRecord r = Db.getLogManager().get(lsn, null);
			records.add(0, r);
			if (r.getType() == LogRecord.LOG_BTREE_FREE_PAGE || r.getType() == LogRecord.LOG_FREE_PAGE_WITH_DATA
					|| r.getType() == LogRecord.LOG_BTREE_FREE_OVERFLOWPAGE) {
				freed.add(((BTreeLogRecord) r).getPageNum());
			}
		}
		Set<Byte> types = new HashSet<>();
		for (LogRecord r : records) {
			types.add(r.getType());
		}
		// Each of these record types must occur, so that the workload covers every kind of page
		// change that the undo and redo below replay.
		for (byte type : new byte[] { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 16, 18 }) {
			assertTrue("record type " + type, types.contains(type));
		}

		// undone record by record (as an abort does)
		for (int i = records.size() - 1; i >= 0; i--) {
			LogRecord r = records.get(i);
			// Only a LOG_BTREE_SPEC record may answer false on undo; every other record must
			// succeed.
			assertTrue(r.recover(LogRecord.UNDO) || r.getType() == LogRecord.LOG_BTREE_SPEC);
		}
		kc = new KernelContext();
		assertSamePages(before, pages(tree), new HashSet<Integer>());
		assertEquals(dumpBefore, BTreeDump.dump(tree, kc));

		for (LogRecord r : records) {
			assertTrue(r.recover(LogRecord.REDO));
		}
		// Pages the transaction freed are left out, since only the live pages must match the
		// snapshot taken after.
		assertSamePages(after, pages(tree), freed);
		assertEquals(dumpAfter, BTreeDump.dump(tree, kc));
		tree.close();
	}
}
