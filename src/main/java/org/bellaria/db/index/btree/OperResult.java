package org.bellaria.db.index.btree;

import org.bellaria.db.index.btree.bufmgr.PageNumber;

/**
 * The outcome of a delete: whether it found the key, and the new root of the tree - null when the
 * root did not change, a page number with page -1 when the tree became empty.
 */
public class OperResult {
	public boolean success;
	public PageNumber newRoot;

	public OperResult(boolean success, PageNumber newRoot) {
		this.success = success;
		this.newRoot = newRoot;
	}
}
