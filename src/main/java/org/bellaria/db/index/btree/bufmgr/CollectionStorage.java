/*
 * Tracks a collection's directories: a fixed primary directory, an ordered list of extended
 * directories, and a current directory. Adding a directory appends it and makes it current.
 * Removing one makes the list's last entry current, or the primary directory when the list is
 * empty.
 */
package org.bellaria.db.index.btree.bufmgr;

import java.util.LinkedList;

public class CollectionStorage {

	private String primaryDir;

	LinkedList extendedDirs;

	private String currentDir;

	/**
	 * Takes the list and current directory as given, without checking one against the other.
	 */
	public CollectionStorage(String primaryDir, LinkedList extendedDirs,
			String currentDir) {
		this.primaryDir = primaryDir;
		this.extendedDirs = extendedDirs;
		this.currentDir = currentDir;
	}

	public CollectionStorage(String primaryDir) {
		this.primaryDir = primaryDir;
		extendedDirs = new LinkedList();
		currentDir = primaryDir;
	}

	public void addExtendedDir(String dirToAdd) {
		extendedDirs.addLast(dirToAdd);
		currentDir = dirToAdd;
	}

	public void removeExtendedDir(String extendedDir) {
		extendedDirs.remove(extendedDir);
		// fall back to the primary directory when no extended one is left
		currentDir = extendedDirs.isEmpty() ? primaryDir
				: (String) extendedDirs.getLast();
	}

	public String getPrimaryDirectory() {
		return primaryDir;
	}

	public String getCurrentDirectory() {
		return currentDir;
	}

	/**
	 * Returns the live list, so changes made through it do not update currentDir.
	 */
	public LinkedList getExtendedDirectory() {
		return extendedDirs;
	}

}
