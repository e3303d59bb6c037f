/*
 * Checks HyperBTree against trees that main writes and the tests read back. write hands this class
 * to SuperBTreeFork.run and keeps the returned directory. Each test reopens a tree by name through
 * open, which installs the Watched subclass and a fresh Ids converter. Values are NodeIds, printed
 * as doc.n, and a lookup yields them in the order they were stored. Tests that remove values each
 * use a tree of their own, while 7_h is shared by the readers and the clone test.
 */
package org.bellaria.db.index.btree.hbt;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.bellaria.db.KernelContext;
import org.bellaria.db.api.Converter;
import org.bellaria.db.api.DuplicatedKeyIterator;
import org.bellaria.db.api.keys.NodeId;
import org.bellaria.db.api.keys.StringKey;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.exception.EncodingException;
import org.bellaria.db.index.Key;
import org.bellaria.db.index.btree.AbstractBTree;
import org.bellaria.db.index.btree.SuperBTreeFork;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HyperBTree, written in a JVM of its own and read back from disk, through the iterator the
 * setting bellaria.hbt.cachediterator picks (the cached one here).
 */
public class HyperBTreeTest {
	static File home;

	/** NodeIds as values, doc 666 unreadable; while a copy runs it notes whether the trees are locked. */
	public static class Ids implements Converter {
		/**
		 * Watched sets these when a clone starts; while from is non-null, each encode records one
		 * lock check on each tree.
		 */
		AbstractBTree from, to;
		/**
		 * Each encode adds two entries, source first. Cloning 7_h encodes 40 keys times 6 values,
		 * 240 in all, which gives the 480 the clone test expects.
		 */
		List<Boolean> locks = new ArrayList<>();
		/**
		 * When set, every encode throws before doing anything else, so a clone fails at its first
		 * value.
		 */
		boolean failing;

		public byte[] encodeToByteArray(Object v) throws EncodingException {
			if (failing) {
				throw new EncodingException("no room for " + v);
			}
			if (from != null) {
				try {
					locks.add(SuperBTreeFork.locked(from, 2));
					locks.add(SuperBTreeFork.locked(to, 1));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return ((NodeId) v).toBytes();
		}

		public Object decodeFromByteArray(Key key, byte[] b) throws EncodingException {
			NodeId n = new NodeId(b);
			// Doc 666 is the marker main writes into 7_bad; failing here shows how an iterator
			// stops at a value it cannot decode.
			if (n.getDocId() == 666) {
				throw new EncodingException("unreadable " + n);
			}
			return n;
		}
	}

	/** Tells its converter which trees its clone copies between. */
	static class Watched extends HyperBTree {
		protected AbstractBTree GenerateClonedBTree() throws BellaRiaException {
			// Casts the converter to Ids, so this relies on open having installed one; the tree
			// that super returns becomes the copy target.
			Ids probe = (Ids) getConverter();
			probe.from = this;
			return probe.to = super.GenerateClonedBTree();
		}
	}

	static HyperBTree open(String name) throws Exception {
		HyperBTree t = new Watched();
		if (name.equals("7_wide")) {
			t.setKeySize(200);
		}
		t.open(SuperBTreeFork.data(name), new KernelContext());
		// Installed after open, so each opened tree gets its own Ids, with an empty locks list and
		// failing off.
		t.setConverter(new Ids());
		return t;
	}

	static StringKey k(int i) {
		// Zero-padding keeps string order equal to number order for 0..99: k(7) is "k07" and sorts
		// before k(10), which is "k10".
		return new StringKey(String.format("k%02d", i));
	}

	/**
	 * Writes k00..k39 with the values 0.i .. 4.i and 9.9 each, added round by round, three times;
	 * 1000 values under one key; k000..k099 in big nodes; and a chain with an unreadable value.
	 */
	public static void main(String[] a) throws Exception {
		KernelContext kc = new KernelContext();
		HyperBTree h = open("7_h"), one = open("7_one"), doc = open("7_doc"), big = open("7_big"), bad = open("7_bad"), wide = open("7_wide");
		// Round d adds d.i under every key i, and round 5 adds 9.9. Each key therefore holds 0.i,
		// 1.i, 2.i, 3.i, 4.i, 9.9 in that order, and doc 9 sits once under each of the 40 keys.
		for (int d = 0; d < 6; d++) {
			for (int i = 0; i < 40; i++) {
				NodeId v = d < 5 ? new NodeId(d, i) : new NodeId(9, 9);
				h.store(k(i), v, (short) 0, kc);
				one.store(k(i), v, (short) 0, kc);
				doc.store(k(i), v, (short) 0, kc);
			}
		}
		for (int n = 0; n < 1000; n++) {
			// Value n is NodeId(n % 7, n). Doc 3 covers n = 3, 10, ..., 997, which is 143 values.
			big.store(new StringKey("big"), new NodeId(n % 7, n), (short) 0, kc);
		}
		for (NodeId v : new NodeId[] { new NodeId(1, 1), new NodeId(666, 1), new NodeId(1, 2) }) {
			bad.store(new StringKey("bad"), v, (short) 0, kc);
		}
		// Keys are stored from k099 down to k000, so ascending enumeration cannot come from
		// insertion order.
		for (int i = 99; i >= 0; i--) {
			wide.store(new StringKey(String.format("k%03d", i)), new NodeId(i, i), (short) 0, kc);
		}
		SuperBTreeFork.exit(h, one, doc, big, bad, wide);
	}

	@BeforeClass
	public static void write() throws Exception {
		home = SuperBTreeFork.run(HyperBTreeTest.class, "");
	}

	/**
	 * Drains the iterator, closes it and returns the list's string; the caller must pass a
	 * DuplicatedKeyIterator.
	 */
	static String values(Iterator it) {
		List l = new ArrayList();
		while (it.hasNext()) {
			l.add(it.next());
		}
		((DuplicatedKeyIterator) it).close();
		return l.toString();
	}

	/**
	 * Lists NodeId(n % 7, n) for each n in [from, to), leaving out doc skipDoc; -1 leaves out
	 * nothing. For example, expected(0, 5, 3) is [0.0, 1.1, 2.2, 4.4].
	 */
	static String expected(int from, int to, int skipDoc) {
		List<NodeId> l = new ArrayList<>();
		for (int n = from; n < to; n++) {
			if (n % 7 != skipDoc) {
				l.add(new NodeId(n % 7, n));
			}
		}
		return l.toString();
	}

	@Test
	public void manyValuesUnderOneKeyAndOneValueUnderManyKeys() throws Exception {
		KernelContext kc = new KernelContext();
		HyperBTree h = open("7_h");
		DuplicatedKeyIterator it = h.lookup(k(7), kc);
		// Without the property the cached iterator is expected; only the exact string "false"
		// selects the basic one.
		boolean cached = !"false".equals(System.getProperty("bellaria.hbt.cachediterator"));
		assertEquals(cached ? HyperBTreeCachedIterator.class : HyperBTreeBasicIterator.class, it.getClass());
		assertEquals("[0.7, 1.7, 2.7, 3.7, 4.7, 9.9]", values(it));
		try {
			it.next();
			fail();
		} catch (NoSuchElementException e) {
		}
		assertEquals("[]", values(h.lookup(new StringKey("k40"), kc)));
		Enumeration keys = h.keys(kc);
		for (int i = 0; i < 40; i++) {
			assertTrue(keys.hasMoreElements());
			Key key = (Key) keys.nextElement();
			assertEquals(k(i), key);
			assertEquals(String.format("[0.%d, 1.%d, 2.%d, 3.%d, 4.%d, 9.9]", i, i, i, i, i), values(h.lookup(key, kc)));
		}
		assertFalse(keys.hasMoreElements());
		h.close();
	}

	@Test
	public void longChainReadAndDeletedByDocument() throws Exception {
		KernelContext kc = new KernelContext();
		HyperBTree h = open("7_big");
		StringKey big = new StringKey("big");
		assertEquals(expected(0, 1000, -1), values(h.lookup(big, kc)));
		// Delete by document returns how many values it removed: 143 with doc 3, then 0 because
		// none are left.
		assertEquals(143, h.delete(big, 3, kc));
		assertEquals(0, h.delete(big, 3, kc));
		assertEquals(expected(0, 1000, 3), values(h.lookup(big, kc)));
		// every value but the last two, through the iterator
		DuplicatedKeyIterator it = h.lookup(big, kc);
		// After the first delete, 1000 - 143 = 857 values remain, and removing 855 leaves n = 998
		// and 999. Their docs are 998 % 7 = 4 and 999 % 7 = 5; 997 had doc 3 and is already gone.
		for (int i = 0; i < 855; i++) {
			assertTrue(it.hasNext());
			it.next();
			it.remove();
		}
		it.close();
		assertEquals("[4.998, 5.999]", values(h.lookup(big, kc)));
		h.store(big, new NodeId(3, 1000), (short) 0, kc);
		assertEquals("[4.998, 5.999, 3.1000]", values(h.lookup(big, kc)));
		h.close();
	}

	@Test
	public void deleteOneValue() throws Exception {
		KernelContext kc = new KernelContext();
		HyperBTree h = open("7_one");
		// Deleting one value reports whether it was found. A second delete, a value not under the
		// key and an absent key all give false.
		assertTrue(h.delete(k(7), new NodeId(2, 7), kc));
		assertFalse(h.delete(k(7), new NodeId(2, 7), kc));
		assertFalse(h.delete(k(7), new NodeId(2, 8), kc));
		assertFalse(h.delete(new StringKey("k40"), new NodeId(2, 7), kc));
		// Removing the head 0.7 and the tail 9.9, after the middle 2.7, leaves 1.7, 3.7, 4.7,
		// while k08 stays untouched.
		assertTrue(h.delete(k(7), new NodeId(0, 7), kc));
		assertTrue(h.delete(k(7), new NodeId(9, 9), kc));
		assertEquals("[1.7, 3.7, 4.7]", values(h.lookup(k(7), kc)));
		assertEquals("[0.8, 1.8, 2.8, 3.8, 4.8, 9.9]", values(h.lookup(k(8), kc)));
		h.store(k(7), new NodeId(2, 7), (short) 0, kc);
		assertEquals("[1.7, 3.7, 4.7, 2.7]", values(h.lookup(k(7), kc)));
		h.close();
	}

	@Test
	public void deleteByDocumentAcrossKeysAndUnderOneKey() throws Exception {
		KernelContext kc = new KernelContext();
		HyperBTree h = open("7_doc");
		// Doc 9 is under all 40 keys, so the first delete gives 40. Under k03 doc 1 then goes, and
		// doc 9 is already gone there. Deleting doc 1 everywhere then finds 39, since k03 already
		// lost its copy.
		assertEquals(40, h.delete(9, kc));
		assertEquals(1, h.delete(k(3), 1, kc));
		assertEquals(0, h.delete(k(3), 9, kc));
		assertEquals(39, h.delete(1, kc));
		assertEquals("[0.3, 2.3, 3.3, 4.3]", values(h.lookup(k(3), kc)));
		assertEquals("[0.39, 2.39, 3.39, 4.39]", values(h.lookup(k(39), kc)));
		h.close();
	}

	@Test
	public void rangesAndKeys() throws Exception {
		KernelContext kc = new KernelContext();
		HyperBTree h = open("7_h");
		// The arguments are low, high, include low and include high. A null bound leaves that side
		// open, and a low above high gives an empty list.
		assertEquals(Arrays.asList(k(5), k(6), k(7)), h.rangeLookupKeys(k(5), k(8), true, false, kc));
		assertEquals(Arrays.asList(k(6), k(7), k(8)), h.rangeLookupKeys(k(5), k(8), false, true, kc));
		assertEquals(Arrays.asList(k(0), k(1), k(2)), h.rangeLookupKeys(null, k(2), true, true, kc));
		assertEquals(Arrays.asList(k(38), k(39)), h.rangeLookupKeys(k(38), null, true, true, kc));
		assertEquals(Arrays.asList(), h.rangeLookupKeys(k(8), k(5), true, true, kc));
		// Gives one iterator per key in the range, in key order, so index 1 belongs to k11.
		List its = h.rangeLookup(k(10), k(11), kc);
		assertEquals(2, its.size());
		assertEquals("[0.11, 1.11, 2.11, 3.11, 4.11, 9.9]", values((Iterator) its.get(1)));
		try {
			h.rangeLookupKeys(null, null, true, true, kc);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(110029, e.getErrorCode());
		}
		h.close();
	}

	@Test
	public void keysAcrossLeavesAndOfAnEmptyTree() throws Exception {
		KernelContext kc = new KernelContext();
		HyperBTree h = open("7_wide");
		Enumeration keys = h.keys(kc);
		for (int i = 0; i < 100; i++) {
			assertTrue(keys.hasMoreElements());
			assertTrue(keys.hasMoreElements());
			assertEquals(new StringKey(String.format("k%03d", i)), keys.nextElement());
		}
		assertFalse(keys.hasMoreElements());
		// From k010 to k090 with both ends included is 90 - 10 + 1 = 81 keys.
		assertEquals(81, h.rangeLookupKeys(new StringKey("k010"), new StringKey("k090"), true, true, kc).size());
		h.close();
		h = open("7_empty");
		assertFalse(h.keys(kc).hasMoreElements());
		assertEquals("[]", values(h.lookup(k(1), kc)));
		assertEquals(0, h.rangeLookupKeys(k(1), null, true, true, kc).size());
		assertEquals(0, h.delete(1, kc));
		h.close();
	}

	@Test
	public void cloneCopiesUnderTreeLocks() throws Exception {
		KernelContext kc = new KernelContext();
		HyperBTree h = open("7_h");
		Ids probe = (Ids) h.getConverter();
		File dir = new File(home, "clone");
		dir.mkdirs();
		// the copy runs on the converter of the source: it sees the source read- and the copy write-locked
		HyperBTree c = (HyperBTree) h.clone(dir.getPath(), kc);
		assertEquals(480, probe.locks.size());
		assertFalse(probe.locks.contains(false));
		assertFalse(SuperBTreeFork.locked(h, 2));
		assertFalse(SuperBTreeFork.locked(c, 2));
		assertNull(kc.getLock(h.getBTreeName()));
		assertNull(kc.getLock(c.getBTreeName()));
		probe.from = null;
		for (int i = 0; i < 40; i++) {
			assertEquals(values(h.lookup(k(i), kc)), values(c.lookup(k(i), kc)));
		}
		c.close();
		// a copy that fails gives the locks back as well
		probe.failing = true;
		dir = new File(home, "clone2");
		dir.mkdirs();
		try {
			h.clone(dir.getPath(), kc);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(920002, e.getErrorCode());
		}
		assertFalse(SuperBTreeFork.locked(h, 2));
		assertNull(kc.getLock(h.getBTreeName()));
		h.close();
	}

	@Test
	public void valueThatIsNoNodeIdAndUnreadableValue() throws Exception {
		KernelContext kc = new KernelContext();
		HyperBTree h = open("7_bad");
		try {
			h.delete(new StringKey("bad"), "1.1", kc);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(111000, e.getErrorCode());
		}
		// the iterator ends at the value it can't read
		assertEquals("[1.1]", values(h.lookup(new StringKey("bad"), kc)));
		h.close();
	}

	@Test
	public void removeAfterHasNextAtTheEndOfABatch() throws Exception {
		KernelContext kc = new KernelContext();
		HyperBTree h = open("7_half");
		StringKey key = new StringKey("half");
		List<NodeId> kept = new ArrayList<>();
		for (int n = 0; n < 500; n++) {
			h.store(key, new NodeId(2, n), (short) 0, kc);
			if (n % 2 == 0) {
				kept.add(new NodeId(2, n));
			}
		}
		// every second value removed, with hasNext() between next() and remove()
		DuplicatedKeyIterator it = h.lookup(key, kc);
		// i counts the values read and odd i are removed, so n = 1, 3, ..., 499 go and the 250
		// even n stay.
		for (int i = 0; it.hasNext(); i++) {
			it.next();
			it.hasNext();
			if (i % 2 == 1) {
				it.remove();
			}
		}
		it.close();
		assertEquals(kept.toString(), values(h.lookup(key, kc)));
		h.close();
	}
}
