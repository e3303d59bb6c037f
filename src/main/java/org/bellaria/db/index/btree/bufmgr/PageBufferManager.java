package org.bellaria.db.index.btree.bufmgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.bellaria.db.Db;
import org.bellaria.db.DbEnvironment;
import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.helper.Config;
import org.bellaria.db.index.BTreeFactory;
import org.bellaria.db.index.btree.AbstractBTree;
import org.bellaria.db.index.btree.BTreeSpec;
import org.bellaria.db.index.btree.SuperBTree;

/**
 * The page buffer shared by all B-trees of the process. Pages are fixed with getPage and unfixed
 * with releasePage; unfixed pages are evicted oldest first when the pool is full. A dirty page is
 * written only after the log is forced (pages carry no LSN). The manager also keeps, per open
 * tree, the meta page (page 0), the free-page list and the latest-data-page list, and a registry
 * of tree ids in the data directory so that recovery finds a tree by the id in a log record.
 */
public class PageBufferManager {

	private static final Logger logger = Logger.getLogger(PageBufferManager.class);

	private static final PageBufferManager _instance = new PageBufferManager();

	/** file in the data directory that maps tree ids to file names */
	private static final String ID_FILE = "btree_ids.properties";

	private static final int MAGIC = 340322;

	// meta page layout (see AbstractBTree.readMetaData)
	private static final int FREE_INLINE_OFF = BTreeSpec.FREE_PAGE_LIST_OFF + 4;

	private static final int CHAIN_NUM_OFF = 4;

	/** pool size in pages, setting bellaria.db.buffer.pages */
	private final int poolSize = Math.max(16, Config.getConfigAsInt("bellaria.db.buffer.pages", 2048));

	// frames by page number (with tree id)
	private final Map pages = new HashMap();

	// unfixed frames, oldest first
	private final DList unfixed = new DList();

	private final byte[][] frames = new byte[poolSize][];

	// frames made so far
	private int made;

	private final LinkedList freeSlots = new LinkedList();

	// open trees by id
	private final Map trees = new HashMap();

	// pages freed by a transaction and not yet reusable: txn id -> list of PageNumber
	private final Map txnFreed = new HashMap();

	private Properties ids;

	/** State of one open tree. */
	private static class TreeInfo {
		AbstractBTree tree;
		String name;
		int opens = 1;
		LinkedList freeList = new LinkedList();
		LinkedList reserved = new LinkedList();
		// docId -> latest data page
		Map latest = new HashMap();
	}

	private PageBufferManager() {
		// Creates no PageNumber, Page or BufferedPageInfo: PageNumber's static field reads
		// getInstance() while this class may still be loading.
	}

	public static PageBufferManager getInstance() {
		return _instance;
	}

	// made on first use, under the class-initialisation lock only
	private static class StorageHolder {
		static final Storage storage = new Storage(BTreeSpec.PAGE_SIZE);
	}

	Storage getStorage() {
		return StorageHolder.storage;
	}

	// ---------------------------------------------------------------- trees and ids

	/**
	 * Opens a tree file and gives the tree its id. Two opens of one file share the id.
	 */
	public void open(AbstractBTree tree, File file) throws BellaRiaException {
		open(tree, file, -1);
	}

	public synchronized void open(AbstractBTree tree, File file, int treeId) throws BellaRiaException {
		String name = file.getAbsolutePath();
		Integer openId = BTreeIdManager.getInstance().getBTreeId(name);
		if (openId != null) {
			// the other object shares the spec and reads the meta page as it stands now
			TreeInfo ti = (TreeInfo) trees.get(openId);
			tree.setBtreeId(openId.intValue());
			tree.setBTreeSpec(ti.tree.getBTreeSpec());
			writeMetaPage(openId.intValue(), false);
			ti.opens++;
			return;
		}
		int id = treeId >= 0 ? treeId : getTreeIdFromRegistry(name);
		getStorage().open(file);
		TreeInfo ti = new TreeInfo();
		ti.tree = tree;
		ti.name = name;
		trees.put(new Integer(id), ti);
		BTreeIdManager.getInstance().put(name, id);
		BTreeIdManager.getInstance().putOpenedBTree(id, tree);
		tree.setBtreeId(id);
	}

	/**
	 * Writes the tree's pages and meta page, then forgets the tree.
	 */
	public synchronized void close(int treeId) throws BellaRiaException {
		TreeInfo ti = (TreeInfo) trees.get(new Integer(treeId));
		if (ti == null) {
			return;
		}
		if (--ti.opens > 0) {
			return;
		}
		releaseHoldedPage(treeId);
		dumpTree(treeId, ti);
		getStorage().sync();
		dropTree(treeId, ti);
	}

	public synchronized void closeAllBTrees() {
		Object[] openIds = trees.keySet().toArray();
		for (int i = 0; i < openIds.length; i++) {
			TreeInfo ti = (TreeInfo) trees.get(openIds[i]);
			try {
				ti.opens = 1;
				close(((Integer) openIds[i]).intValue());
			} catch (BellaRiaException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Discards a tree without writing it, before its file is deleted.
	 */
	public synchronized void dCloseBTree(String absolutePath) {
		Integer id = BTreeIdManager.getInstance().getBTreeId(absolutePath);
		if (id != null && trees.get(id) != null) {
			dropTree(id.intValue(), (TreeInfo) trees.get(id));
		} else {
			getStorage().close(absolutePath);
		}
	}

	public synchronized void dCloseAllTreesofCollection(File dir) {
		String prefix = dir.getAbsolutePath() + File.separator;
		Object[] infos = trees.values().toArray();
		for (int i = 0; i < infos.length; i++) {
			String name = ((TreeInfo) infos[i]).name;
			if (name.startsWith(prefix)) {
				dCloseBTree(name);
			}
		}
	}

	// drops the frames, lists and registrations of a tree, writing nothing
	private void dropTree(int treeId, TreeInfo ti) {
		Iterator it = pages.values().iterator();
		while (it.hasNext()) {
			BufferedPageInfo bpi = (BufferedPageInfo) it.next();
			if (bpi.getPageNumber().getTreeId() == treeId) {
				it.remove();
				unfixed.removeItem(bpi);
				freeSlots.add(new Integer(bpi.getPageLocation()));
			}
		}
		trees.remove(new Integer(treeId));
		getStorage().close(ti.name);
		BTreeIdManager.getInstance().remove(ti.name);
	}

	/**
	 * The file name of a tree, open or known from the id registry; null for an unknown id.
	 */
	public synchronized String getBTreeName(int treeId) {
		TreeInfo ti = (TreeInfo) trees.get(new Integer(treeId));
		if (ti != null) {
			return ti.name;
		}
		String rel = loadIds().getProperty(String.valueOf(treeId));
		return rel == null ? null : getFullPath(rel);
	}

	private Properties loadIds() {
		if (ids == null) {
			ids = new Properties();
			File f = new File(DbEnvironment.getDataHome(), ID_FILE);
			if (f.exists()) {
				try {
					FileInputStream in = new FileInputStream(f);
					ids.load(in);
					in.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
		return ids;
	}

	// the id the registry holds for a file, or a new one that is saved at once
	private int getTreeIdFromRegistry(String name) throws BellaRiaException {
		Properties p = loadIds();
		String rel = getRelatviePath(name);
		int max = 0;
		Iterator it = p.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			int id = Integer.parseInt((String) e.getKey());
			if (rel.equals(e.getValue())) {
				return id;
			}
			max = Math.max(max, id);
		}
		p.setProperty(String.valueOf(max + 1), rel);
		File f = new File(DbEnvironment.getDataHome(), ID_FILE);
		try {
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			p.store(out, "B-tree ids");
			out.getFD().sync();
			out.close();
		} catch (IOException e) {
			throw new BellaRiaException(110013, "Cannot write " + f + ": " + e);
		}
		return max + 1;
	}

	private TreeInfo getTree(int treeId) throws BellaRiaException {
		TreeInfo ti = (TreeInfo) trees.get(new Integer(treeId));
		if (ti == null) {
			throw new BellaRiaException(110010, "B-tree " + treeId + " is not open.");
		}
		return ti;
	}

	// ---------------------------------------------------------------- pages

	/**
	 * Fixes a page and returns its live frame, or null when the page does not exist.
	 */
	public synchronized byte[] getPage(int treeId, PageNumber pn) throws BellaRiaException {
		if (pn == null || pn.getPageInFile() < 0) {
			return null;
		}
		PageNumber key = new PageNumber(treeId, pn.getFileNumber(), pn.getPageInFile());
		BufferedPageInfo bpi = (BufferedPageInfo) pages.get(key);
		if (bpi == null) {
			TreeInfo ti = getTree(treeId);
			int slot = getSlot();
			// a short last page of the file reads as zeros at its end
			Arrays.fill(frames[slot], (byte) 0);
			if (!getStorage().readPage(ti.name, key, frames[slot])) {
				freeSlots.addFirst(new Integer(slot));
				return null;
			}
			bpi = new BufferedPageInfo(treeId, slot, key);
			pages.put(bpi.getPageNumber(), bpi);
		} else {
			bpi.incHitCount();
		}
		fix(bpi);
		return frames[bpi.getPageLocation()];
	}

	public synchronized void releasePage(int treeId, PageNumber pn, boolean dirty) {
		if (pn == null) {
			return;
		}
		BufferedPageInfo bpi = (BufferedPageInfo) pages.get(new PageNumber(treeId, pn.getFileNumber(), pn.getPageInFile()));
		if (bpi == null) {
			return;
		}
		if (dirty) {
			bpi.dirty();
		}
		bpi.unFix();
		if (!bpi.isFix()) {
			unfixed.addFront(bpi);
		}
	}

	public void releasePage(int treeId, int packedPageNo, boolean dirty) {
		releasePage(treeId, new PageNumber(packedPageNo), dirty);
	}

	private void fix(BufferedPageInfo bpi) {
		bpi.fix();
		unfixed.removeItem(bpi);
	}

	// a frame slot: a free one, a new one while the pool grows, else the oldest unfixed page
	private int getSlot() throws BellaRiaException {
		if (!freeSlots.isEmpty()) {
			return ((Integer) freeSlots.removeFirst()).intValue();
		}
		if (made < poolSize) {
			frames[made] = new byte[BTreeSpec.PAGE_SIZE];
			return made++;
		}
		BufferedPageInfo victim = unfixed.popBack();
		if (victim == null) {
			throw new BellaRiaException(110001, "All " + poolSize + " buffer pages are fixed.");
		}
		if (victim.isDirty()) {
			writeFrame(victim);
		}
		pages.remove(victim.getPageNumber());
		return victim.getPageLocation();
	}

	// writes a dirty frame after forcing the log (write-ahead rule)
	private void writeFrame(BufferedPageInfo bpi) throws BellaRiaException {
		Db.getLogManager().flush();
		TreeInfo ti = getTree(bpi.getPageNumber().getTreeId());
		getStorage().writePage(ti.name, bpi.getPageNumber(), frames[bpi.getPageLocation()]);
		bpi.clean();
	}

	// a zeroed, dirty frame for a page that is not read from disk; fixed if asked
	private byte[] newFrame(int treeId, PageNumber pn, boolean fix) throws BellaRiaException {
		PageNumber key = new PageNumber(treeId, pn.getFileNumber(), pn.getPageInFile());
		BufferedPageInfo bpi = (BufferedPageInfo) pages.get(key);
		if (bpi == null) {
			bpi = new BufferedPageInfo(treeId, getSlot(), key);
			pages.put(bpi.getPageNumber(), bpi);
			if (!fix) {
				unfixed.addFront(bpi);
			}
		}
		if (fix) {
			fix(bpi);
		}
		bpi.dirty();
		byte[] frame = frames[bpi.getPageLocation()];
		Arrays.fill(frame, (byte) 0);
		return frame;
	}

	/**
	 * A new page for the tree: from its free list first, else a page past the end of the file.
	 * The page gets a zeroed, dirty, unfixed frame. Nothing is logged here.
	 */
	public synchronized PageNumber allocatePage(int treeId, KernelContext kContext) throws BellaRiaException {
		TreeInfo ti = getTree(treeId);
		PageNumber pn;
		if (!ti.freeList.isEmpty()) {
			pn = (PageNumber) ti.freeList.removeFirst();
		} else {
			pn = ti.tree.getBTreeSpec().expandANewPage(kContext);
		}
		pn = new PageNumber(treeId, pn.getFileNumber(), pn.getPageInFile());
		newFrame(treeId, pn, false);
		return pn;
	}

	/**
	 * Writes the dirty pages and the meta page of one tree.
	 */
	public synchronized void dump(int treeId) throws BellaRiaException {
		TreeInfo ti = (TreeInfo) trees.get(new Integer(treeId));
		if (ti != null) {
			dumpTree(treeId, ti);
			getStorage().sync();
		}
	}

	/**
	 * Writes the dirty pages and meta pages of every open tree; syncs the files when asked.
	 */
	public synchronized void dump(boolean sync) throws BellaRiaException {
		Iterator it = new ArrayList(trees.keySet()).iterator();
		while (it.hasNext()) {
			Integer id = (Integer) it.next();
			dumpTree(id.intValue(), (TreeInfo) trees.get(id));
		}
		if (sync) {
			getStorage().sync();
		}
	}

	private void dumpTree(int treeId, TreeInfo ti) throws BellaRiaException {
		writeMetaPage(treeId, false);
		Db.getLogManager().flush();
		Iterator it = pages.values().iterator();
		while (it.hasNext()) {
			BufferedPageInfo bpi = (BufferedPageInfo) it.next();
			if (bpi.isDirty() && bpi.getPageNumber().getTreeId() == treeId) {
				getStorage().writePage(ti.name, bpi.getPageNumber(), frames[bpi.getPageLocation()]);
				bpi.clean();
			}
		}
	}

	// ---------------------------------------------------------------- meta page and lists

	/**
	 * Builds page 0 from the tree's spec, free list and latest-data-page list, with the reserved
	 * chain pages for what does not fit. With writeNow the pages reach the file at once.
	 */
	public synchronized void writeMetaPage(int treeId, boolean writeNow) throws BellaRiaException {
		TreeInfo ti = getTree(treeId);
		BTreeSpec spec = ti.tree.getBTreeSpec();
		boolean msb = spec.getMsbFirst();
		int pageSize = spec.getPageSize();
		int inline = (pageSize - FREE_INLINE_OFF) / 4;
		int chainSpace = (pageSize - CHAIN_NUM_OFF - 4) / 4;
		// make the reserved pages fit the chains: spare ones become free pages, missing ones are
		// taken from the end of the file (a free page would change the count being laid out)
		int ldps = ti.latest.size();
		while (true) {
			int free = ti.freeList.size();
			int need = chainPages(ldps, chainSpace) + (free > inline ? chainPages(free - inline + 1, chainSpace) : 0);
			if (ti.reserved.size() > need) {
				ti.freeList.add(ti.reserved.removeLast());
			} else if (ti.reserved.size() < need) {
				PageNumber pn = spec.expandANewPage(null);
				ti.reserved.add(new PageNumber(treeId, pn.getFileNumber(), pn.getPageInFile()));
			} else {
				break;
			}
		}
		Iterator chain = ti.reserved.iterator();
		LinkedList written = new LinkedList();

		PageNumber metaPn = new PageNumber(treeId, 0, 0);
		byte[] meta = newFrame(treeId, metaPn, true);
		written.add(metaPn);
		ByteTool.intToBytes(meta, BTreeSpec.MAGIC_OFF, MAGIC, msb);
		ByteTool.intToBytes(meta, BTreeSpec.BTREEID_OFF, treeId, msb);
		ByteTool.intToBytes(meta, BTreeSpec.PAGE_SIZE_OFF, pageSize, msb);
		ByteTool.intToBytes(meta, BTreeSpec.NEXT_AVAILABLE_PAGE_OFF, spec.getPageNumber().getPageNumber(), msb);
		meta[BTreeSpec.LAYER_OFF] = spec.getLayers();
		if (ti.tree.getType() == 5 && ((SuperBTree) ti.tree).getKeyTypes() != null) {
			int[] keyTypes = ((SuperBTree) ti.tree).getKeyTypes();
			for (int j = 0; j < keyTypes.length && j < BTreeSpec.KEYTYPE_SPACE_RESERVED; j++) {
				meta[BTreeSpec.FLAG_OFF + j] = (byte) keyTypes[j];
			}
		}
		meta[BTreeSpec.BTREE_TYPE_OFF] = spec.treeType;
		ByteTool.intToBytes(meta, BTreeSpec.ROOT_OFF, spec.getRootPageNumber().getPageNumber(), msb);
		ByteTool.intToBytes(meta, BTreeSpec.NODE_SIZE_OFF, spec.getNodeSize(), msb);
		int first = writeChain(treeId, new ArrayList(ti.latest.values()).iterator(), ldps, chain, chainSpace, msb, written);
		ByteTool.intToBytes(meta, BTreeSpec.LATEST_DATA_PAGE_LIST_OFF, first, msb);
		int free = ti.freeList.size();
		ByteTool.intToBytes(meta, BTreeSpec.FREE_PAGE_LIST_OFF, free, msb);
		Iterator it = ti.freeList.iterator();
		int n = free > inline ? inline - 1 : free;
		for (int j = 0; j < n; j++) {
			ByteTool.intToBytes(meta, FREE_INLINE_OFF + j * 4, ((PageNumber) it.next()).getPageNumber(), msb);
		}
		if (free > inline) {
			first = writeChain(treeId, it, free - n, chain, chainSpace, msb, written);
			ByteTool.intToBytes(meta, FREE_INLINE_OFF + n * 4, first, msb);
		}
		for (it = written.iterator(); it.hasNext();) {
			PageNumber pn = (PageNumber) it.next();
			releasePage(treeId, pn, true);
			if (writeNow) {
				writeFrame((BufferedPageInfo) pages.get(pn));
			}
		}
	}

	// the number of chain pages for n entries: a full page holds space-1 entries and a link
	private static int chainPages(int n, int space) {
		int pages = 0;
		while (n > 0) {
			pages++;
			if (n <= space - 2 || n == space) {
				return pages;
			}
			n -= space - 1;
			if (n == 0) {
				// the link of a full page leads to an empty page
				return pages + 1;
			}
		}
		return pages;
	}

	// writes n entries into reserved chain pages; returns the first chain page, 0 for none
	private int writeChain(int treeId, Iterator entries, int n, Iterator chain, int space, boolean msb, LinkedList written)
			throws BellaRiaException {
		if (n == 0) {
			return 0;
		}
		PageNumber pn = (PageNumber) chain.next();
		int first = pn.getPageNumber();
		while (true) {
			byte[] page = newFrame(treeId, pn, true);
			written.add(pn);
			int count = (n <= space - 2 || n == space) ? n : space - 1;
			ByteTool.intToBytes(page, 0, pn.getPageNumber(), msb);
			ByteTool.intToBytes(page, CHAIN_NUM_OFF, count, msb);
			for (int j = 0; j < count; j++) {
				ByteTool.intToBytes(page, CHAIN_NUM_OFF + 4 + j * 4, ((PageNumber) entries.next()).getPageNumber(), msb);
			}
			n -= count;
			if (count != space - 1) {
				return first;
			}
			pn = (PageNumber) chain.next();
			ByteTool.intToBytes(page, page.length - 4, pn.getPageNumber(), msb);
		}
	}

	public synchronized void addToFreeListWhenOpenBTree(int treeId, PageNumber pn) {
		TreeInfo ti = (TreeInfo) trees.get(new Integer(treeId));
		PageNumber p = new PageNumber(treeId, pn.getFileNumber(), pn.getPageInFile());
		if (ti != null && !ti.freeList.contains(p)) {
			ti.freeList.add(p);
		}
	}

	/**
	 * Loads a latest data page; its doc id is read from the page header.
	 */
	public synchronized void addToLatestDataPageListWhenOpenBTree(int treeId, PageNumber pn) {
		TreeInfo ti = (TreeInfo) trees.get(new Integer(treeId));
		if (ti == null) {
			return;
		}
		PageNumber p = new PageNumber(treeId, pn.getFileNumber(), pn.getPageInFile());
		try {
			byte[] page = getPage(treeId, p);
			if (page != null) {
				int docId = (page[BTreeSpec.OFF_DOCID] & 0xff) << 16 | (page[BTreeSpec.OFF_DOCID + 1] & 0xff) << 8
						| (page[BTreeSpec.OFF_DOCID + 2] & 0xff);
				releasePage(treeId, p, false);
				ti.latest.put(new Integer(docId), p);
			}
		} catch (BellaRiaException e) {
			logger.error(e);
		}
	}

	public synchronized void setReserveredList(int treeId, LinkedList reservedPages) {
		TreeInfo ti = (TreeInfo) trees.get(new Integer(treeId));
		if (ti != null) {
			ti.reserved = new LinkedList();
			for (Iterator it = reservedPages.iterator(); it.hasNext();) {
				PageNumber pn = (PageNumber) it.next();
				ti.reserved.add(new PageNumber(treeId, pn.getFileNumber(), pn.getPageInFile()));
			}
		}
	}

	public synchronized PageNumber getLatestDataPage(int treeId, int docId) {
		TreeInfo ti = (TreeInfo) trees.get(new Integer(treeId));
		PageNumber pn = ti == null ? null : (PageNumber) ti.latest.get(new Integer(docId));
		return pn == null ? null : new PageNumber(pn);
	}

	public synchronized void setLatestDataPage(int treeId, int docId, PageNumber pn) {
		TreeInfo ti = (TreeInfo) trees.get(new Integer(treeId));
		if (ti != null) {
			ti.latest.put(new Integer(docId), new PageNumber(treeId, pn.getFileNumber(), pn.getPageInFile()));
		}
	}

	public synchronized void removeLatestDataPage(int docId, int treeId, int packedPageNo, Integer txnId) {
		TreeInfo ti = (TreeInfo) trees.get(new Integer(treeId));
		Integer doc = new Integer(docId);
		if (ti != null && ti.latest.containsKey(doc)
				&& ((PageNumber) ti.latest.get(doc)).getPageNumber() == packedPageNo) {
			ti.latest.remove(doc);
		}
	}

	// ---------------------------------------------------------------- free pages

	/**
	 * Puts a fixed page on the tree's free list and takes over (releases) the caller's pin, so
	 * that an abort, a recovery or a large delete freeing many pages never fills the pool with
	 * fixed pages. A page freed in a transaction is reused only after releaseResource(txnId).
	 */
	public synchronized void addToFreeList(int treeId, PageNumber pn, Integer txnId) {
		TreeInfo ti = (TreeInfo) trees.get(new Integer(treeId));
		if (ti == null) {
			return;
		}
		PageNumber p = new PageNumber(treeId, pn.getFileNumber(), pn.getPageInFile());
		releasePage(treeId, p, true);
		// in recovery a loser's page can lie past the next page the log brought back
		PageNumber next = ti.tree.getBTreeSpec().getPageNumber();
		if (p.getPageNumber() >= next.getPageNumber()) {
			next.setPageNumber(p.getPageNumber() + 1);
		}
		if (ti.freeList.contains(p)) {
			return;
		}
		if (txnId == null) {
			ti.freeList.add(p);
		} else {
			LinkedList l = (LinkedList) txnFreed.get(txnId);
			if (l == null) {
				txnFreed.put(txnId, l = new LinkedList());
			}
			if (!l.contains(p)) {
				l.add(p);
			}
		}
	}

	public void addToFreeList(int treeId, int packedPageNo, Integer txnId) {
		addToFreeList(treeId, new PageNumber(packedPageNo), txnId);
	}

	/**
	 * Called at the end of each tree operation for the pages it freed. addToFreeList already
	 * releases a freed page's pin, so no page is left held here.
	 */
	public void releaseHoldedPage(int treeId) {
	}

	/**
	 * Ends a transaction's hold on pages: the pages it freed become reusable.
	 */
	public synchronized void releaseResource(int txnId) {
		LinkedList l = (LinkedList) txnFreed.remove(new Integer(txnId));
		for (Iterator it = l == null ? null : l.iterator(); it != null && it.hasNext();) {
			PageNumber pn = (PageNumber) it.next();
			TreeInfo ti = (TreeInfo) trees.get(new Integer(pn.getTreeId()));
			if (ti != null) {
				if (!ti.freeList.contains(pn)) {
					ti.freeList.add(pn);
				}
			}
		}
	}

	public synchronized void releaseAllTxnResources() {
		Object[] txns = txnFreed.keySet().toArray();
		for (int i = 0; i < txns.length; i++) {
			releaseResource(((Integer) txns[i]).intValue());
		}
	}

	// ---------------------------------------------------------------- recovery

	// the open tree of an id, opened by its type and registered name when it is not open
	private TreeInfo getTreeForRecovery(int treeId, short btreeType) throws BellaRiaException {
		TreeInfo ti = (TreeInfo) trees.get(new Integer(treeId));
		if (ti == null) {
			String name = getBTreeName(treeId);
			if (name == null) {
				throw new BellaRiaException(110010, "No B-tree has id " + treeId + ".");
			}
			((AbstractBTree) BTreeFactory.createBTree(btreeType)).openForRecovery(name, treeId);
			ti = getTree(treeId);
		}
		return ti;
	}

	/**
	 * Fixes a page for a log record. The tree is opened when needed. In redo a page that does not
	 * exist comes back as a zeroed frame. A page a log record works on is in use at that point of
	 * the history, so it leaves the free lists; a record that frees it puts it back.
	 */
	public synchronized byte[] getPage(int txnId, int treeId, short btreeType, int packedPageNo, boolean redo,
			ArrayList locks) throws BellaRiaException {
		TreeInfo ti = getTreeForRecovery(treeId, btreeType);
		PageNumber pn = new PageNumber(packedPageNo);
		pn.setTreeId(treeId);
		ti.freeList.remove(pn);
		for (Iterator it = txnFreed.values().iterator(); it.hasNext();) {
			((LinkedList) it.next()).remove(pn);
		}
		byte[] page = getPage(treeId, pn);
		if (page == null && redo && pn.getPageInFile() >= 0) {
			page = newFrame(treeId, pn, true);
		}
		// a page in use lies before the next page, also when only an undone txn's record moved it
		PageNumber next = ti.tree.getBTreeSpec().getPageNumber();
		if (page != null && pn.getPageNumber() >= next.getPageNumber()) {
			next.setPageNumber(pn.getPageNumber() + 1);
		}
		return page;
	}

	/**
	 * Applies one spec field of a BTreeSpecLogRecord (flags as named there). The spec has no doc
	 * root and no single key type, so flags 4 and 7 change nothing and give false.
	 */
	public synchronized boolean updateBTreeSpec(int treeId, int value, byte flag, Integer txnId, byte[] docIdArr,
			short btreeType) throws BellaRiaException {
		TreeInfo ti = getTreeForRecovery(treeId, btreeType);
		BTreeSpec spec = ti.tree.getBTreeSpec();
		switch (flag) {
		case 1:
			// never back: pages past it may be in use or on the free list already
			if (value > spec.getPageNumber().getPageNumber()) {
				spec.getPageNumber().setPageNumber(value);
			}
			return true;
		case 2:
			spec.setRootPageNumber(value);
			return true;
		case 3:
			int docId = 0;
			for (int i = 0; docIdArr != null && i < docIdArr.length; i++) {
				docId = docId << 8 | (docIdArr[i] & 0xff);
			}
			setLatestDataPage(treeId, docId, new PageNumber(value));
			return true;
		case 5:
			spec.setNodeSize(value);
			return true;
		case 6:
			spec.setLayer((byte) value, null);
			return true;
		default:
			return false;
		}
	}

	// ---------------------------------------------------------------- files and directories

	public String getRelatviePath(String fullPath) {
		String home = DbEnvironment.getDataHome();
		if (home != null && fullPath.startsWith(home)) {
			return fullPath.substring(home.length());
		}
		return fullPath;
	}

	public String getFullPath(String relPath) {
		if (new File(relPath).isAbsolute()) {
			return relPath;
		}
		return DbEnvironment.getDataHome() + relPath;
	}

	// these two run under BTreeSpec's page-number lock, so they don't take this manager's lock
	public boolean checkTreeExistinCurrentDir(int treeId, int fileNumber) {
		return getStorage().curDirHasFile(BTreeIdManager.getInstance().getBTreeName(treeId), fileNumber);
	}

	public void addVirtualFile(int treeId, int fileNumber) {
		getStorage().addVirtualFile(BTreeIdManager.getInstance().getBTreeName(treeId), fileNumber);
	}
}
