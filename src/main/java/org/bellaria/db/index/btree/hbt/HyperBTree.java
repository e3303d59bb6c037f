package org.bellaria.db.index.btree.hbt;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bellaria.db.KernelContext;
import org.bellaria.db.api.DuplicatedKeyIterator;
import org.bellaria.db.api.keys.NodeId;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.IDuplicatedKeyBTree;
import org.bellaria.db.index.Key;
import org.bellaria.db.index.btree.AbstractBTree;
import org.bellaria.db.index.btree.BTreeNode;
import org.bellaria.db.index.btree.BTreePage;
import org.bellaria.db.index.btree.bufmgr.PageNumber;

/**
 * A B+Tree whose keys may carry several values, each a NodeId, kept as a chain of data nodes per
 * key. Lookups return a DuplicatedKeyIterator over that chain.
 */
public class HyperBTree extends AbstractBTree implements IDuplicatedKeyBTree{

	private static final Logger logger = Logger.getLogger(HyperBTree.class);

	public HyperBTree(){
		super();
	}

	public short getType() {
		return 7;
	}

	protected AbstractBTree GenerateClonedBTree() throws BellaRiaException {
		return new HyperBTree();
	}
	protected void copyData(AbstractBTree newBTree, KernelContext kContext) throws BellaRiaException{
		try{
			// Both trees are held for the whole copy. The finally block releases them in reverse
			// order of acquisition.
			acquire(kContext, 1);
			newBTree.acquire(kContext, 2);
			Enumeration keys = keys(kContext);
			if(keys == null)
				throw new BellaRiaException(110000, "The keys of " + getBTreeName() + " cannot be enumerated.");
			Iterator it = null;
			Key key = null;
			Object object = null;
			while(keys.hasMoreElements()){
				key = (Key)keys.nextElement();
				it = lookup(key, kContext);
				while(it.hasNext()){
					object = it.next();
					// Every value is stored on its own under the same key, so the copy keeps all
					// duplicates of a key.
					newBTree.store(key, object, (short) 0, kContext);
				}
				((DuplicatedKeyIterator) it).close();
			}
		}finally{
			newBTree.release(kContext);
			release(kContext);
		}
	}
	
	/**
	 * delete a key and the given value in the hyper B+Tree.
	 * 
	 * @param key : key to be deleted.
	 * @param value : node id to be deleted.
	 * @return true for the successful delete, false if the value was not found.
	 * @throws BellaRiaException : failed by other reasons.
	 */
	public boolean delete(Key key, Object value, KernelContext kContext) throws BellaRiaException{		
		kContext.checkLock(getBTreeName());
		// Only NodeId values can be matched. A bad value throws before the tree is marked
		// modified.
		if (value == null || !(value instanceof NodeId)){
			throw new BellaRiaException(111000,
					"the value is invalid , maybe null or not node id type.");
		}
		// The tree is marked modified even when no matching value is found.
		getBTreeSpec().setModified(true);
			
			NodeId nodeid = (NodeId)value;
			NodeId tmpId = null;
			
			DuplicatedKeyIterator dki = 
				lookup(key, kContext);	
			try{
			while(dki.hasNext()){
				tmpId = (NodeId)dki.next();
				// Only the first equal value is removed. Further equal duplicates under the same
				// key stay.
				if (tmpId.equals(nodeid)){
					dki.remove();
					return true;
				}
			}		
			return false;
			}
			finally{
				// The iterator is closed on both return paths and on exceptions.
				dki.close();
			}
	}
		
	/**
	 * delete all keys' nodeids .
	 * this is a costly method , please call this method very carefully.
	 * 
	 * @param docId : which document's nodeids to be deleted.
	 * @return : how many nodeids (for all nodeids' nodes) have been deleted.
	 * @throws BellaRiaException : this operation failed by other resons.
	 */
	public int delete(int docId, KernelContext kContext) throws BellaRiaException{
		kContext.checkLock(getBTreeName());
		getBTreeSpec().setModified(true);
		try{
			// The tree stays held across the scan of every key. The result is the sum of per-key
			// counts; with three keys matching 2, 0 and 1 values, 3 is returned.
			acquire(kContext, 2);
			int ret = 0;
			Enumeration enuKeys = keys(kContext);
			if(enuKeys == null)
				throw new BellaRiaException(110000, "The keys of " + getBTreeName() + " cannot be enumerated.");
			Key key = null;
			while(enuKeys.hasMoreElements()){
				key = (Key)enuKeys.nextElement();
				ret = ret + delete(key, docId, kContext);
			}
			return ret;
		}
		finally{
			release(kContext);
		}			
	}
	
	/**
	 * delete all keys' nodes with the given nodeids' nodes for the given key .
	 * this is a costly method , please call this method very carefully.
	 * 
	 * @param key : the key whose node's nodeid to be deleted.
	 * @param docId : which document's nodeids to be deleted.
	 * @return : how many nodeids (for all nodeids' nodes) have been deleted.
	 * @throws BellaRiaException : this operation failed by other resons.
	 */
	public int delete(Key key, int docId, KernelContext kContext) 
	throws BellaRiaException{
		kContext.checkLock(getBTreeName());
		getBTreeSpec().setModified(true);					
		int ret = 0;		
		NodeId nodeid = null;
		DuplicatedKeyIterator dki;
		dki = lookup(key, kContext);
		try{
		while(dki.hasNext()){
			nodeid = (NodeId)dki.next();
			// Values are matched by document id alone, so every node of that document under this
			// key is removed.
			if (nodeid.getDocId() == docId){
				dki.remove();
				ret++;
			}
		}
		}
		finally{
			dki.close();
		}
		return ret;			
	}

	/**
	 * get all nodeids on the tree with the given key.
	 * 
	 * @param key the key whose values to be returned.
	 * @return A DuplicatedKeyIterator containing the values with specific key.
	 */
	public DuplicatedKeyIterator lookup(Key key, KernelContext kContext)
	throws BellaRiaException {
		kContext.checkLock(getBTreeName());	
		HyperBTreeIterator it = null;
		// The iterator is created before the search. An empty tree or a missing key returns it
		// uninitialised, which reports no values.
		it = HyperBTreeIterator.createIterator(this, kContext);
		try{
			PageNumber root = getTopRoot();
			BTreePage rootPage = new BTreePage(id, root, btreeSpec, buffer);
			if (rootPage.getPage() == null) {
				return it;
			}
			BTreeNode n = rootPage.search(key, kContext);
			if (n != null){
				NodePosition firstNode = new NodePosition(
						n.getPageNumber().getPageNumber(), n.getDataNodeOffset());
				it.initIterator(firstNode);
			}
			// Only the root page is released here. The iterator opens and releases data pages
			// itself as it reads.
			buffer.releasePage(id, rootPage.pageNumber, false); // release the root page.
		}finally{
			doFinalJob();
		}	
		return it;
	}
	
	/**
	 * get all nodeids on the tree with key in the given range.
	 * 
	 * @param minKey : the min. key.
	 * @param maxKey : the max. key.
	 * @param includeMinKey : whether the minKey is in the iterator.
	 * @param includeMaxKey : whether the maxKey is in the iterator.
	 * @return A list holding one DuplicatedKeyIterator for each key in the range.
	 * @throws BellaRiaException : search failed.
	 */
	public ArrayList rangeLookup(Key minKey, Key maxKey,
			boolean includeMinKey, boolean includeMaxKey, KernelContext kContext)
			throws BellaRiaException {
		kContext.checkLock(getBTreeName());
		// Each key in the range gets its own lookup iterator, in the order of the key list.
		ArrayList keys = rangeLookupKeys(minKey, maxKey, includeMinKey,
				includeMaxKey, kContext);

		try {
			ArrayList newList = new ArrayList(keys.size());
			DuplicatedKeyIterator it = null;
			for(int i = 0; i < keys.size(); ++i){
				Key key = (Key)keys.get(i);
				it = lookup(key, kContext);
				newList.add(it);
			}
			return newList;
		} catch (Exception ee) {
			logger.error(ee);
			String details = "Converter failed in Hyper BTree to decode : "
					+ ee.toString() + ".";
			throw new BellaRiaException(920003,
					details);
		}
	}
	
	public ArrayList rangeLookupKeys(Key minKey, Key maxKey,
			boolean includeMinKey, boolean includeMaxKey, KernelContext kContext)
			throws BellaRiaException {
		kContext.checkLock(getBTreeName());
		// This list is filled with keys, not values.
		ArrayList values = new ArrayList();		
		try {
			PageNumber root = getTopRoot();
			rangeLookupKeys(minKey, maxKey, includeMinKey, includeMaxKey, root,
					values, kContext);
		} finally {
			doFinalJob();
		}
		return values;
	}

	public ArrayList rangeLookup(Key minKey, Key maxKey, KernelContext kContext) throws BellaRiaException {
		kContext.checkLock(getBTreeName());
		// Both bounds are inclusive.
		return rangeLookup(minKey, maxKey, true, true, kContext);
	}
	
	/**
	 * iterator all keys on the tree.
	 * 
	 * @return A enumeration containing all keys on the tree.
	 */
	public Enumeration keys(KernelContext kContext) {
		// If the lock check fails, the error is logged and null is returned instead of thrown.
		try{
		kContext.checkLock(getBTreeName());
		return new HyperBTreeEnumerator(this, btreeSpec, buffer, kContext);
		}catch(BellaRiaException e){
			logger.error(e);
			return null;
		}
	}
	
	protected void rangeLookupKeys(Key minKey, Key maxKey, boolean includeMinKey, boolean includeMaxKey, 
			PageNumber root, ArrayList values, KernelContext kContext) throws BellaRiaException{
		// When checkKeyPair rejects the bounds, nothing is added to the list.
		if (!checkKeyPair(minKey, maxKey))
			return;
		BTreePage page;
		// find start page.
		if (minKey == null) {
			// A null minKey means the scan starts at the leftmost leaf.
			page = findLeftMostLeaf(root);
		}
		else {
			page = new BTreePage(id, root, btreeSpec, getBuffer());
			if(page.getPage() != null){
				// The root is released only after descending to the leaf, and only when it held a
				// page.
				page = page.getLeaf(minKey, kContext, (byte) 3);
				// release the root page.
				getBuffer().releasePage(id, root, false); 
			}				
		}
		// search through pages.
		if(page.getPage() != null){
			page.searchKeys(minKey, maxKey,
					includeMinKey, includeMaxKey, kContext, values);				
			// release the page.
			getBuffer().releasePage(id, page.pageNumber, false);
		}
	}
}
