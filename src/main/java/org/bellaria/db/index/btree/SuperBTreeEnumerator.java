package org.bellaria.db.index.btree;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.Key;
import org.bellaria.db.index.btree.bufmgr.PageNumber;

/**
 * Enumerates the key paths of a SuperBTree.
 */
public class SuperBTreeEnumerator implements Enumeration
{
	SuperBTree nBTree;
	KernelContext kContext;
	/**
	 * One slot per layer, 0-based here, while SuperBTree levels are 1-based.
	 */
	int[] nextNodeIndexes;
	PageNumber[] currentPageNumbers;
	Key[] keys; // [ Layers]

	public SuperBTreeEnumerator(SuperBTree nBTree, KernelContext kContext) throws BellaRiaException
	{
		this.nBTree = nBTree;
		this.kContext = kContext;
		init();
	}

	private void init() throws BellaRiaException
	{

		nextNodeIndexes = new int[nBTree.getLayers()];
		currentPageNumbers = new PageNumber[nextNodeIndexes.length];
		keys = new Key[nextNodeIndexes.length];
		PageNumber root = new PageNumber(nBTree.getTopRoot());
		resetLayers(0, root);
	}

	/**
	 * Positions the given layer and all layers below it on their left most
	 * nodes.
	 * 
	 * @param layer The layer where the root node lies
	 * @param root
	 * @exception BellaRiaException BellaRiaException
	 */
	private void resetLayers(int layer, PageNumber root) throws BellaRiaException
	{
		PageNumber tmpRoot = new PageNumber(root);
		for(int i = layer; i < nextNodeIndexes.length; i++)
		{
			BTreePage bPage = nBTree.findLeftMostLeaf(tmpRoot);
			currentPageNumbers[i] = new PageNumber(bPage.getPageNumber());
			// An empty subtree stops positioning. That layer's page number stays on the empty
			// page.
			if(bPage.getPage() == null)// Empty tree
				break;
			nextNodeIndexes[i] = 0;
			if(i < nextNodeIndexes.length - 1)
			{
				BTreeNode node = bPage.getNode(nextNodeIndexes[i]);
				// i here is 0-based and this branch runs only for layers above the last. So i
				// never equals the layer count, and convertValue always returns a page number.
				tmpRoot = new PageNumber((PageNumber) nBTree.convertValue(node.getData(kContext), i));
			}
			bPage.release(false);
		}
	}

	/**
	 * Moves the given layer to its next node.
	 * 
	 * @return true if the end of the tree of this layer is reached
	 */
	private boolean moveNextNode(int layer, BTreePage bPage) throws BellaRiaException
	{
		// Returns true when this layer is exhausted, which makes the layer above advance.
		nextNodeIndexes[layer]++;
		if(nextNodeIndexes[layer] == bPage.getCurrNodeNumbers())
		{
			// At the end of the top layer this stores the -1 page that hasMoreElements checks.
			currentPageNumbers[layer] = bPage.nextPage;
			if(bPage.nextPage.getPageInFile() == -1)// end of tree
				return true;
			bPage = new BTreePage(nBTree.getBtreeId(), currentPageNumbers[layer], nBTree.btreeSpec,
					nBTree.getBuffer());
			nextNodeIndexes[layer] = 0;
		}

		if(layer < nextNodeIndexes.length - 1)
		{
			BTreeNode node = bPage.getNode(nextNodeIndexes[layer]);
			PageNumber root = (PageNumber) nBTree.convertValue(node.getData(kContext), layer);
			// Moving to another node of this layer repositions every lower layer on the leftmost
			// node of the new subtree.
			resetLayers(layer + 1, root);
		}
		if(nextNodeIndexes[layer] == 0)// the caller releases the old page, this is the new one
			bPage.release(false);
		return false;
	}

	/**
	 * Returns the next element in this enumeration.
	 * 
	 * @return Key[] the key path
	 */
	public Object nextElement()
	{

		boolean changeTree = false;
		try
		{
			// Works like an odometer. The last layer always advances, and a higher layer advances
			// only when the layer below it has run out.
			for(int i = nextNodeIndexes.length - 1; i >= 0; i--)
			{
				BTreePage bPage = new BTreePage(nBTree.getBtreeId(), currentPageNumbers[i],
						nBTree.btreeSpec, nBTree.getBuffer());
				try
				{
					keys[i] = bPage.getNode(nextNodeIndexes[i]).getKey();

					if(i == nextNodeIndexes.length - 1 || changeTree)
					{
						changeTree = moveNextNode(i, bPage);
					}
				} finally
				{
					bPage.release(false);
				}
			}
		} catch(Exception e)
		{
			throw new NoSuchElementException("Maybe this element is deleted by another thread");
		}

		// The same array is returned on every call. Callers that keep a path must copy it.
		return keys;
	}

	/**
	 * Tests if this enumeration contains more elements.
	 *
	 * @return <code>true<code> if and only if this enumeration object contains at
	 * least one more element to provide; <code>false<code> otherwise.
	 */
	public boolean hasMoreElements()
	{
		// Only the top layer is checked. Lower layers are always reset when it advances.
		return currentPageNumbers[0].getPageInFile() > -1;
	}
}
