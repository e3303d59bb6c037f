package org.bellaria.db.transaction;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.bellaria.db.Db;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.Config;
import org.junit.Test;

/** No transaction begins in read-only mode. */
public class ReadOnlyTest {
	static {
		try {
			File home = Files.createTempDirectory("ro").toFile();
			new File(home, "conf").mkdirs();
			Files.write(new File(home, Config.CONFIG_FILE).toPath(), "server.readonly=true\n".getBytes());
			System.setProperty("bellaria.home", home.getPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void beginInReadOnlyModeFails() throws Exception {
		try {
			Db.getTxnManager().beginTxn(null, 0);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(250000, e.getErrorCode());
		}
		assertEquals(0, Db.getTxnManager().getActiveTxns());
	}
}
