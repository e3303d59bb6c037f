package org.bellaria.db.index.btree;

import java.util.ArrayList;
import java.util.Arrays;

import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.Key;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.index.btree.bufmgr.PageNumber;
import org.bellaria.db.log.logrecord.BTreeAddRemoveLogRecord;
import org.bellaria.db.log.logrecord.BTreeMergeLogRecord;
import org.bellaria.db.log.logrecord.BTreeMoveLogRecord;
import org.bellaria.db.log.logrecord.BTreeSplitLogRecord;

/**
 * A page of a B+Tree. Flag 2 marks a leaf, 1 an internal page. Nodes take nodeSize bytes each,
 * packed from the page end; the slot array keeps them in key order.
 * <ul>
 * <li>Leaf: node i points to its value, a DataNode at (page number, data node offset); nextPage is
 * the right sibling, pageInFile -1 on the last leaf.</li>
 * <li>Internal page: nextPage is the leftmost child, node i's page the child holding the keys from
 * key i up to key i+1.</li>
 * </ul>
 * prevPage is page 0 (the meta page) on the root and -1 on the other pages. A page found by
 * getLeaf knows the pages above it (path), which insert and delete walk back up.
 */
public class BTreePage extends AbstractPage {

	/** The page numbers from the root down to this page's parent. */
	ArrayList path = new ArrayList();

	public BTreePage(int treeId, PageNumber pn, BTreeSpec spec, PageBufferManager buffer) throws BellaRiaException {
		super(treeId, pn, spec, buffer);
	}

	/**
	 * Allocates and logs a new, empty internal page; it is returned pinned.
	 */
	public static BTreePage newPage(BTreeSpec spec, PageBufferManager buffer, KernelContext kc) throws BellaRiaException {
		BTreePage p = new BTreePage(spec.btree.getBtreeId(), allocate(spec, buffer, kc, 1, 0), spec, buffer);
		p.init(1, kc);
		return p;
	}

	public boolean isLeaf() {
		return page != null && getInt(BTreeSpec.OFF_FLAGS) == 2;
	}

	public void setLeaf() throws BellaRiaException {
		write(BTreeSpec.OFF_FLAGS, ByteTool.intToBytes(2));
	}

	public byte getKeyType() {
		return page[BTreeSpec.OFF_KEYTYPE];
	}

	void setKeyType(byte keyType) throws BellaRiaException {
		if (page[BTreeSpec.OFF_KEYTYPE] != keyType) {
			write(BTreeSpec.OFF_KEYTYPE, new byte[] { keyType });
		}
	}

	public int getCurrNodeNumbers() {
		return getCount();
	}

	public BTreeNode getNode(int i) throws BellaRiaException {
		return new BTreeNode(this, getSlot(i));
	}

	/** @return the index of the first key not below key. */
	int find(Key key) throws BellaRiaException {
		int lo = 0;
		int hi = getCount();
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (getNode(mid).getKey().compareTo(key) < 0) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	boolean found(int i, Key key) throws BellaRiaException {
		return i < getCount() && getNode(i).getKey().compareTo(key) == 0;
	}

	/** @return child i of an internal page, -1 being the leftmost. */
	PageNumber child(int i) throws BellaRiaException {
		return i < 0 ? nextPage : getNode(i).getPageNumber();
	}

	/**
	 * Descends from this page to the leaf where key belongs. The leaf comes back pinned on its own,
	 * also when this page is the leaf; the pages on the way are released.
	 */
	public BTreePage getLeaf(Key key, KernelContext kContext, byte mode) throws BellaRiaException {
		BTreePage p = new BTreePage(getTreeId(), pageNumber, btreeSpec, buffer);
		p.path = new ArrayList(path);
		while (!p.isLeaf()) {
			int i = p.find(key);
			BTreePage c = new BTreePage(getTreeId(), p.child(p.found(i, key) ? i : i - 1), btreeSpec, buffer);
			c.path = p.path;
			c.path.add(p.pageNumber);
			p.release(false);
			p = c;
		}
		return p;
	}

	/**
	 * @return the leaf node of key below this page, or null.
	 */
	public BTreeNode search(Key key, KernelContext kContext) throws BellaRiaException {
		BTreePage leaf = getLeaf(key, kContext, (byte) 3);
		int i = leaf.find(key);
		BTreeNode node = leaf.found(i, key) ? leaf.getNode(i) : null;
		leaf.release(false);
		return node;
	}

	/**
	 * Adds the keys between min and max (either may be null), starting at this leaf and going on
	 * along the leaves.
	 */
	public void searchKeys(Key minKey, Key maxKey, boolean includeMinKey, boolean includeMaxKey, KernelContext kContext, ArrayList keys)
			throws BellaRiaException {
		scan(minKey, maxKey, includeMinKey, includeMaxKey, kContext, keys, true);
	}

	/** Adds the keys, or the raw values, between min and max. */
	void scan(Key minKey, Key maxKey, boolean includeMinKey, boolean includeMaxKey, KernelContext kContext, ArrayList out, boolean keys)
			throws BellaRiaException {
		int i = minKey == null ? 0 : find(minKey);
		if (minKey != null && !includeMinKey && found(i, minKey)) {
			i++;
		}
		BTreePage p = this;
		while (true) {
			for (; i < p.getCount(); i++) {
				BTreeNode node = p.getNode(i);
				Key key = node.getKey();
				int c = maxKey == null ? -1 : key.compareTo(maxKey);
				if (c > 0 || c == 0 && !includeMaxKey) {
					break;
				}
				out.add(keys ? (Object) key : node.getData(kContext));
			}
			PageNumber next = p.nextPage;
			boolean end = i < p.getCount() || next.getPageInFile() == -1;
			if (p != this) {
				p.release(false);
			}
			if (end) {
				return;
			}
			p = new BTreePage(getTreeId(), next, btreeSpec, buffer);
			i = 0;
		}
	}

	/**
	 * Stores a value under key in this leaf. A new key's node may split the page, and the split
	 * goes up the path. Mode 0 replaces the value of a key that is there already, other modes
	 * refuse it; a HyperBTree (type 7) adds the value to the key's chain of values.
	 *
	 * @return the new root, or null when the root stays
	 */
	public PageNumber insert(Key key, byte[] value, short mode, KernelContext kContext) throws BellaRiaException {
		setLogInfo(kContext);
		int i = find(key);
		PageNumber root = null;
		if (found(i, key)) {
			BTreeNode node = getNode(i);
			if (getType() == 7) {
				DataPage.appendValue(btreeSpec, buffer, node, value, kContext);
				return null;
			}
			if ((mode & 1) != 0) {
				throw new BellaRiaException(110017, "Key " + key + " already exists.");
			}
			int[] v = DataPage.storeValue(btreeSpec, buffer, value, false, kContext);
			byte[] ref = ByteTool.copyByteArray(page, node.getNodeOffset() + BTreeSpec.NODE_OFF_PAGENUMBER, 7);
			ByteTool.intToBytes(ref, 0, v[0]);
			ByteTool.shortToBytes(ref, 5, (short) v[1]);
			write(node.getNodeOffset() + BTreeSpec.NODE_OFF_PAGENUMBER, ref);
			DataPage.freeValue(btreeSpec, buffer, node.getPageNumber(), node.getDataNodeOffset(), kContext);
		} else {
			BTreeNode.checkKeySize(key.toBytes());
			setKeyType(key.getKeyType());
			int[] v = DataPage.storeValue(btreeSpec, buffer, value, getType() == 7, kContext);
			PageNumber pn = new PageNumber(v[0]);
			pn.setTreeId(getTreeId());
			root = insertNode(i, key, pn, (short) v[1], kContext);
		}
		dirty();
		return root;
	}

	/**
	 * Puts a node at index i, splitting this page when it is full.
	 */
	PageNumber insertNode(int i, Key key, PageNumber pn, short dataOff, KernelContext kc) throws BellaRiaException {
		int n = getCount();
		if (n < btreeSpec.getNodeOrder()) {
			putNode(i, key.toBytes(), pn, dataOff, kc);
			return null;
		}
		boolean leaf = isLeaf();
		int m = n / 2;
		BTreeNode mid = getNode(m);
		Key sep = mid.getKey();
		int midOverflow = mid.isOverflowKey() ? getInt(mid.getNodeOffset() + BTreeSpec.NODE_HEADER_SIZE) : -1;
		BTreePage right = newPage(btreeSpec, buffer, kc);
		right.setKeyType(getKeyType());
		split(right, m, leaf ? m : m + 1);
		if (leaf) {
			right.setNextPage(nextPage);
			setNextPage(right.pageNumber);
		} else {
			// the middle key goes up; its child becomes the right page's leftmost child
			right.setNextPage(mid.getPageNumber());
			if (midOverflow > 0) {
				freeChain(midOverflow);
			}
		}
		if (i <= m) {
			putNode(i, key.toBytes(), pn, dataOff, kc);
		} else {
			right.putNode(i - m - (leaf ? 0 : 1), key.toBytes(), pn, dataOff, kc);
		}
		PageNumber root;
		if (path.isEmpty()) {
			BTreePage r = newPage(btreeSpec, buffer, kc);
			r.setKeyType(getKeyType());
			r.setPrevPage(prevPage);
			setPrevPage(new PageNumber(-1));
			r.setNextPage(pageNumber);
			r.putNode(0, sep.toBytes(), right.pageNumber, (short) 0, kc);
			root = r.pageNumber;
			r.release(true);
		} else {
			BTreePage parent = parent();
			root = parent.insertNode(parent.find(sep), sep, right.pageNumber, (short) 0, kc);
			parent.release(true);
		}
		right.release(true);
		return root;
	}

	private BTreePage parent() throws BellaRiaException {
		BTreePage parent = new BTreePage(getTreeId(), (PageNumber) path.get(path.size() - 1), btreeSpec, buffer);
		parent.path = new ArrayList(path.subList(0, path.size() - 1));
		parent.setLogInfo(txnId, needLog);
		return parent;
	}

	/** Writes a node at index i: inline keys with the slot, longer keys through overflow pages. */
	void putNode(int i, byte[] key, PageNumber pn, short dataOff, KernelContext kc) throws BellaRiaException {
		int size = btreeSpec.getNodeSize();
		boolean overflow = BTreeSpec.NODE_HEADER_SIZE + key.length > size;
		BTreeNode node = BTreeNode.createNewBTreeNode(this, upperBound - size, key, pn);
		node.setFlags((byte) (overflow ? 2 : 0));
		node.setDataNodeOffset(dataOff);
		insertSlot(i, size, overflow ? null : ByteTool.append(node.getHeader(), key), isLeaf());
		if (overflow) {
			node.setInternalNode(key, kc);
		}
	}

	/**
	 * Keeps nodes [0, lindex) here and moves nodes [rindex, n) to the right page, as the redo of
	 * BTreeSplitLogRecord does.
	 */
	private void split(BTreePage right, int lindex, int rindex) throws BellaRiaException {
		int size = btreeSpec.getNodeSize();
		byte[] before = page.clone();
		if (needLog) {
			new BTreeSplitLogRecord(getTreeId(), pageNumber.getPageNumber(), txnId, (short) lindex, (short) rindex,
					right.pageNumber.getPageNumber(), before, (short) size, getType()).log();
		}
		short rUB = (short) BTreeSpec.PAGE_SIZE;
		short rLB = BTreeSpec.PAGE_HEADER_SIZE;
		for (int k = rindex; k < getCount(); k++) {
			rUB -= size;
			System.arraycopy(before, getSlot(k), right.page, rUB, size);
			ByteTool.shortToBytes(right.page, rLB, rUB);
			rLB += 2;
		}
		ByteTool.shortToBytes(right.page, BTreeSpec.OFF_LOWERBOUND, rLB);
		ByteTool.shortToBytes(right.page, BTreeSpec.OFF_UPPERBOUND, rUB);
		System.arraycopy(before, BTreeSpec.OFF_FLAGS, right.page, BTreeSpec.OFF_FLAGS, 4);
		for (int k = 0; k < lindex; k++) {
			short off = (short) (BTreeSpec.PAGE_SIZE - (k + 1) * size);
			System.arraycopy(before, ByteTool.bytesToShort(before, BTreeSpec.PAGE_HEADER_SIZE + 2 * k, btreeSpec.isMsbFirst()), page, off, size);
			ByteTool.shortToBytes(page, BTreeSpec.PAGE_HEADER_SIZE + 2 * k, off);
		}
		ByteTool.shortToBytes(page, BTreeSpec.OFF_LOWERBOUND, (short) (BTreeSpec.PAGE_HEADER_SIZE + 2 * lindex));
		ByteTool.shortToBytes(page, BTreeSpec.OFF_UPPERBOUND, (short) (BTreeSpec.PAGE_SIZE - size * lindex));
		readHeader();
		right.readHeader();
	}

	/**
	 * Deletes key and its value from this leaf. A page left less than half full is merged with a
	 * sibling when both fit in one page, and the merge goes up the path.
	 *
	 * @return success, and the new root: null when it stays, pageInFile -1 when the tree is empty
	 */
	public OperResult delete(Key key, KernelContext kContext) throws BellaRiaException {
		setLogInfo(kContext);
		int i = find(key);
		if (!found(i, key)) {
			return new OperResult(false, null);
		}
		BTreeNode node = getNode(i);
		DataPage.freeValue(btreeSpec, buffer, node.getPageNumber(), node.getDataNodeOffset(), kContext);
		removeNode(i);
		PageNumber root = rebalance(kContext);
		dirty();
		return new OperResult(true, root);
	}

	/**
	 * Drops node i: the node at the upper bound moves into its place.
	 */
	void removeNode(int i) throws BellaRiaException {
		BTreeNode node = getNode(i);
		if (node.isOverflowKey()) {
			freeChain(getInt(node.getNodeOffset() + BTreeSpec.NODE_HEADER_SIZE));
		}
		int size = btreeSpec.getNodeSize();
		int hole = node.getNodeOffset();
		short ub = upperBound;
		if (needLog) {
			new BTreeAddRemoveLogRecord(getTreeId(), pageNumber.getPageNumber(), txnId, BTreeAddRemoveLogRecord.REMOVE_FLAG, hole,
					ByteTool.copyByteArray(page, hole, size), getType()).log();
		}
		Arrays.fill(page, hole, hole + size, (byte) 0);
		if (hole != ub) {
			byte[] moved = ByteTool.copyByteArray(page, ub, size);
			if (needLog) {
				new BTreeMoveLogRecord(getTreeId(), pageNumber.getPageNumber(), txnId, ub, hole, size, moved, getType()).log();
			}
			System.arraycopy(moved, 0, page, hole, size);
		}
		removeSlot(i, (short) (ub + size), ub, hole);
	}

	/**
	 * After a node was removed: frees an emptied root, or merges this page with a sibling.
	 *
	 * @return the new root, or null
	 */
	private PageNumber rebalance(KernelContext kc) throws BellaRiaException {
		int n = getCount();
		if (path.isEmpty()) {
			if (n > 0) {
				return null;
			}
			free(false);
			if (isLeaf()) {
				PageNumber empty = new PageNumber(-1);
				empty.setTreeId(getTreeId());
				return empty;
			}
			// the only child becomes the root
			BTreePage c = new BTreePage(getTreeId(), nextPage, btreeSpec, buffer);
			c.setLogInfo(txnId, needLog);
			c.setPrevPage(prevPage);
			c.release(true);
			return c.pageNumber;
		}
		int order = btreeSpec.getNodeOrder();
		if (n >= order / 2) {
			return null;
		}
		BTreePage parent = parent();
		int c = -1;
		while (c < parent.getCount() && parent.child(c).getPageNumber() != pageNumber.getPageNumber()) {
			c++;
		}
		boolean isLeft = c >= 0;
		if (!isLeft && parent.getCount() == 0) {
			parent.release(false);
			return null;
		}
		BTreePage s = new BTreePage(getTreeId(), parent.child(isLeft ? c - 1 : c + 1), btreeSpec, buffer);
		s.setLogInfo(txnId, needLog);
		BTreePage left = isLeft ? s : this;
		BTreePage right = isLeft ? this : s;
		boolean leaf = isLeaf();
		int sepIdx = isLeft ? c : c + 1;
		if (left.getCount() + right.getCount() + (leaf ? 0 : 1) > order) {
			s.release(false);
			parent.release(false);
			return null;
		}
		if (!leaf) {
			// the parent's key comes down in front of the right page's leftmost child
			left.putNode(left.getCount(), parent.getNode(sepIdx).getKey().toBytes(), right.nextPage, (short) 0, kc);
		}
		if (needLog) {
			new BTreeMergeLogRecord(getTreeId(), pageNumber.getPageNumber(), txnId, isLeft, s.pageNumber.getPageNumber(),
					page.clone(), s.page.clone(), (short) btreeSpec.getNodeSize(), getType()).log();
		}
		// as the merge redo does: the right page's nodes go below the left page's
		int size = btreeSpec.getNodeSize();
		short lb = left.lowerBound;
		short ub = left.upperBound;
		for (int k = 0; k < right.getCount(); k++) {
			ub -= size;
			System.arraycopy(right.page, right.getSlot(k), left.page, ub, size);
			ByteTool.shortToBytes(left.page, lb, ub);
			lb += 2;
		}
		ByteTool.shortToBytes(left.page, BTreeSpec.OFF_LOWERBOUND, lb);
		ByteTool.shortToBytes(left.page, BTreeSpec.OFF_UPPERBOUND, ub);
		left.readHeader();
		if (leaf) {
			left.setNextPage(right.nextPage);
		}
		right.free(false);
		s.release(true);
		parent.removeNode(sepIdx);
		PageNumber root = parent.rebalance(kc);
		parent.release(true);
		return root;
	}
}
