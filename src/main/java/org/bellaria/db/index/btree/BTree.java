package org.bellaria.db.index.btree;

import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.Key;
import org.bellaria.db.index.btree.bufmgr.PageNumber;

/**
 * A B+Tree with one value per key.
 */
public class BTree extends AbstractBTree {

	private static final Logger logger = Logger.getLogger(BTree.class);

	/** Bytes of a doc id in page headers and log records. */
	public static final int DOCID_SIZE = 3;

	public BTree() {
		super();
	}

	public short getType() {
		return 1;
	}

	/**
	 * @return the raw value of key in the tree under root, or null
	 */
	protected byte[] lookup(Key key, PageNumber root, KernelContext kContext) throws BellaRiaException {
		BTreePage rootPage = new BTreePage(id, root, btreeSpec, getBuffer());
		if (rootPage.getPage() == null) {
			return null;
		}
		BTreeNode node = rootPage.search(key, kContext);
		rootPage.release(false);
		return node == null ? null : node.getData(kContext);
	}

	/**
	 * Adds the raw values of the keys between minKey and maxKey in the tree under root to values;
	 * either bound may be null.
	 */
	protected void rangeLookup(Key minKey, Key maxKey, boolean includeMinKey, boolean includeMaxKey, PageNumber root,
			ArrayList values, KernelContext kContext) throws BellaRiaException {
		if (!checkKeyPair(minKey, maxKey)) {
			return;
		}
		BTreePage page;
		if (minKey == null) {
			page = findLeftMostLeaf(root);
		} else {
			page = new BTreePage(id, root, btreeSpec, getBuffer());
			if (page.getPage() != null) {
				BTreePage leaf = page.getLeaf(minKey, kContext, (byte) 3);
				page.release(false);
				page = leaf;
			}
		}
		if (page.getPage() != null) {
			page.scan(minKey, maxKey, includeMinKey, includeMaxKey, kContext, values, false);
			page.release(false);
		}
	}

	/**
	 * Gets the value of a key.
	 *
	 * @return the value, decoded by the converter if one is set; null if the key isn't there.
	 */
	public Object lookup(Key key, KernelContext kContext) throws BellaRiaException {
		kContext.checkLock(getBTreeName());
		try {
			return decodeFromByteArray(lookup(key, getTopRoot(), kContext), key);
		} finally {
			doFinalJob();
		}
	}

	/**
	 * Gets the values of the keys between minKey and maxKey, in key order. One bound may be null
	 * for an open end.
	 */
	public ArrayList rangeLookup(Key minKey, Key maxKey, boolean includeMinKey, boolean includeMaxKey, KernelContext kContext)
			throws BellaRiaException {
		kContext.checkLock(getBTreeName());
		ArrayList values = new ArrayList();
		try {
			rangeLookup(minKey, maxKey, includeMinKey, includeMaxKey, getTopRoot(), values, kContext);
		} finally {
			doFinalJob();
		}
		for (int i = 0; i < values.size(); i++) {
			values.set(i, decodeFromByteArray((byte[]) values.get(i), null));
		}
		return values;
	}

	/**
	 * @return the keys of the tree in order, or null if the tree can't be read.
	 */
	public Enumeration keys(KernelContext kContext) {
		try {
			kContext.checkLock(getBTreeName());
			return new BTreeEnumerator(this, btreeSpec, buffer, kContext);
		} catch (BellaRiaException e) {
			logger.error(e);
			return null;
		}
	}

	/**
	 * Frees every page of the tree under root, with the overflow pages of its keys and, with
	 * bfirst, the values of its leaves.
	 */
	protected void delSubTreeCore(PageNumber root, boolean bfirst, KernelContext kContext) throws BellaRiaException {
		BTreePage page = new BTreePage(id, root, btreeSpec, getBuffer());
		if (page.getPage() == null) {
			return;
		}
		page.setLogInfo(kContext);
		if (!page.isLeaf()) {
			delSubTreeCore(page.nextPage, bfirst, kContext);
		}
		for (int i = 0; i < page.getCurrNodeNumbers(); i++) {
			BTreeNode node = page.getNode(i);
			if (!page.isLeaf()) {
				delSubTreeCore(node.getPageNumber(), bfirst, kContext);
			} else if (bfirst) {
				DataPage.freeValue(btreeSpec, getBuffer(), node.getPageNumber(), node.getDataNodeOffset(), kContext);
			}
			if (node.isOverflowKey()) {
				page.freeChain(page.getInt(node.getNodeOffset() + BTreeSpec.NODE_HEADER_SIZE));
			}
		}
		page.free(true);
		page.release(true);
	}

	protected AbstractBTree GenerateClonedBTree() throws BellaRiaException {
		return new BTree();
	}

	protected void copyData(AbstractBTree newBTree, KernelContext kContext) throws BellaRiaException {
		try {
			acquire(kContext, 1);
			newBTree.acquire(kContext, 2);
			Enumeration keys = keys(kContext);
			if (keys == null)
				throw new BellaRiaException(110000, "The keys of " + getBTreeName() + " cannot be enumerated.");
			while (keys.hasMoreElements()) {
				Key key = (Key) keys.nextElement();
				newBTree.store(key, lookup(key, getTopRoot(), kContext), (short) 0, kContext);
			}
		} finally {
			newBTree.release(kContext);
			release(kContext);
		}
	}
}
