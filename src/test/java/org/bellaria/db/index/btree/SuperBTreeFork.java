package org.bellaria.db.index.btree;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.bellaria.db.Db;
import org.bellaria.db.TestHome;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.lock.LockManager;

/**
 * A kernel home whose trees a class's main writes in a JVM of its own, so that the tests read them
 * back from disk.
 */
public class SuperBTreeFork {

	/** Makes a home with the settings and runs main.main() on it in a new JVM. */
	public static File run(Class main, String settings) throws Exception {
		File home = TestHome.make(settings), log = new File(home, "fork.log");
		Process p = TestHome.jvm(main).redirectErrorStream(true).redirectOutput(log).start();
		assertEquals(new String(Files.readAllBytes(log.toPath())), 0, p.waitFor());
		return home;
	}

	/** Closes the trees and the log, and ends the JVM. */
	public static void exit(AbstractBTree... trees) throws Exception {
		for (AbstractBTree t : trees) {
			t.close();
		}
		Db.closeLogFile();
		System.exit(0);
	}

	public static String data(String name) throws Exception {
		return new File(System.getProperty("bellaria.home"), "data/" + name).getPath();
	}

	/** Whether another locker is refused the lock on the tree right away. */
	public static boolean locked(AbstractBTree t, int mode) throws Exception {
		LockManager lm = Db.getLockManager();
		try {
			lm.put(lm.get(lm.id(), LockManager.LOCK_NOWAIT, LockManager.OBJECT_BTREE, (long) t.getBtreeId(), mode));
		} catch (BellaRiaException e) {
			assertEquals(140008, e.getErrorCode());
			return true;
		}
		return false;
	}
}
