package org.bellaria.db.index.btree.hbt;

/**
 * The HyperBTree jobs again, through the basic iterator.
 */
public class HyperBTreeBasicIteratorTest extends HyperBTreeTest {
	static {
		System.setProperty("bellaria.hbt.cachediterator", "false");
	}
}
