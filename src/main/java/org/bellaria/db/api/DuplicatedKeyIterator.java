package org.bellaria.db.api;

import java.util.Iterator;

/**
 * Iterates the values stored under one key of a tree that allows duplicated keys.
 */
public interface DuplicatedKeyIterator extends Iterator {

	/**
	 * Ends the iteration and gives back what the iterator holds.
	 */
	public void close();
}
