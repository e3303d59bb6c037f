/*
 * Tests SafeUpdateUtils' two-step writes (write aside, then commit or roll back) and its backups
 * of several files under one extension. It also covers a directory lock that blocks a second
 * taker, and AbstractControlFile through State, a control file holding one XML value.
 */
package org.bellaria.db.helper;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

public class SafeUpdateUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String read(String f) throws Exception {
		return new String(FileUtil.readFileContents(new File(f)), "UTF-8");
	}

	@Test
	public void writeThenCommitOrRollback() throws Exception {
		String f = tmp.newFile("state").getPath();
		FileUtil.saveFile(f, "old");
		// writeToDisk stages the text beside the target and leaves the target as "old". The é
		// checks that the text round-trips as UTF-8.
		SafeUpdateUtils.writeToDisk("new \u00e9", f, true);
		assertEquals("old", read(f));
		SafeUpdateUtils.commitWrite(f);
		assertEquals("new \u00e9", read(f));
		assertFalse(new File(f + ".ibk").exists());

		SafeUpdateUtils.writeToDisk("newer", f, true);
		SafeUpdateUtils.rollbackWrite(f);
		assertEquals("new \u00e9", read(f));
		assertFalse(new File(f + ".ibk").exists());
		// After a rollback there is nothing staged, so commitWrite fails with 340050, the backup
		// file copy error.
		try {
			SafeUpdateUtils.commitWrite(f);
			fail();
		} catch (org.bellaria.db.exception.BellaRiaException e) {
			assertEquals(340050, e.getErrorCode());
		}
	}

	@Test
	public void backsUpAndRestoresFiles() throws Exception {
		String a = tmp.newFile("a").getPath(), b = tmp.newFile("b").getPath();
		FileUtil.saveFile(a, "A");
		FileUtil.saveFile(b, "B");
		SafeUpdateUtils s = new SafeUpdateUtils();
		s.backupFiles(new String[] {a, b}, "icb");
		FileUtil.saveFile(a, "A2");
		FileUtil.saveFile(b, "B2");
		s.restoreFiles();
		assertEquals("A", read(a));
		assertEquals("B", read(b));

		s.backupFiles(new String[] {a, b}, "icb");
		FileUtil.saveFile(a, "A3");
		// clearFiles drops the backups, so the later restoreFiles brings nothing back and a keeps
		// "A3".
		s.clearFiles();
		s.restoreFiles();
		assertEquals("A3", read(a));
		assertFalse(new File(a + ".icb").exists() || new File(b + ".icb").exists());
	}

	@Test
	public void secondThreadWaitsForTheDirLock() throws Exception {
		String dir = tmp.getRoot().getPath();
		SafeUpdateUtils.DirLock first = SafeUpdateUtils.lockDir(dir, false);
		SafeUpdateUtils.DirLock[] second = new SafeUpdateUtils.DirLock[1];
		// lockDir blocks while the directory is held, so the thread is still alive after 500 ms
		// and only returns once first is released.
		Thread t = new Thread(() -> second[0] = SafeUpdateUtils.lockDir(dir, false));
		t.start();
		t.join(500);
		assertTrue(t.isAlive());
		first.release();
		t.join(5000);
		assertNotNull(second[0]);
		second[0].release();
	}

	/** A control file with one value, as FrControlFile keeps its lsns. */
	static class State extends AbstractControlFile {
		String lsn;

		State(String dir) {
			super(dir, "state.conf");
		}

		public void init() {
			lsn = "1:0";
		}

		public boolean readFromDisk() {
			// readFromDisk answers readState's result, with the visitor setting lsn from an Lsn
			// element.
			return readState("State", new NodeVisitor() {
				protected boolean readFromNode(Node node) {
					if (node.getNodeName().equals("Lsn"))
						lsn = XmlUtils.getTextValue(node);
					return true;
				}
			});
		}

		public String toString() {
			return "<?xml version=\"1.0\" ?>\n<State>\n  <Lsn>" + lsn + "</Lsn>\n</State>";
		}
	}

	@Test
	public void controlFileWritesAndReadsItsState() throws Exception {
		String dir = tmp.getRoot().getPath();
		State s = new State(dir);
		assertFalse(s.fileExists());
		// No file exists yet, so reading fails and lsn keeps the value set by init.
		assertFalse(s.readFromDisk());
		s.lsn = "3:128";
		assertTrue(s.writeToDisk());
		assertEquals(new File(dir, "state.conf").getPath(), s.getControlFilePath());

		State t = new State(dir);
		assertTrue(t.readFromDisk());
		assertEquals("3:128", t.lsn);

		FileUtil.saveFile(s.getControlFilePath(), "<Other><Lsn>9:9</Lsn></Other>");
		// A wrong root element and cut-off XML must both make readFromDisk return false.
		assertFalse(t.readFromDisk());
		FileUtil.saveFile(s.getControlFilePath(), "<State><Lsn>");
		assertFalse(t.readFromDisk());
		// the temp file can't be written: the old file stays
		assertTrue(new File(s.getControlFilePath() + ".ibk").mkdir());
		// A directory at the .ibk path makes the staged write fail, and the target keeps its old
		// content.
		assertFalse(s.writeToDisk());
		assertEquals("<State><Lsn>", read(s.getControlFilePath()));
	}
}
