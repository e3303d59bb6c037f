/*
 * Tests the plain B+tree through its public calls. A TreeMap mirrors what each tree should hold.
 * expected() turns that map into the text BTreeDump should print, and each result is checked
 * against BTreeDump.dump on the live tree. Most results are also checked against a copy of the
 * file dumped in a child JVM, which shows the pages reached disk. Every test uses its own file
 * under the shared data directory, so no test depends on another's tree.
 */
package org.bellaria.db.index.btree;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.bellaria.db.KernelContext;
import org.bellaria.db.TestHome;
import org.bellaria.db.api.Converter;
import org.bellaria.db.api.keys.StringKey;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.exception.EncodingException;
import org.bellaria.db.index.Key;
import org.junit.Test;

/** The plain B+tree through its public calls; each tree is read again from disk in a new JVM. */
public class BTreeTest {
	/**
	 * The data directory of a home made with empty settings; each test gives its tree a file name
	 * of its own here.
	 */
	static File data = new File(TestHome.make(""), "data");

	static KernelContext kc() {
		return new KernelContext();
	}

	/**
	 * A keySize of 0 or less skips setKeySize and leaves the tree's own size. Any size given is
	 * set before open is called.
	 */
	static BTree open(String name, int keySize) throws Exception {
		BTree tree = new BTree();
		if (keySize > 0) {
			tree.setKeySize(keySize);
		}
		tree.open(new File(data, name).getPath(), kc());
		return tree;
	}

	static StringKey k(String s) {
		return new StringKey(s);
	}

	/**
	 * Zero-padded to five digits so that string order matches numeric order: key(7) is "k00007"
	 * and sorts before key(10), "k00010".
	 */
	static String key(int i) {
		return String.format("k%05d", i);
	}

	/**
	 * One BTreeDump.line per entry in ascending key order, then "min X max Y" with the abbreviated
	 * first and last keys, or "null" for both when the map is empty.
	 */
	static String expected(TreeMap<String, byte[]> m) {
		StringBuilder sb = new StringBuilder();
		for (String k : m.keySet()) {
			sb.append(BTreeDump.line(k, m.get(k)));
		}
		return sb.append("min ").append(m.isEmpty() ? "null" : BTreeDump.abbrev(m.firstKey())).append(" max ")
				.append(m.isEmpty() ? "null" : BTreeDump.abbrev(m.lastKey())).toString();
	}

	/** Copies the tree file into a new home and dumps it there in a new JVM. */
	static String dumpInNewJvm(String name) throws Exception {
		// A fresh temporary home, so the child reads only this one copied file.
		File home2 = Files.createTempDirectory("btree2").toFile();
		File data2 = new File(home2, "data");
		data2.mkdirs();
		Files.copy(new File(data, name).toPath(), new File(data2, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		Process p = TestHome.jvm(BTreeDump.class, home2.getPath(), new File(data2, name).getPath()).start();
		// Reads standard output to its end, which only comes once the child closes the stream.
		String out = new String(p.getInputStream().readAllBytes());
		// The child's error output becomes the failure message when its exit code isn't 0.
		assertEquals(new String(p.getErrorStream().readAllBytes()), 0, p.waitFor());
		// Only the text after the marker is returned, so anything the child prints before it is
		// dropped.
		return out.substring(out.indexOf(BTreeDump.MARK) + BTreeDump.MARK.length());
	}

	@Test
	public void storeSplitDeleteMergeAndReopen() throws Exception {
		BTree tree = open("1_split.db", 100); // node size 111: 36 nodes a page
		KernelContext kc = kc();
		TreeMap<String, byte[]> m = new TreeMap<>();
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < 2000; i++) {
			order.add(i);
		}
		// With the fixed seed 1 the shuffled order is the same on every run, and the stores and
		// deletes land all over the tree instead of only at its right edge.
		Collections.shuffle(order, new Random(1));
		for (int i : order) {
			m.put(key(i), ("v" + i).getBytes());
			tree.store(k(key(i)), ("v" + i).getBytes(), (short) 1, kc);
		}
		assertEquals(expected(m), BTreeDump.dump(tree, kc));
		// The flush makes the file length cover all 2000 entries, and full keeps that peak size
		// for the check after the keys are stored again.
		tree.flush();
		long full = new File(data, "1_split.db").length();
		// The loop removes every i not divisible by 3: 1333 of the 2000 keys, leaving 667, in the
		// same shuffled order.
		for (int i : order) {
			if (i % 3 != 0) {
				assertTrue(tree.delete(k(key(i)), kc));
				m.remove(key(i));
			}
		}
		assertEquals(expected(m), BTreeDump.dump(tree, kc));
		tree.close();
		// The closed file read in a new JVM must show the same 667 entries.
		assertEquals(expected(m), dumpInNewJvm("1_split.db"));

		tree = open("1_split.db", 0);
		for (String s : new ArrayList<>(m.keySet())) {
			assertTrue(tree.delete(k(s), kc));
		}
		// Once every key is deleted, the tree reports no minimum key and an empty key enumeration.
		assertNull(tree.getMinKey());
		assertFalse(tree.keys(kc).hasMoreElements());
		// the freed pages are used again: without them the file would double
		for (int i : order) {
			tree.store(k(key(i)), ("v" + i).getBytes(), (short) 1, kc);
		}
		tree.flush();
		// Integer math: a full of 1,000,000 bytes allows at most 1,099,999 bytes here.
		assertTrue(new File(data, "1_split.db").length() < full + full / 10);
		assertEquals("v1999", new String((byte[]) tree.lookup(k(key(1999)), kc)));
		tree.close();
	}

	@Test
	public void rangeLookup() throws Exception {
		BTree tree = open("1_range.db", 0);
		KernelContext kc = kc();
		for (int i = 0; i < 50; i++) {
			tree.store(k(key(i)), ("v" + i).getBytes(), (short) 1, kc);
		}
		// Both bounds inclusive: k00010 through k00020, 11 values.
		assertEquals(11, tree.rangeLookup(k(key(10)), k(key(20)), true, true, kc).size());
		// Both bounds exclusive: keys 11 to 19, 9 values in key order.
		ArrayList r = tree.rangeLookup(k(key(10)), k(key(20)), false, false, kc);
		assertEquals(9, r.size());
		assertEquals("v11", new String((byte[]) r.get(0)));
		assertEquals("v19", new String((byte[]) r.get(8)));
		// A null upper bound leaves the range open at the top; with k00045 excluded, that gives 46
		// to 49.
		r = tree.rangeLookup(k(key(45)), null, false, true, kc);
		assertEquals(4, r.size());
		assertEquals("v49", new String((byte[]) r.get(3)));
		// A null lower bound runs from the first key: 0 to 5 inclusive, 6 values.
		assertEquals(6, tree.rangeLookup(null, k(key(5)), true, true, kc).size());
		// Reversed bounds give an empty list, not an error. In the next check, k00009x sorts
		// between k00009 and k00010, and k00019x between k00019 and k00020, so keys 10 to 19
		// match, 10 in all.
		assertEquals(0, tree.rangeLookup(k(key(20)), k(key(10)), true, true, kc).size());
		// bounds between the keys
		assertEquals(10, tree.rangeLookup(k("k00009x"), k("k00019x"), true, true, kc).size());
		try {
			// At least one bound is needed: two nulls are refused with error code 110029.
			tree.rangeLookup(null, null, true, true, kc);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(110029, e.getErrorCode());
		}
		tree.close();
	}

	static String repeat(char c, int n) {
		char[] a = new char[n];
		Arrays.fill(a, c);
		return new String(a);
	}

	@Test
	public void keysAndValuesLargerThanANodeAndAPage() throws Exception {
		BTree tree = open("1_big.db", 0);
		KernelContext kc = kc();
		TreeMap<String, byte[]> m = new TreeMap<>();
		Random rnd = new Random(2);
		// Each key is the padded number plus 295 copies of one letter. The letter goes round the
		// alphabet every 26 keys.
		for (int i = 0; i < 400; i++) {
			// keys of 300 chars: overflow keys, also in the internal pages
			String s = key(i) + repeat((char) ('a' + i % 26), 295);
			// Every 50th value (i = 0, 50, ..., 350: 8 of them) is 10000 bytes, the rest 100. The
			// fixed seed keeps the bytes the same on each run.
			byte[] v = new byte[i % 50 == 0 ? 10000 : 100];
			rnd.nextBytes(v);
			m.put(s, v);
			tree.store(k(s), v, (short) 1, kc);
		}
		// A 9001-character key with a 20000-byte value.
		String huge = "h" + repeat('z', 9000);
		byte[] hugeValue = new byte[20000];
		rnd.nextBytes(hugeValue);
		m.put(huge, hugeValue);
		tree.store(k(huge), hugeValue, (short) 1, kc);
		assertArrayEquals(hugeValue, (byte[]) tree.lookup(k(huge), kc));
		assertEquals(expected(m), BTreeDump.dump(tree, kc));
		// Deletes the even-numbered keys, 200 of the 400, leaving the odd ones and the huge key.
		for (int i = 0; i < 400; i += 2) {
			String s = key(i) + repeat((char) ('a' + i % 26), 295);
			assertTrue(tree.delete(k(s), kc));
			m.remove(s);
		}
		// a big value replaced by a small one, and the other way round
		m.put(huge, "small".getBytes());
		// Mode 0 stores over the existing key: its 20000-byte value becomes 5 bytes.
		tree.store(k(huge), "small".getBytes(), (short) 0, kc);
		// "h" sorts before every "k" key, so first is the huge key itself. The next store turns
		// that same entry's 5-byte value back into 20000 bytes.
		String first = m.firstKey();
		m.put(first, hugeValue);
		tree.store(k(first), hugeValue, (short) 0, kc);
		assertEquals(expected(m), BTreeDump.dump(tree, kc));
		tree.close();
		assertEquals(expected(m), dumpInNewJvm("1_big.db"));
	}

	@Test
	public void replaceModeAndFlushBit() throws Exception {
		BTree tree = open("1_replace.db", 0);
		KernelContext kc = kc();
		tree.store(k("a"), "1".getBytes(), (short) 1, kc);
		// Mode 0 over an existing key replaces its value.
		tree.store(k("a"), "2".getBytes(), (short) 0, kc);
		assertEquals("2", new String((byte[]) tree.lookup(k("a"), kc)));
		try {
			// Mode 1 over an existing key is refused with 110017, and the value stored before
			// stays as it was.
			tree.store(k("a"), "3".getBytes(), (short) 1, kc);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(110017, e.getErrorCode());
		}
		assertEquals("2", new String((byte[]) tree.lookup(k("a"), kc)));
		// mode 3: stored and flushed at once; the file is read while the tree is still open
		tree.store(k("b"), "4".getBytes(), (short) 3, kc);
		// The copy is taken while the tree is still open; both entries in it show the mode 3 store
		// reached the file.
		assertEquals("a=2\nb=4\nmin a max b", dumpInNewJvm("1_replace.db"));
		tree.close();
	}

	@Test
	public void converterForValues() throws Exception {
		BTree tree = open("1_conv.db", 0);
		KernelContext kc = kc();
		// Strings are encoded as UTF-8, and anything else raises EncodingException. Decoding
		// ignores the key.
		tree.setConverter(new Converter() {
			public byte[] encodeToByteArray(Object value) throws EncodingException {
				if (!(value instanceof String)) {
					throw new EncodingException("not a string");
				}
				return ((String) value).getBytes(StandardCharsets.UTF_8);
			}

			public Object decodeFromByteArray(Key key, byte[] bytes) {
				return new String(bytes, StandardCharsets.UTF_8);
			}
		});
		// "café" takes 5 bytes in UTF-8; lookup returns it decoded back to a String.
		tree.store(k("x"), "caf\u00e9", (short) 1, kc);
		tree.store(k("y"), "tea", (short) 1, kc);
		assertEquals("caf\u00e9", tree.lookup(k("x"), kc));
		// Range results pass through the same decoder, in key order x then y.
		assertEquals(Arrays.asList("caf\u00e9", "tea"), tree.rangeLookup(k("a"), k("z"), true, true, kc));
		try {
			// An Integer can't be encoded; the store surfaces this as a BellaRiaException with
			// code 920002.
			tree.store(k("z"), 5, (short) 1, kc);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(920002, e.getErrorCode());
		}
		tree.close();
	}

	@Test
	public void cloneToDirectoryAndByFileName() throws Exception {
		BTree tree = open("1_clone.db", 0);
		KernelContext kc = kc();
		TreeMap<String, byte[]> m = new TreeMap<>();
		for (int i = 0; i < 500; i++) {
			m.put(key(i), ("v" + i).getBytes());
			tree.store(k(key(i)), ("v" + i).getBytes(), (short) 1, kc);
		}
		File dir = Files.createTempDirectory(data.toPath(), "c").toFile();
		// Cloning into a directory returns an open tree holding the same 500 entries.
		BTree copy = (BTree) tree.clone(dir.getPath(), kc);
		assertEquals(expected(m), BTreeDump.dump(copy, kc));
		copy.close();
		tree.close();
		// This clone, on the closed tree and with a file path as its target, is refused with
		// 110028.
		try {
			tree.clone(new File(dir, "1_clone.db").getPath(), kc);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(110028, e.getErrorCode());
		}
		File dir2 = Files.createTempDirectory(data.toPath(), "c").toFile();
		// The static clone works from the source file name and keeps that name in the target
		// directory, where the copy opens with the same entries.
		AbstractBTree.clone(new File(data, "1_clone.db").getPath(), dir2.getPath(), kc);
		BTree copy2 = new BTree();
		copy2.open(new File(dir2, "1_clone.db").getPath(), kc);
		assertEquals(expected(m), BTreeDump.dump(copy2, kc));
		copy2.close();
	}

	@Test
	public void harmlessMistakes() throws Exception {
		// On an empty tree, lookups, extremes and deletes of absent keys answer with null, false
		// or an empty list; none of them throws.
		BTree tree = open("1_empty.db", 0);
		KernelContext kc = kc();
		assertNull(tree.lookup(k("a"), kc));
		assertNull(tree.getMinKey());
		assertNull(tree.getMaxKey());
		assertFalse(tree.keys(kc).hasMoreElements());
		assertFalse(tree.delete(k("a"), kc));
		assertEquals(0, tree.rangeLookup(k("a"), null, true, true, kc).size());
		// With one key stored, absent keys still give null and false, and "b" is both the minimum
		// and the maximum.
		tree.store(k("b"), "1".getBytes(), (short) 1, kc);
		assertNull(tree.lookup(k("a"), kc));
		assertFalse(tree.delete(k("a"), kc));
		assertEquals("b", tree.getMaxKey().toString());
		tree.close();
	}

	@Test
	public void refusedKeyLeavesAFullLeafAsItWas() throws Exception {
		BTree tree = open("1_refused.db", 0);
		KernelContext kc = kc();
		for (int i = 0; i < 184; i++) { // one full leaf at the default key size
			tree.store(k(String.format("e%05d", i)), ("v" + i).getBytes(), (short) 1, kc);
		}
		// Snapshot of the full leaf, for comparison after the refused store.
		String before = BTreeDump.dump(tree, kc);
		try {
			// The empty key is refused with 110014. The equal dump after it shows the full leaf
			// was neither split nor changed by the attempt.
			tree.store(k(""), "x".getBytes(), (short) 1, kc);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(110014, e.getErrorCode());
		}
		assertEquals("e00183", tree.getMaxKey().toString());
		assertEquals(before, BTreeDump.dump(tree, kc));
		tree.close();
	}

	@Test
	public void pageDumpShowsEachByteAsTwoDigits() throws Exception {
		// The "%m" layout writes only the message text into the StringWriter.
		StringWriter w = new StringWriter();
		WriterAppender a = new WriterAppender(new PatternLayout("%m"), w);
		Logger.getLogger(Debug.class).addAppender(a);
		// Bytes with and without the high bit set: each must print as two lowercase hex digits
		// with its leading zero, and 0x80 as "80", not a negative number.
		Debug.dumpPageToLog(new byte[] { 0x01, (byte) 0x80, 0x10, (byte) 0xff });
		// Removed before the check, so later logging from Debug doesn't reach the writer.
		Logger.getLogger(Debug.class).removeAppender(a);
		assertTrue(w.toString(), w.toString().contains("01 80 10 ff "));
	}
}
