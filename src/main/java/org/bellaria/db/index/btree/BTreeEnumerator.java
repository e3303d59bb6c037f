/*
 * Walks the leaves of a B+Tree from left to right, holding a position as a leaf page number and a
 * node index within it. The constructor hands the root to TreeEnumeratorUtils, and nextElement
 * delegates to it, passing this enumerator, whose getters and setters expose that position.
 * hasMoreElements moves the position past used-up leaves along the nextPage links.
 */
package org.bellaria.db.index.btree;

import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.index.btree.bufmgr.PageNumber;

/**
 * Enumerates the keys of a B+Tree in order, leaf by leaf along the nextPage links.
 */
public class BTreeEnumerator implements TreeEnumerator
{
	private IBTree btree;
	private BTreeSpec btreeSpec;
	private PageBufferManager buffer;
	private KernelContext kContext;
	private PageNumber currentPageNumber;
	/**
	 * Index of the next node to return within the current leaf; it goes back to 0 on each move to
	 * the next leaf.
	 */
	private int nextNodeIndex;

	public BTreeEnumerator(IBTree btree, BTreeSpec btreeSpec, PageBufferManager buffer, KernelContext kContext)
			throws BellaRiaException
	{
		this.btree = btree;
		this.btreeSpec = btreeSpec;
		this.buffer = buffer;
		this.kContext = kContext;
		TreeEnumeratorUtils.findLeftMostLeaf(this, btreeSpec.getRootPageNumber());
	}

	/**
	 * Moves to the next leaf when the current one has no node left.
	 */
	public boolean hasMoreElements()
	{
		try
		{
			// A pageInFile of -1 is the link past the last leaf, so the loop ends there with
			// false.
			while(currentPageNumber.getPageInFile() != -1)
			{
				BTreePage page = new BTreePage(btree.getBtreeId(), currentPageNumber, btreeSpec, buffer);
				int count = page.getCurrNodeNumbers();
				// The link is copied before releasePage, while the page is still fixed.
				PageNumber next = new PageNumber(page.nextPage);
				buffer.releasePage(btree.getBtreeId(), page.pageNumber, false);
				// With 3 nodes and index 3 the leaf is used up, so the loop moves on to the next
				// leaf.
				if(nextNodeIndex < count)
					return true;
				currentPageNumber = next;
				nextNodeIndex = 0;
			}
		} catch(Exception e)
		{
			// a leaf that can't be read ends the enumeration
		}
		return false;
	}

	public Object nextElement()
	{
		return TreeEnumeratorUtils.nextElement(this);
	}

	public IBTree getBtree()
	{
		return btree;
	}

	public KernelContext getkContext()
	{
		return kContext;
	}

	public PageBufferManager getBuffer()
	{
		return buffer;
	}

	public PageNumber getCurrentPageNumber()
	{
		return currentPageNumber;
	}

	public int getNextNodeIndex()
	{
		return nextNodeIndex;
	}

	public BTreeSpec getBtreeSpec()
	{
		return btreeSpec;
	}

	public void setNextNodeIndex(int nextNodeIndex)
	{
		this.nextNodeIndex = nextNodeIndex;
	}

	public void setCurrentPageNumber(PageNumber currentPageNumber)
	{
		this.currentPageNumber = currentPageNumber;
	}
}
