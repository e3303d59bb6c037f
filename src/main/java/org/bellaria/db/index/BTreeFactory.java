package org.bellaria.db.index;

import org.bellaria.db.index.btree.BTree;
import org.bellaria.db.index.btree.SuperBTree;
import org.bellaria.db.index.btree.hbt.HyperBTree;

/**
 * Creates an empty tree of the kind a tree type names (AbstractBTree.getType()).
 */
public class BTreeFactory {

	public static IDBIndex createBTree(short type) {
		switch (type) {
		case 5:
			return new SuperBTree();
		case 7:
			return new HyperBTree();
		default:
			return new BTree();
		}
	}
}
