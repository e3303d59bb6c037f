/*
 * Tests FileUtil inside a JUnit temporary folder. It covers copying a tree with its timestamps,
 * copying a byte range into another file, removing files by regex, zipping and unzipping a file
 * with a kept prefix, and backups named by an extension suffix.
 */
package org.bellaria.db.helper;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String read(File f) throws IOException {
		return new String(FileUtil.readFileContents(f));
	}

	@Test
	public void copiesAndRemovesTrees() throws Exception {
		File src = tmp.newFolder("src");
		FileUtil.saveFile(src.getPath(), "a.txt", new ByteArrayInputStream("0123456789".getBytes()));
		new File(src, "sub").mkdir();
		FileUtil.saveFile(new File(src, "sub/b.log").getPath(), "log");
		File dst = new File(tmp.getRoot(), "dst");
		FileUtil.copyDirectory(src.getPath(), dst.getPath());
		assertEquals("0123456789", read(new File(dst, "a.txt")));
		assertEquals(new File(src, "a.txt").lastModified(), new File(dst, "a.txt").lastModified());
		// The size is summed over the whole tree: 10 bytes of a.txt plus 3 of sub/b.log.
		assertEquals(13, FileUtil.getFileOrDirectorySize(dst));

		File part = new File(tmp.getRoot(), "part");
		FileUtil.saveFile(part.getPath(), "abcdef");
		// The range 2 to 5 of "0123456789" is "234", three bytes ending before offset 5. It is
		// written over the target from offset 1, so "abcdef" becomes "a234ef".
		FileUtil.copyFile(new File(src, "a.txt").getPath(), 2, 5, part.getPath(), 1);
		assertEquals("a234ef", read(part));

		assertTrue(FileUtil.removeFiles(dst, ".*\\.log"));
		assertFalse(new File(dst, "sub/b.log").exists());
		assertTrue(new File(dst, "a.txt").exists());
		assertTrue(FileUtil.removeFileOrDirectory(dst));
		assertFalse(dst.exists());
		try {
			// part is a plain file, not a directory, so copyDirectory must throw IOException.
			FileUtil.copyDirectory(part.getPath(), dst.getPath());
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void zipsAndUnzipsAFile() throws Exception {
		String src = tmp.newFile("src").getPath(), dst = new File(tmp.getRoot(), "dst").getPath();
		FileUtil.saveFile(src, "0123456789");
		FileUtil.saveFile(dst, "abc");
		// the first 3 bytes come from the old dst, the rest from src
		FileUtil.zipFile(src, 3, dst);
		assertTrue(FileUtil.hasZipFile(dst));
		// zipFile replaces dst with its zipped form, so the plain file is gone while hasZipFile
		// finds the zip.
		assertFalse(new File(dst).exists());

		String out = new File(tmp.getRoot(), "out").getPath();
		FileUtil.unzipFile(dst, out, 12);
		// The unzipped data is "abc" plus "3456789", 10 bytes in all. Asking for 12 pads it with
		// two zero bytes, and a size of 0 keeps the 10 bytes as they are.
		assertEquals("abc3456789\0\0", read(new File(out)));
		FileUtil.unzipFile(dst, 0, dst);
		assertEquals("abc3456789", read(new File(dst)));

		try {
			FileUtil.unzipFile(new File(tmp.getRoot(), "none").getPath(), out, 4);
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void backsUpAndRestoresAFile() throws Exception {
		String f = tmp.newFile("f").getPath();
		FileUtil.saveFile(f, "old");
		FileUtil.backupFile(f, "bak");
		assertEquals("old", read(new File(f + ".bak")));
		FileUtil.saveFile(f, "broken");
		FileUtil.restoreFile(f, "bak");
		assertEquals("old", read(new File(f)));
		// restoreFile moves the backup back over f, so the .bak file no longer exists afterwards.
		assertFalse(new File(f + ".bak").exists());

		FileUtil.backupFile(f, "bak");
		FileUtil.clearBackupFile(f, "bak");
		assertFalse(new File(f + ".bak").exists());
		assertEquals("old", read(new File(f)));
	}
}
