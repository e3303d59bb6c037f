/*
 * Makes a home with server.readonly=true in the static initializer, before any test; beginTxn must
 * then fail with error 250000 and leave no transaction active.
 */
package org.bellaria.db.transaction;

import static org.junit.Assert.*;


import org.bellaria.db.Db;
import org.bellaria.db.TestHome;
import org.bellaria.db.exception.BellaRiaException;
import org.junit.Test;

/** No transaction begins in read-only mode. */
public class ReadOnlyTest {
	static {
		TestHome.make("server.readonly=true\n");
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
