package org.bellaria.db.index.btree;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.bellaria.db.KernelContext;
import org.bellaria.db.api.keys.StringKey;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.Config;
import org.junit.Test;

/** A tree takes no changes in read-only mode, and still answers. */
public class BTreeReadOnlyTest {
	static File home;
	static {
		try {
			home = Files.createTempDirectory("btreero").toFile();
			new File(home, "conf").mkdirs();
			new File(home, "data").mkdirs();
			Files.write(new File(home, Config.CONFIG_FILE).toPath(), "server.readonly=true\n".getBytes());
			System.setProperty("bellaria.home", home.getPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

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
		assertNull(tree.lookup(new StringKey("a"), kc));
		tree.close();
	}
}
