/*
 * Enumeration over a B-tree that exposes its cursor (the current leaf page number and the index of
 * the next node in it) plus the tree, spec and buffer, so that static helpers can position and
 * advance it.
 */
package org.bellaria.db.index.btree;

import java.util.Enumeration;

import org.bellaria.db.KernelContext;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.index.btree.bufmgr.PageNumber;

public interface TreeEnumerator extends Enumeration {

	public IBTree getBtree();

	public KernelContext getkContext();

	public PageBufferManager getBuffer();

	public PageNumber getCurrentPageNumber();

	public int getNextNodeIndex();

	public BTreeSpec getBtreeSpec();

	public void setNextNodeIndex(int nextNodeIndex);

	public void setCurrentPageNumber(PageNumber currentPageNumber);

}
