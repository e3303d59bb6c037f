/*
 * Moves a TreeEnumerator's cursor. findLeftMostLeaf descends from a root to a leaf and starts the
 * cursor there. nextElement reads the key at the cursor and then advances the node index. Each
 * page is wrapped in a BTreePage and then released back to the buffer manager.
 */
package org.bellaria.db.index.btree;

import java.util.NoSuchElementException;

import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.Key;
import org.bellaria.db.index.btree.bufmgr.PageNumber;

public class TreeEnumeratorUtils {

	public static void findLeftMostLeaf(TreeEnumerator treeEnumerator,
			PageNumber root) throws BellaRiaException {
		BTreePage curPage = new BTreePage(treeEnumerator.getBtree()
				.getBtreeId(), root, treeEnumerator.getBtreeSpec(),
				treeEnumerator.getBuffer());
		// With no root page, the cursor is set to file 0, page -1, so it points at no page.
		if (curPage.getPage() == null) {
			treeEnumerator.setCurrentPageNumber(new PageNumber(treeEnumerator
					.getBtree().getBtreeId(), 0, -1));
			return;
		}
		treeEnumerator.getBuffer().releasePage(
				treeEnumerator.getBtree().getBtreeId(), root, false);
		while (true) {
			// Follows each inner page's nextPage down until a leaf is reached. The cursor then
			// starts at node 0 of that leaf.
			if (curPage.isLeaf()) {
				treeEnumerator.setCurrentPageNumber(new PageNumber(
						curPage.pageNumber));
				treeEnumerator.setNextNodeIndex(0);
				return;
			}
			curPage = new BTreePage(treeEnumerator.getBtree().getBtreeId(),
					curPage.nextPage, treeEnumerator.getBtreeSpec(),
					treeEnumerator.getBuffer());
			treeEnumerator.getBuffer().releasePage(
					treeEnumerator.getBtree().getBtreeId(),
					curPage.pageNumber, false);
		}
	}

	public static Object nextElement(TreeEnumerator treeEnumerator) {
		try {
			BTreePage leaf = new BTreePage(treeEnumerator.getBtree()
					.getBtreeId(), treeEnumerator.getCurrentPageNumber(),
					treeEnumerator.getBtreeSpec(), treeEnumerator.getBuffer());
			Key key = leaf.getNode(treeEnumerator.getNextNodeIndex()).getKey();
			treeEnumerator.getBuffer().releasePage(
					treeEnumerator.getBtree().getBtreeId(),
					leaf.pageNumber, false);
			// The index advances only after the key was read. On failure the catch block releases
			// the current page, and the enumeration ends with NoSuchElementException.
			treeEnumerator.setNextNodeIndex(treeEnumerator.getNextNodeIndex()+1);
			return key;
		} catch (Exception e) {
			treeEnumerator.getBuffer().releasePage(
					treeEnumerator.getBtree().getBtreeId(),
					treeEnumerator.getCurrentPageNumber(), false);
			throw new NoSuchElementException(
					"may this key is deleted by another thread");
		}
	}

}
