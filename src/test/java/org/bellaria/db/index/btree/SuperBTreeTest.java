/*
 * Tests SuperBTree, a tree whose entries sit under a path of keys, one key per layer. write()
 * first runs main in a child JVM that fills five files and exits. The tests then reopen those
 * files in this JVM with open(name, null), which builds a Watched tree and takes the layer key
 * types from the file. A null key in a path acts as a wildcard for its layer. Most tests use a
 * file of their own; the lookup and clone tests both read 5_two. 5_fill is created in this JVM.
 */
package org.bellaria.db.index.btree;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.bellaria.db.Db;
import org.bellaria.db.KernelContext;
import org.bellaria.db.api.Converter;
import org.bellaria.db.api.keys.StringKey;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.Key;
import org.bellaria.db.transaction.Transaction;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SuperBTree with two and three layers, written in a JVM of its own and read back from disk. The
 * buffer pool is kept at its smallest (16 pages), so a page left fixed soon shows.
 */
public class SuperBTreeTest {
	/**
	 * Set by write() before any test runs; the clone test makes its target directory under it.
	 */
	static File home;
	/**
	 * All false. Going by nullKeysWhereForbiddenAndTooManyLayers, a true entry forbids a null, so
	 * this forbids none. Four entries cover the three layers plus the trailing rule that
	 * nullKeysWhereForbiddenAndTooManyLayers checks for an all-null path.
	 */
	static final boolean[] NULLS_OK = new boolean[4];

	/** Strings as values; while a copy runs it notes whether the trees are locked. */
	public static class Text implements Converter {
		AbstractBTree from, to;
		List<Boolean> locks = new ArrayList<>();

		public byte[] encodeToByteArray(Object v) {
			if (from != null) {
				try {
					locks.add(SuperBTreeFork.locked(from, 2));
					locks.add(SuperBTreeFork.locked(to, 1));
				} catch (Exception e) {
					// The exception is wrapped because this encode declares no checked exception.
					throw new RuntimeException(e);
				}
			}
			return ((String) v).getBytes();
		}

		public Object decodeFromByteArray(Key key, byte[] b) {
			return new String(b);
		}
	}

	/** Tells its converter which trees its clone copies between. */
	static class Watched extends SuperBTree {
		/**
		 * Relies on the converter being a Text, which open() always sets. The probe gets the
		 * source before the copy is made, and the copy as soon as it exists, so the encodes during
		 * the clone can check both.
		 */
		protected AbstractBTree GenerateClonedBTree() throws BellaRiaException {
			Text probe = (Text) getConverter();
			probe.from = this;
			return probe.to = super.GenerateClonedBTree();
		}
	}

	/**
	 * A null entry stays null and acts as a wildcard for that layer.
	 */
	static Key[] path(String... s) {
		Key[] k = new Key[s.length];
		for (int i = 0; i < s.length; i++) {
			k[i] = s[i] == null ? null : new StringKey(s[i]);
		}
		return k;
	}

	/**
	 * Null key types give a Watched tree whose layers come from the file. Files named 5_many get
	 * key size 200 both when written and when reopened. The converter is set only after open.
	 */
	static SuperBTree open(String name, int[] keyTypes) throws Exception {
		SuperBTree t = keyTypes == null ? new Watched() : new SuperBTree(keyTypes);
		if (name.startsWith("5_many")) {
			t.setKeySize(200);
		}
		t.open(SuperBTreeFork.data(name), new KernelContext());
		t.setConverter(new Text());
		return t;
	}

	/** Writes t0..t9 x s00..s19 three times, x0..x3 x y0..y3 x z0..z3, and t00..t19 x s00..s39 (big nodes). */
	public static void main(String[] a) throws Exception {
		KernelContext kc = new KernelContext();
		SuperBTree two = open("5_two", new int[] { 1, 1 });
		SuperBTree del = open("5_del", new int[] { 1, 1 });
		SuperBTree txn = open("5_txn", new int[] { 1, 1 });
		SuperBTree three = open("5_three", new int[] { 1, 1, 1 });
		SuperBTree many = open("5_many", new int[] { 1, 1 });
		// Top keys are stored from t9 down to t0, so the key order checked later doesn't come from
		// the order of storing. Values read "t/s" with s unpadded, so t3 and s07 give "3/7".
		for (int t = 9; t >= 0; t--) {
			for (int s = 0; s < 20; s++) {
				two.store(path("t" + t, String.format("s%02d", s)), NULLS_OK, t + "/" + s, (short) 0, kc);
				del.store(path("t" + t, String.format("s%02d", s)), NULLS_OK, t + "/" + s, (short) 0, kc);
				txn.store(path("t" + t, String.format("s%02d", s)), NULLS_OK, t + "/" + s, (short) 0, kc);
			}
		}
		// i splits as x = i/16, y = i/4%4 and z = i%4: i = 39 gives x2, y1, z3 with value "2/1/3".
		for (int i = 0; i < 64; i++) {
			three.store(path("x" + i / 16, "y" + i / 4 % 4, "z" + i % 4), NULLS_OK, i / 16 + "/" + i / 4 % 4 + "/" + i % 4, (short) 0, kc);
		}
		// s/40 gives t00..t19 and s%40 gives s00..s39; the value is s itself.
		for (int s = 0; s < 800; s++) {
			many.store(path(String.format("t%02d", s / 40), String.format("s%02d", s % 40)), NULLS_OK, "" + s, (short) 0, kc);
		}
		// exit ends the JVM with status 0, which run() requires.
		SuperBTreeFork.exit(two, del, txn, three, many);
	}

	@BeforeClass
	public static void write() throws Exception {
		home = SuperBTreeFork.run(SuperBTreeTest.class, "bellaria.db.buffer.pages=16\n");
	}

	/**
	 * Each Key[] path turns into text such as "[t0, s00]".
	 */
	static List<String> paths(Enumeration e) {
		List<String> l = new ArrayList<>();
		while (e.hasMoreElements()) {
			l.add(Arrays.toString((Key[]) e.nextElement()));
		}
		return l;
	}

	static boolean[] b(boolean... b) {
		return b;
	}

	@Test
	public void twoLayersLookupRangeCountAndKeys() throws Exception {
		KernelContext kc = new KernelContext();
		SuperBTree t = open("5_two", null);
		assertEquals(2, t.getLayers());
		// Lookup returns a list of values, and null when nothing matches, not an empty list.
		assertEquals(Arrays.asList("3/7"), t.lookup(path("t3", "s07"), NULLS_OK, kc));
		assertNull(t.lookup(path("t3", "s20"), NULLS_OK, kc));
		// "t" is no stored top key, so even a wildcard second layer finds nothing.
		assertNull(t.lookup(path("t", null), NULLS_OK, kc));
		// A null top key matches every top key, and the values come in top-key order t0 to t9.
		assertEquals(Arrays.asList("0/7", "1/7", "2/7", "3/7", "4/7", "5/7", "6/7", "7/7", "8/7", "9/7"),
				t.lookup(path(null, "s07"), NULLS_OK, kc));
		assertEquals(20, t.lookup(path("t3", null), NULLS_OK, kc).size());
		assertEquals(200, t.lookup(path(null, null), NULLS_OK, kc).size());
		// t2 <= top < t4, s05 < second <= s07
		assertEquals(Arrays.asList("2/6", "2/7", "3/6", "3/7"),
				t.rangeLookup(path("t2", "s05"), path("t4", "s07"), NULLS_OK, b(true, false), b(false, true), kc));
		// an open bound on each layer, and a layer left free
		assertEquals(Arrays.asList("0/18", "0/19", "1/18", "1/19"),
				t.rangeLookup(path(null, "s18"), path("t1", null), NULLS_OK, b(true, true), b(true, true), kc));
		// A null second key with equal top bounds takes the whole of t9, 20 values.
		assertEquals(20, t.rangeLookup(path("t9", null), path("t9", null), NULLS_OK, b(true, true), b(true, true), kc).size());
		// A lower top bound above the upper one gives null.
		assertNull(t.rangeLookup(path("t5", "s09"), path("t4", "s10"), NULLS_OK, b(true, true), b(true, true), kc));
		assertEquals(200, t.countValues(kc));
		List<String> keys = paths(t.keys(kc));
		assertEquals(200, keys.size());
		// Keys come out in ascending order though the top keys were stored descending. Index 67 =
		// 3 × 20 + 7, which is t3, s07.
		assertEquals("[t0, s00]", keys.get(0));
		assertEquals("[t3, s07]", keys.get(67));
		assertEquals("[t9, s19]", keys.get(199));
		t.close();
	}

	@Test
	public void threeLayers() throws Exception {
		KernelContext kc = new KernelContext();
		SuperBTree t = open("5_three", null);
		assertArrayEquals(new int[] { 1, 1, 1 }, t.getKeyTypes());
		assertEquals(Arrays.asList("2/1/3"), t.lookup(path("x2", "y1", "z3"), NULLS_OK, kc));
		// A wildcard middle layer gives y0 to y3 under x1, each with z2.
		assertEquals(Arrays.asList("1/0/2", "1/1/2", "1/2/2", "1/3/2"), t.lookup(path("x1", null, "z2"), NULLS_OK, kc));
		// 4 x keys × 4 y keys under z3 = 16.
		assertEquals(16, t.lookup(path(null, null, "z3"), NULLS_OK, kc).size());
		// Bounds apply to each layer apart: x1 to x2 inclusive; y from y2 inclusive with no top,
		// so y2 and y3; and z1 inclusive to z2 exclusive, so only z1. That gives 2 × 2 × 1 = 4
		// values.
		assertEquals(Arrays.asList("1/2/1", "1/3/1", "2/2/1", "2/3/1"), t.rangeLookup(path("x1", "y2", "z1"),
				path("x2", null, "z2"), NULLS_OK, b(true, true, true), b(true, true, false), kc));
		assertEquals(64, t.countValues(kc));
		List<String> keys = paths(t.keys(kc));
		assertEquals(64, keys.size());
		assertEquals("[x0, y0, z0]", keys.get(0));
		// Index 39 = 2 × 16 + 1 × 4 + 3, which is x2, y1, z3.
		assertEquals("[x2, y1, z3]", keys.get(39));
		assertEquals("[x3, y3, z3]", keys.get(63));
		t.close();
	}

	@Test
	public void deletePathsAndSubtrees() throws Exception {
		KernelContext kc = new KernelContext();
		SuperBTree t = open("5_del", null);
		assertTrue(t.delete(path("t1", "s03"), NULLS_OK, kc));
		assertNull(t.lookup(path("t1", "s03"), NULLS_OK, kc));
		// Deleting an absent path, or one under an unknown top key, returns false.
		assertFalse(t.delete(path("t1", "s03"), NULLS_OK, kc));
		assertFalse(t.delete(path("u", "s03"), NULLS_OK, kc));
		assertEquals(199, t.countValues(kc));
		// a trailing null takes the whole subtree under t2
		assertTrue(t.delete(path("t2", null), NULLS_OK, kc));
		assertNull(t.lookup(path("t2", null), NULLS_OK, kc));
		// 199 less the 20 values under t2 = 179.
		assertEquals(179, t.countValues(kc));
		// a leading null fills in every top key
		assertTrue(t.delete(path(null, "s19"), NULLS_OK, kc));
		assertNull(t.lookup(path(null, "s19"), NULLS_OK, kc));
		// s19 remained under 9 top keys (t2 is gone), so 179 − 9 = 170.
		assertEquals(170, t.countValues(kc));
		// the last path under t5 takes t5 with it
		for (int s = 0; s < 19; s++) {
			assertTrue(t.delete(path("t5", String.format("s%02d", s)), NULLS_OK, kc));
		}
		// s00 to s18 are the last 19 paths under t5: 170 − 19 = 151.
		assertEquals(151, t.countValues(kc));
		List<String> keys = paths(t.keys(kc));
		assertEquals(151, keys.size());
		assertFalse(keys.toString().contains("t5") || keys.toString().contains("t2"));
		// Storing under t5 again brings that top key back.
		t.store(path("t5", "s00"), NULLS_OK, "again", (short) 0, kc);
		assertEquals(Arrays.asList("again"), t.lookup(path("t5", null), NULLS_OK, kc));
		// An all-null path deletes every value in the tree.
		assertTrue(t.delete(path(null, null), NULLS_OK, kc));
		assertEquals(0, t.countValues(kc));
		assertFalse(t.keys(kc).hasMoreElements());
		t.close();
	}

	@Test
	public void deleteFillsEveryNullLayerForEachUpperKey() throws Exception {
		KernelContext kc = new KernelContext();
		// Created here, not by the child, with three layers given explicitly.
		SuperBTree t = open("5_fill", new int[] { 1, 1, 1 });
		// i = 5 gives a1, b0, c1; the 8 paths cover every a, b, c combination.
		for (int i = 0; i < 8; i++) {
			t.store(path("a" + i / 4, "b" + i / 2 % 2, "c" + i % 2), NULLS_OK, "" + i, (short) 0, kc);
		}
		// under a1 both b0 and b1 are searched again, not only the b that a0 ended on
		assertTrue(t.delete(path(null, null, "c1"), NULLS_OK, kc));
		// Only the c0 paths are left, which are the even i: 0, 2, 4, 6.
		assertEquals(Arrays.asList("0", "2", "4", "6"), t.lookup(path(null, null, null), NULLS_OK, kc));
		t.close();
	}

	@Test
	public void abortGivesADeletedSubtreeBack() throws Exception {
		SuperBTree t = open("5_txn", null);
		Transaction txn = Db.getTxnManager().beginTxn(null, 0);
		KernelContext kc = new KernelContext();
		// The deletes run inside the transaction this context carries.
		kc.setTxn(txn);
		assertTrue(t.delete(path("t3", null), NULLS_OK, kc));
		assertTrue(t.delete(path("t4", "s01"), NULLS_OK, kc));
		// Inside the transaction: 200 − 20 − 1 = 179.
		assertEquals(179, t.countValues(kc));
		txn.abort();
		// A fresh context without the transaction reads what the abort left.
		kc = new KernelContext();
		assertEquals(20, t.lookup(path("t3", null), NULLS_OK, kc).size());
		assertEquals(Arrays.asList("4/1"), t.lookup(path("t4", "s01"), NULLS_OK, kc));
		assertEquals(200, paths(t.keys(kc)).size());
		t.close();
	}

	@Test
	public void cloneCopiesUnderTreeLocks() throws Exception {
		KernelContext kc = new KernelContext();
		SuperBTree t = open("5_two", null);
		Text probe = (Text) t.getConverter();
		File dir = new File(home, "clone");
		dir.mkdirs();
		// the copy runs on the converter of the source: it sees the source read- and the copy write-locked
		SuperBTree c = (SuperBTree) t.clone(dir.getPath(), kc);
		// 400 = 2 probes × 200 values, so encode ran once per value during the clone.
		assertEquals(400, probe.locks.size());
		assertFalse(probe.locks.contains(false));
		// After the clone, another locker gets mode 2 on both trees at once, so no tree lock is
		// left held.
		assertFalse(SuperBTreeFork.locked(t, 2));
		assertFalse(SuperBTreeFork.locked(c, 2));
		assertNull(kc.getLock(t.getBTreeName()));
		assertNull(kc.getLock(c.getBTreeName()));
		// Later encodes through this converter record no probes.
		probe.from = null;
		assertEquals(200, c.countValues(kc));
		assertEquals(Arrays.asList("3/7"), c.lookup(path("t3", "s07"), NULLS_OK, kc));
		// The copy enumerates exactly the same paths in the same order.
		assertEquals(paths(t.keys(kc)), paths(c.keys(kc)));
		c.close();
		t.close();
	}

	@Test
	public void nullKeysWhereForbiddenAndTooManyLayers() throws Exception {
		KernelContext kc = new KernelContext();
		SuperBTree t = open("5_two", null);
		// a null key where its layer forbids one, and an all-null path where the last rule forbids it
		Key[][] bad = { path("t1", null), path(null, null) };
		boolean[][] rules = { b(false, true, false), b(false, false, true) };
		// Lookup and delete each refuse both paths with 100015.
		for (int i = 0; i < 2; i++) {
			try {
				t.lookup(bad[i], rules[i], kc);
				fail();
			} catch (BellaRiaException e) {
				assertEquals(100015, e.getErrorCode());
			}
			try {
				t.delete(bad[i], rules[i], kc);
				fail();
			} catch (BellaRiaException e) {
				assertEquals(100015, e.getErrorCode());
			}
		}
		try {
			// The second entry, true, forbids the null key in layer two.
			t.store(path("t1", null), b(true, true, false), "x", (short) 0, kc);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(100015, e.getErrorCode());
		}
		// The refused calls removed nothing.
		assertEquals(200, t.countValues(kc));
		t.close();
		try {
			// The constructor refuses 15 layers with 110101.
			new SuperBTree(new int[15]);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(110101, e.getErrorCode());
		}
	}

	@Test
	public void keysAlongManyLeavesGiveTheirPagesBack() throws Exception {
		KernelContext kc = new KernelContext();
		SuperBTree t = open("5_many", null);
		// Two full passes over 800 paths with a 16-page pool. Pages held over from the first pass
		// would leave too few frames for the second.
		for (int round = 0; round < 2; round++) {
			List<String> keys = paths(t.keys(kc));
			assertEquals(800, keys.size());
			// s = 799 gives 799 / 40 = 19 and 799 % 40 = 39.
			assertEquals("[t19, s39]", keys.get(799));
		}
		t.close();
	}
}
