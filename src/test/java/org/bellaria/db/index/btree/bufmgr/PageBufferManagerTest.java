package org.bellaria.db.index.btree.bufmgr;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bellaria.db.Db;
import org.bellaria.db.KernelContext;
import org.bellaria.db.TestHome;
import org.bellaria.db.api.keys.StringKey;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.BTree;
import org.bellaria.db.index.btree.BTreeSpec;
import org.bellaria.db.log.Lsn;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page buffer with a pool of 16 pages. A child JVM writes the trees first; this JVM reopens
 * them, after putting conf/collection_storage.xml in place (collection 12 grows into ext/).
 */
public class PageBufferManagerTest {
	static final int KEYS = 2000, FREED = 1100;

	static File home, data, ext;

	static Map<String, String> written = new HashMap<String, String>();

	static String value(int i) {
		return "value-" + i + "-" + "x".repeat(80 + i % 50);
	}

	static void store(BTree t, int from, int to, KernelContext kc) throws BellaRiaException {
		for (int i = from; i < to; i++) {
			t.store(new StringKey("key" + i), value(i).getBytes(), (short) 0, kc);
		}
	}

	static void checkKeys(BTree t, int n, KernelContext kc) throws BellaRiaException {
		for (int i = 0; i < n; i++) {
			assertEquals("key" + i, value(i), new String((byte[]) t.lookup(new StringKey("key" + i), kc)));
		}
	}

	/**
	 * The child: a tree much larger than the pool, with a node size that isn't the default, and
	 * more free pages than the meta page holds; then a tree of collection 12. Prints what it stored.
	 * Last, a committed transaction and a loser on crash.db, and the JVM stops without closing or
	 * forcing the log.
	 */
	public static void main(String[] args) throws Exception {
		String data = System.getProperty("bellaria.home") + "/data";
		KernelContext kc = new KernelContext();
		PageBufferManager bpm = PageBufferManager.getInstance();
		BTree t = new BTree();
		t.setKeySize(30);
		t.open(data + "/t1.db", kc);
		store(t, 0, KEYS, kc);
		int id = t.getBtreeId();
		StringBuilder free = new StringBuilder();
		List<PageNumber> pns = new ArrayList<PageNumber>();
		for (int i = 0; i < FREED; i++) {
			pns.add(bpm.allocatePage(id, kc));
		}
		for (PageNumber pn : pns) {
			bpm.getPage(id, pn);
			bpm.addToFreeList(id, pn, null);
			bpm.releaseHoldedPage(id);
			free.append(pn.getPageNumber()).append(',');
		}
		BTreeSpec spec = t.getBTreeSpec();
		System.out.println("OUT root " + spec.getRootPageNumber().getPageNumber());
		System.out.println("OUT node " + spec.getNodeSize());
		System.out.println("OUT next " + spec.getPageNumber().getPageNumber());
		System.out.println("OUT ldp " + bpm.getLatestDataPage(id, 0).getPageNumber());
		System.out.println("OUT free " + free);
		t.close();
		BTree old = new BTree();
		old.open(data + "/12/old.db", kc);
		store(old, 0, 50, kc);
		old.close();
		BTree c = new BTree();
		c.open(data + "/crash.db", kc);
		// committed: 0-599 stored, 0-299 deleted (pages freed), 1000-1299 stored (pages reused)
		KernelContext k = txn();
		store(c, 0, 600, k);
		k.getTxn().commit(64);
		k = txn();
		for (int i = 0; i < 300; i++) {
			c.delete(new StringKey("key" + i), k);
		}
		k.getTxn().commit(64);
		k = txn();
		store(c, 1000, 1300, k);
		k.getTxn().commit(64);
		KernelContext loser = txn();
		store(c, 600, 900, loser);
		for (int i = 300; i < 600; i += 5) {
			c.delete(new StringKey("key" + i), loser);
		}
		Runtime.getRuntime().halt(0);
	}

	static KernelContext txn() throws BellaRiaException {
		KernelContext kc = new KernelContext();
		kc.setTxn(Db.getTxnManager().beginTxn(null, 0));
		return kc;
	}

	/** Recovery put back what was committed and left free lists that new pages can be taken from. */
	@Test
	public void crashedTreeRecoversAndGrows() throws Exception {
		BTree c = new BTree();
		c.open(new File(data, "crash.db").getPath(), new KernelContext());
		KernelContext kc = txn();
		for (int i = 300; i < 600; i += 2) {
			c.delete(new StringKey("key" + i), kc);
		}
		store(c, 1300, 2000, kc);
		kc.getTxn().commit(64);
		for (int i = 0; i < 2000; i++) {
			Object v = c.lookup(new StringKey("key" + i), new KernelContext());
			boolean there = i >= 1000 || i >= 300 && i < 600 && i % 2 == 1;
			assertEquals("key" + i, there ? value(i) : null, v == null ? null : new String((byte[]) v));
		}
		c.close();
	}

	@BeforeClass
	public static void writeInChildJvm() throws Exception {
		home = TestHome.make("bellaria.db.buffer.pages=16\ncheckpoint.kbytes=100000\n");
		data = new File(home, "data");
		ext = new File(home, "ext");
		Process p = TestHome.jvm(PageBufferManagerTest.class).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuilder all = new StringBuilder();
		for (String line; (line = in.readLine()) != null;) {
			all.append(line).append('\n');
			if (line.startsWith("OUT ")) {
				String[] f = line.split(" ");
				written.put(f[1], f[2]);
			}
		}
		assertEquals(all.toString(), 0, p.waitFor());
		String sep = File.separator;
		Files.write(new File(home, "conf/collection_storage.xml").toPath(), ("<Collections><Collection id=\"12\" primaryDir=\""
				+ data + sep + "\" currentDir=\"" + ext + sep + "\"><ExtendedDirectory path=\"" + ext + sep
				+ "\"/></Collection></Collections>").getBytes());
	}

	@Test
	public void reopenedTreeReadsBackWhole() throws Exception {
		KernelContext kc = new KernelContext();
		PageBufferManager bpm = PageBufferManager.getInstance();
		BTree t = new BTree();
		t.open(new File(data, "t1.db").getPath(), kc);
		int id = t.getBtreeId();
		BTreeSpec spec = t.getBTreeSpec();
		assertEquals(written.get("root"), "" + spec.getRootPageNumber().getPageNumber());
		assertEquals(written.get("node"), "" + spec.getNodeSize());
		assertEquals(written.get("ldp"), "" + bpm.getLatestDataPage(id, 0).getPageNumber());
		checkKeys(t, KEYS, kc);
		// the free list came back whole, partly from the reserved chain: no page is added to the file
		int next = spec.getPageNumber().getPageNumber();
		Set<String> free = new HashSet<String>(Arrays.asList(written.get("free").split(",")));
		Set<String> got = new HashSet<String>();
		for (int i = 0; i < FREED; i++) {
			got.add("" + bpm.allocatePage(id, kc).getPageNumber());
		}
		assertEquals(free, got);
		assertEquals(next, spec.getPageNumber().getPageNumber());
		t.close();
		assertEquals(new File(data, "t1.db").getPath(), bpm.getBTreeName(id));
	}

	/** Write-ahead rule: a dirty page pushed out of the pool takes the log up to its change to disk first. */
	@Test
	public void evictionForcesTheLogFirst() throws Exception {
		BTree t = new BTree(), big = new BTree();
		t.open(new File(data, "wal.db").getPath(), new KernelContext());
		big.open(new File(data, "t1.db").getPath(), new KernelContext());
		KernelContext kc = txn();
		store(t, 0, 1, kc);
		Lsn last = new Lsn(kc.getTxn().getLastLsn());
		assertTrue(Db.getLogManager().getLastLsnInFlush().compare(last) < 0);
		checkKeys(big, KEYS, new KernelContext());
		assertTrue(Db.getLogManager().getLastLsnInFlush().compare(last) >= 0);
		kc.getTxn().commit(0);
		t.close();
		big.close();
	}

	@Test
	public void twoOpensOfOneFileShareTheTree() throws Exception {
		KernelContext kc = new KernelContext();
		String path = new File(data, "two.db").getPath();
		BTree t = new BTree(), u = new BTree();
		t.open(path, kc);
		u.open(path, kc);
		assertEquals(t.getBtreeId(), u.getBtreeId());
		store(u, 0, 300, kc); // the root splits
		checkKeys(t, 300, kc);
		u.close();
		checkKeys(t, 300, kc);
		t.close();
	}

	@Test
	public void freedPagesAreReused() throws Exception {
		KernelContext kc = new KernelContext();
		PageBufferManager bpm = PageBufferManager.getInstance();
		BTree t = new BTree();
		t.open(new File(data, "free.db").getPath(), kc);
		int id = t.getBtreeId();
		PageNumber a = bpm.allocatePage(id, kc), b = bpm.allocatePage(id, kc);
		bpm.getPage(id, a);
		bpm.addToFreeList(id, a, null);
		bpm.releaseHoldedPage(id);
		assertEquals(a, bpm.allocatePage(id, kc));
		// freed in transaction 7: not reused until the transaction ends
		bpm.getPage(id, b);
		bpm.addToFreeList(id, b, Integer.valueOf(7));
		bpm.releaseHoldedPage(id);
		PageNumber c = bpm.allocatePage(id, kc);
		assertFalse(b.equals(c));
		bpm.releaseResource(7);
		assertEquals(b, bpm.allocatePage(id, kc));
		t.close();
	}

	/** An abort that frees more pages than the pool holds (a page per long key) undoes them all. */
	@Test
	public void abortFreeingMorePagesThanThePool() throws Exception {
		BTree t = new BTree();
		t.open(new File(data, "abort.db").getPath(), new KernelContext());
		store(t, 0, 1, new KernelContext());
		KernelContext kc = txn();
		for (int i = 1; i < 40; i++) {
			t.store(new StringKey("key" + i + "x".repeat(150)), value(i).getBytes(), (short) 0, kc);
		}
		kc.getTxn().abort();
		checkKeys(t, 1, new KernelContext());
		assertNull(t.lookup(new StringKey("key1" + "x".repeat(150)), new KernelContext()));
		t.close();
	}

	/** A page redo brings in past the next page (expanded by an undone txn, reused by a winner) is not handed out again. */
	@Test
	public void redoPastTheNextPageMovesIt() throws Exception {
		KernelContext kc = new KernelContext();
		PageBufferManager bpm = PageBufferManager.getInstance();
		BTree t = new BTree();
		t.open(new File(data, "past.db").getPath(), kc);
		int id = t.getBtreeId(), next = t.getBTreeSpec().getPageNumber().getPageNumber();
		assertNotNull(bpm.getPage(5, id, (short) 1, next + 3, true, new ArrayList()));
		bpm.releasePage(id, next + 3, true);
		assertEquals(next + 4, bpm.allocatePage(id, kc).getPageNumber());
		t.close();
	}

	@Test
	public void poolLimitAndErrorPaths() throws Exception {
		KernelContext kc = new KernelContext();
		PageBufferManager bpm = PageBufferManager.getInstance();
		BTree t = new BTree();
		t.open(new File(data, "err.db").getPath(), kc);
		int id = t.getBtreeId();
		store(t, 0, 100, kc);
		assertEquals("key0", t.getMinKey().toString());
		assertEquals("key99", t.getMaxKey().toString());
		// a page past the end of the file (2.4 GB in) that nobody allocated does not exist
		assertNull(bpm.getPage(id, new PageNumber(id, 0, 600000)));
		assertNull(bpm.getPage(id, new PageNumber(-1)));
		try {
			bpm.getPage(9999, new PageNumber(9999, 0, 1));
			fail();
		} catch (BellaRiaException e) {
			assertEquals(110010, e.getErrorCode());
		}
		try {
			bpm.getPage(1, 9999, (short) 1, 1, true, new ArrayList());
			fail();
		} catch (BellaRiaException e) {
			assertEquals(110010, e.getErrorCode());
		}
		// every frame fixed: no page can come in
		List<PageNumber> fixed = new ArrayList<PageNumber>();
		try {
			for (int i = 0; i < 17; i++) {
				PageNumber pn = bpm.allocatePage(id, kc);
				assertNotNull(bpm.getPage(id, pn));
				fixed.add(pn);
			}
			fail();
		} catch (BellaRiaException e) {
			assertEquals(110001, e.getErrorCode());
			assertEquals("none left fixed", 16, fixed.size());
		}
		for (PageNumber pn : fixed) {
			bpm.releasePage(id, pn, true);
		}
		bpm.releasePage(id, fixed.get(0), false); // once too often: ignored
		t.close();
	}

	@Test
	public void recoveryReachesAClosedTreeById() throws Exception {
		KernelContext kc = new KernelContext();
		PageBufferManager bpm = PageBufferManager.getInstance();
		BTree t = new BTree();
		String path = new File(data, "rec.db").getPath();
		t.open(path, kc);
		store(t, 0, 300, kc);
		int id = t.getBtreeId();
		int root = t.getBTreeSpec().getRootPageNumber().getPageNumber();
		t.close();
		byte[] page = bpm.getPage(5, id, (short) 1, root, false, new ArrayList());
		assertEquals(root, ByteTool.bytesToInt(page, 0, true));
		bpm.releasePage(id, root, false);
		// a root change in redo lands in the meta page the next open reads
		assertTrue(bpm.updateBTreeSpec(id, 1, (byte) 2, Integer.valueOf(5), null, (short) 1));
		bpm.closeAllBTrees();
		BTree back = new BTree();
		back.open(path, kc);
		assertEquals(id, back.getBtreeId());
		assertEquals(1, back.getBTreeSpec().getRootPageNumber().getPageNumber());
		back.close();
	}

	@Test
	public void storageProxyReadsAndWritesTreePages() throws Exception {
		KernelContext kc = new KernelContext();
		BTree t = new BTree();
		String path = new File(data, "proxy.db").getPath();
		t.open(path, kc);
		store(t, 0, 10, kc);
		t.close();
		List pns = Arrays.asList(new PageNumber(0, 0, 0), new PageNumber(0, 0, 3));
		List pages = StorageProxy.readPages(path, pns);
		assertEquals(340322, ByteTool.bytesToInt((byte[]) pages.get(0), 0, true));
		byte[] mine = new byte[BTreeSpec.PAGE_SIZE];
		mine[0] = 42;
		mine[mine.length - 1] = 43;
		StorageProxy.writePages(path, pns.subList(1, 2), Arrays.asList(new Object[] { mine }));
		assertArrayEquals(mine, (byte[]) StorageProxy.readPages(path, pns.subList(1, 2)).get(0));
	}

	@Test
	public void collectionTreesLiveWhereTheStorageFileSays() throws Exception {
		KernelContext kc = new KernelContext();
		String sep = File.separator;
		BTree old = new BTree();
		old.open(data + sep + "12" + sep + "old.db", kc);
		checkKeys(old, 50, kc);
		// the file stays in the primary directory; new pages go to a new file in the current one
		store(old, 50, 400, kc);
		old.close();
		assertTrue(new File(data, "12/old.db").exists());
		assertTrue(new File(ext, "12/old.db1").length() > 0);
		old = new BTree();
		old.open(data + sep + "12" + sep + "old.db", kc);
		checkKeys(old, 400, kc);
		old.close();
		BTree fresh = new BTree();
		fresh.open(data + sep + "12" + sep + "new.db", kc);
		fresh.close();
		assertTrue(new File(ext, "12/new.db").exists());
		assertFalse(new File(data, "12/new.db").exists());
		assertFalse(new File(data, "new.db").exists());
	}

	/** removeAllExtendedDirs takes the lock that the add and remove methods change the map under. */
	@Test
	public void storageMetaRemoveAllWaitsForTheLock() throws Exception {
		final StorageMeta meta = new StorageMeta(new File(home, "meta.xml").getPath(), data + File.separator);
		meta.addExtendedDirectory(3, ext.getPath());
		final Set[] removed = new Set[1];
		Thread t = new Thread(() -> {
			try {
				removed[0] = meta.removeAllExtendedDirs();
			} catch (BellaRiaException e) {
			}
		});
		synchronized (meta) {
			t.start();
			while (t.isAlive() && t.getState() != Thread.State.BLOCKED)
				Thread.sleep(5);
			assertTrue(t.isAlive());
		}
		t.join(5000);
		assertEquals(new HashSet<String>(Arrays.asList(ext.getPath())), removed[0]);
	}
}
