/*
 * Opens a tree under a home whose settings switch the server to read-only. It checks that a store
 * and a delete are each refused with the same error code, while a lookup still runs and answers.
 */
package org.bellaria.db.index.btree;

import static org.junit.Assert.*;

import java.io.File;

import org.bellaria.db.KernelContext;
import org.bellaria.db.TestHome;
import org.bellaria.db.api.keys.StringKey;
import org.bellaria.db.exception.BellaRiaException;
import org.junit.Test;

/** A tree takes no changes in read-only mode, and still answers. */
public class BTreeReadOnlyTest {
	/**
	 * Every test in the class shares the one home made from this setting.
	 */
	static File home = TestHome.make("server.readonly=true\n");

	@Test
	public void storeAndDeleteFail() throws Exception {
		BTree tree = new BTree();
		KernelContext kc = new KernelContext();
		tree.open(new File(home, "data/1_ro.db").getPath(), kc);
		try {
			tree.store(new StringKey("a"), "1".getBytes(), (short) 1, kc);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(250000, e.getErrorCode());
		}
		try {
			tree.delete(new StringKey("a"), kc);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(250000, e.getErrorCode());
		}
		// The refused store left nothing behind, so the lookup of its key finds no value.
		assertNull(tree.lookup(new StringKey("a"), kc));
		tree.close();
	}
}
