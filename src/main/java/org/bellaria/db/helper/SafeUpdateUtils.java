/*
 * Groups three file-safety mechanisms. An instance backs up a list of files through FileUtil, then
 * either restores them or clears the backups; both act only after a complete backupFiles call. The
 * static writeToDisk can write to a temporary ".ibk" file, which commitWrite then renames over the
 * original or rollbackWrite deletes. lockDir takes an OS file lock on a lock file inside a
 * directory and records the path in lockedDirs until DirLock.release.
 */
package org.bellaria.db.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLock;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.bellaria.db.exception.BellaRiaException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SafeUpdateUtils {

	private static final String DEFAULT_TEMP_EXT = "ibk";

	public static final Object bmObj = new Object();

	/**
	 * True only after every file in the list was backed up; it gates restoreFiles and clearFiles,
	 * which each reset it so they act once.
	 */
	private boolean restoreBackuped = false;

	private String tempFileExt = DEFAULT_TEMP_EXT;

	private String[] nameList = {};

	private static final Logger logger = Logger
			.getLogger(org.bellaria.db.helper.SafeUpdateUtils.class);

	/** Directories this process holds a DirLock on, by the path given to lockDir. */
	private static final Set lockedDirs = Collections.synchronizedSet(new HashSet());

	public void backupFiles(String[] nameList, String tmpExt)
			throws IOException {
		this.tempFileExt = tmpExt;
		backupFiles(nameList);
	}

	private void backupFiles(String[] nameList) throws IOException {
		if (nameList == null) {
			return;
		}

		// Cleared before any copying so that a failure part way leaves restoring disabled.
		restoreBackuped = false;

		this.nameList = new String[nameList.length];
		System.arraycopy(nameList, 0, this.nameList, 0, nameList.length);

		int i = 0;
		try {
			for (; i < nameList.length; i++) {
				FileUtil.backupFile(nameList[i], tempFileExt);
			}
		} catch (IOException e) {
			this.nameList = new String[0];
			throw e;
		}

		restoreBackuped = true;
	}

	public void restoreFiles() {
		if (nameList == null) {
			return;
		}
		if (!restoreBackuped) {
			return;
		}

		// Each file is restored on its own; a failed one is logged and the rest are still tried.
		for (int i = 0; i < nameList.length; i++) {
			try {
				FileUtil.restoreFile(nameList[i], tempFileExt);
			} catch (IOException e) {
				logger.error(e);
				System.err.println(e.getMessage());
			}
		}

		restoreBackuped = false;
	}

	public void clearFiles() {
		if (nameList == null) {
			return;
		}
		if (!restoreBackuped) {
			return;
		}

		for (int i = 0; i < nameList.length; i++) {
			FileUtil.clearBackupFile(nameList[i], tempFileExt);
		}

		nameList = new String[0];
		restoreBackuped = false;
	}

	static Document parse(InputSource input) throws IOException, SAXException {
		DOMParser parser = new DOMParser();
		// don't resolve external entities
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.parse(input);
		return parser.getDocument();
	} 

	/**
	 * Synchronized on the class, like commitWrite and rollbackWrite. Example: "conf.xml" with
	 * writeToTempFile true writes obj.toString() as UTF-8 into "conf.xml.ibk".
	 */
	public static synchronized void writeToDisk(Object obj, String filename,
			boolean writeToTempFile) throws IOException {
		String diskfile = filename;
		if (writeToTempFile) {
			diskfile = filename + "." + DEFAULT_TEMP_EXT;
		}

		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(diskfile);
			fo.write(getUTFBytes(obj.toString()));
			fo.flush();
		} catch (UnsupportedEncodingException e) {
			logger.error(e);
		} finally {
			if (fo != null) {
				fo.close();
			}
		}
	}

	public static synchronized void commitWrite(String filename)
			throws BellaRiaException {
		String tmpFilename = filename + "." + DEFAULT_TEMP_EXT;
		File tmpFile = new File(tmpFilename);
		File orgFile = new File(filename);
		// The original is deleted first because File.renameTo can fail when the target exists; if
		// the rename then fails, only the temp file remains.
		if (orgFile.exists()) {
			orgFile.delete();
			
		}
		if (tmpFile.renameTo(orgFile) == false) { // can't commit
			throw new BellaRiaException(
					340050,
					"Can't rename a temp file. "
							+ "The File is "
							+ tmpFilename
							+ ". You should rename it to "
							+ filename
							+ " manually.");
		}
	}

	public static synchronized void rollbackWrite(String filename) {
		String tmpFilename = filename + '.' + DEFAULT_TEMP_EXT;
		File tmpFile = new File(tmpFilename);
		tmpFile.delete();
	}

	public static synchronized long genGUID() {
		Random rnd = new Random();
		return rnd.nextLong();
	}

	/**
	 * Returns null when path is not an existing directory, when the lock file cannot be opened, or
	 * on interrupt. Otherwise it blocks, retrying every 2 seconds, until the lock is granted, also
	 * while another thread of this process holds it.
	 */
	public static DirLock lockDir(String path, boolean share) {

		// The trailing separator makes "/data" and "/data/" one key for lockedDirs and the
		// interned monitor, and lets LOCK_FILE be appended directly.
		if (!path.endsWith(File.separator)) path += File.separator;

		File file = new File(path);

		if (!file.exists() || !file.isDirectory()) return null;

		// Equal interned strings are one object, so threads locking the same directory wait here,
		// including while the holder sleeps between retries.
		synchronized (path.intern()) {
			for (;;) {
				RandomAccessFile lockfile = null;
				try {
					String mode = "rw";
					// A shared lock needs a readable channel and an exclusive one a writable one;
					// in "r" mode a missing lock file throws, and lockDir returns null.
					if (share) mode = "r";
					// While this process holds the lock, the file is not opened again: closing a
					// second handle would drop the lock of the first.
					if (!lockedDirs.contains(path)) {
						lockfile = new RandomAccessFile(path + DirLock.LOCK_FILE,
								mode);
						FileLock lock = lockfile
								.getChannel()
								.tryLock(0L, Long.MAX_VALUE, share); 
						if (lock != null) {
							lockedDirs.add(path);
							return new DirLock(lockfile, path);
						}
						lockfile.close();
					}
				} catch (IOException e) {
					if (lockfile != null) {
						try {
							lockfile.close();
						} catch (IOException ie) {
							ie.printStackTrace();
						}
						lockfile = null;
					}
					return null;
				}

				try { 
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return null;
				}
			} 
		} 
	}

	private static byte[] getUTFBytes(String s)
			throws UnsupportedEncodingException {
		return s.getBytes("UTF-8");
	}

	public static class DirLock {
		public static final String LOCK_FILE = "~lockfile";
		String path;
		RandomAccessFile lock;

		public DirLock(RandomAccessFile lock, String path) {
			this.lock = lock;
			this.path = path;
		}

		/**
		 * Closing the file drops the OS lock; removing the path afterwards lets the next lockDir
		 * call in this process open the file again.
		 */
		public void release() {
			try {
				lock.close();
			} catch (IOException e) {
			}                       
			lockedDirs.remove(path);
		}
	}

}
