/*
 * Reruns four HyperBTreeTest jobs with bellaria.hbt.cachediterator set to "false", so that lookup
 * hands out the basic iterator. HyperBTreeTest.write prepares the trees first.
 */
package org.bellaria.db.index.btree.hbt;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HyperBTree jobs that read and remove through lookup's iterator, again through the basic one.
 */
public class HyperBTreeBasicIteratorTest {
	static {
		// Set while the class loads, before any lookup runs; the lookup job reads the property
		// back to choose the iterator class it expects.
		System.setProperty("bellaria.hbt.cachediterator", "false");
	}

	final HyperBTreeTest jobs = new HyperBTreeTest();

	@BeforeClass
	public static void write() throws Exception {
		HyperBTreeTest.write();
	}

	@Test
	public void lookup() throws Exception {
		jobs.manyValuesUnderOneKeyAndOneValueUnderManyKeys();
	}

	@Test
	public void removeAlongALongChain() throws Exception {
		jobs.longChainReadAndDeletedByDocument();
	}

	@Test
	public void removeAtHeadMiddleAndEnd() throws Exception {
		jobs.deleteOneValue();
	}

	@Test
	public void endsAtAnUnreadableValue() throws Exception {
		jobs.valueThatIsNoNodeIdAndUnreadableValue();
	}
}
