package org.bellaria.db.index.btree.bufmgr;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Process-wide registry of B-tree names, ids and opened tree objects. The maps are Hashtables, so
 * a null name, id or tree object throws NullPointerException.
 */
final class BTreeIdManager {

	// Class variables
	private static final BTreeIdManager _instance = new BTreeIdManager();

	//
	// Object variables
	//
	private final Map m_name2id;

	private final Map m_id2name;

	// hashmap of the open btree objects
	private final Map m_id2btree;

	/**
	 * Construct the object.
	 * 
	 */

	private BTreeIdManager() {
		// All three maps use the id as an Integer key, so remove() can clear an id from each of
		// them.
		m_name2id = new Hashtable();
		m_id2name = new Hashtable();
		m_id2btree = new Hashtable();
	}

	/**
	 * Get the one and only instance of the object.
	 * 
	 * @return The instance of the bindex manager.
	 */

	static BTreeIdManager getInstance() {
		return _instance;
	}

	/**
	 * Put—an entry for the specified bindex both names to ids and ids to names.
	 * This call is synchronized at object level.
	 * 
	 * @param btreeName
	 *            - The bindex name.
	 * @param id
	 *            - The bindex id.
	 */

	synchronized void put(String btreeName, int id) {
		// If a name is bound again to a new id, the old id keeps its entry in the id-to-name map.
		Integer boxedId = new Integer(id);
		m_name2id.put(btreeName, boxedId);
		m_id2name.put(boxedId, btreeName);
	}

	/**
	 * Put—an entry for the specified bindex as an open object into the list of
	 * open bindex objects. This call is synchronized at object level.
	 * 
	 * @param iBTreeId
	 *            - The bindex id.
	 * @param btree
	 *            - The open bindex object.
	 */

	synchronized void putOpenedBTree(int iBTreeId, Object btree) {
		Integer boxedId = new Integer(iBTreeId);
		// A tree object is stored only for an id already registered through put(); any other id is
		// ignored without notice.
		if (m_id2name.containsKey(boxedId)) {
			m_id2btree.put(boxedId, btree);
		}
	}

	/**
	 * Remove an entry for the specified bindex from both names to ids and ids to
	 * names. This call is synchronized at object level.
	 * 
	 * @param btreeName
	 *            - The bindex name.
	 */

	synchronized void remove(String btreeName) {
		Object id = m_name2id.remove(btreeName);
		// An unknown name does nothing.
		if (id != null) {
			m_id2name.remove(id);
			m_id2btree.remove(id);
		}
	}

	/**
	 * Find the id (if any) for the specified bindex. This call is synchronized
	 * at object level.
	 * 
	 * @param btreeName
	 *            - The bindex name.
	 * 
	 * @return The bindex id (may be null).
	 */

	synchronized Integer getBTreeId(String btreeName) {
		return (Integer) m_name2id.get(btreeName);
	}

	/**
	 * Find name for the specified bindex. This call is synchronized at object
	 * level.
	 * 
	 * @param iBTreeId
	 *            - The bindex id.
	 * 
	 * @return The bindex name (may be null).
	 */

	synchronized String getBTreeName(int iBTreeId) {
		return (String) m_id2name.get(new Integer(iBTreeId));
	}

	/**
	 * Returns the bindex manager object. This call is synchronized at object
	 * level.
	 * 
	 * @param iBTreeId
	 *            - The bindex id.
	 * 
	 * @return The open buffer manager object (may be null).
	 */

	synchronized Object getOpenedBTree(int iBTreeId) {
		return m_id2btree.get(new Integer(iBTreeId));
	}

	/**
	 * Get an iterator of all of the bindex names which are stored. This call is
	 * synchronized at object level.
	 * 
	 * @return The iterator of all of the current bindex names.
	 */

	synchronized Iterator getAllBTreeNames() {
		// The lock covers only creating the iterator. Iterating while another thread changes the
		// map can throw ConcurrentModificationException. The same holds for the other iterator
		// getters.
		return m_name2id.keySet().iterator();
	}

	/**
	 * Get an iterator of all of the bindex ids which are stored. This call is
	 * synchronized at object level.
	 * 
	 * @return The iterator of all of the current bindex ids.
	 */

	synchronized Iterator getAllBTreeIds() {
		return m_id2name.keySet().iterator();
	}

	/**
	 * Get an iterator of all of the open bindex objects which are stored. This
	 * call is synchronized at object level.
	 * 
	 * @return The iterator of all of the open bindex objects.
	 */

	synchronized Iterator getAllOpenedBTreeIds() {
		return m_id2btree.keySet().iterator();
	}
}
