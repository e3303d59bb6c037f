package org.bellaria.db.index.btree;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.bellaria.db.Db;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.lock.LockManager;

/**
 * A kernel home whose trees a class's main writes in a JVM of its own, so that the tests read them
 * back from disk.
 */
public class SuperBTreeFork {

	/** A new home with the given settings; bellaria.home is set to it for this JVM. */
	public static File home(String settings) throws Exception {
		File home = Files.createTempDirectory("hyper").toFile();
		new File(home, "conf").mkdirs();
		new File(home, "data").mkdirs();
		try (FileWriter w = new FileWriter(new File(home, "conf/bellaria.properties"))) {
			w.write(settings);
		}
		System.setProperty("bellaria.home", home.getPath());
		return home;
	}

	/** Runs main.main() in a new JVM on home. */
	public static void run(Class main, File home) throws Exception {
		File log = new File(home, "fork.log");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dbellaria.home=" + home, main.getName()).redirectErrorStream(true).redirectOutput(log).start();
		assertEquals(new String(Files.readAllBytes(log.toPath())), 0, p.waitFor());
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
