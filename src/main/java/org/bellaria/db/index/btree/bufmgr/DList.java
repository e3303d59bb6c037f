package org.bellaria.db.index.btree.bufmgr;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Implement a double list object.
 */

class DList {

	// the double list implemented as a linked hash map
	private LinkedHashMap map;

	/**
	 * Construct the double list object.
	 * 
	 */

	DList() {
		// Entries iterate in insertion order. Re-adding an existing entry does not move it.
		map = new LinkedHashMap(1024 * 4);
	}

	// methods

	public synchronized Iterator getIterator() {
		return map.values().iterator();
	}

	public synchronized String toString() {
		return map.toString();
	}

	/**
	 * Add an item to the front of the list.
	 * 
	 * @param pageInfo
	 *            - The reference to the object to add.
	 */

	public synchronized void addFront(BufferedPageInfo pageInfo) {
		// Appends at the end of the insertion order. The entry is both key and value.
		map.put(pageInfo, pageInfo);
	}

	/**
	 * Remove the last item from the list.
	 * 
	 * @return The item to be removed. If null is returned no items left
	 */

	public synchronized BufferedPageInfo popBack() {
		// Takes the first entry in iteration order, the one added earliest. Returns null when the
		// list is empty.
		Iterator iter = map.values().iterator();
		if (iter.hasNext()) {
			BufferedPageInfo bpi = (BufferedPageInfo) iter.next();
			map.remove(bpi);
			return bpi;
		}
		return null;
	}

	/**
	 * Remove a specified entry from the list.
	 * 
	 * @param pageInfo
	 *            - THe object to remove.
	 */

	public synchronized void removeItem(BufferedPageInfo pageInfo) {
		map.remove(pageInfo);
	}

	/**
	 * Get the size of the list.
	 * 
	 * @return The size of the list.
	 */

	public synchronized int getSize() {
		return map.size();
	}
}
