/*
 * Runs the Example class in its own JVM on a fresh home. Its merged output must show apple
 * committed as red and banana not found, and the state file must need no recovery. This JVM then
 * opens 0_fruit.db in the same home and must find the same two results on disk.
 */
package org.bellaria.db.transaction;

import static org.junit.Assert.*;

import java.io.File;

import org.bellaria.db.DBState;
import org.bellaria.db.KernelContext;
import org.bellaria.db.TestHome;
import org.bellaria.db.api.keys.StringKey;
import org.bellaria.db.example.Example;
import org.bellaria.db.helper.Config;
import org.bellaria.db.index.btree.BTree;
import org.junit.Test;

/** The README example runs in a JVM of its own; this one then opens the home it closed. */
public class RestartTest {
	static File home = TestHome.make("");

	@Test
	public void committedStaysAbortedGoesAfterCloseAndReopen() throws Exception {
		Process p = TestHome.jvm(Example.class, home.getPath()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The child's output is the assertion message, so a failing run shows what it printed.
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("apple -> red\n") && out.contains("banana -> (not found)\n"));
		assertFalse(DBState.getInstance().getNeedRecovery());

		BTree tree = new BTree();
		tree.open(new File(Config.getCurrentDBDirectory(), "0_fruit.db").getPath(), new KernelContext());
		assertEquals("red", new String((byte[]) tree.lookup(new StringKey("apple"), new KernelContext())));
		assertNull(tree.lookup(new StringKey("banana"), new KernelContext()));
		tree.close();
	}
}
