package org.bellaria.db.index.btree.bufmgr;

public interface IChangeTracker {

	/**
	 * event triggered on flushing a page to disk
	 * 
	 * @param iBTreeId
	 *            the updated btreeid
	 * @param pageData
	 *            page content
	 */
	void onChange(int iBTreeId, Object pageData);

	/**
	 * event triggered on closing an IBTree object
	 * 
	 * @param iBTreeId
	 *            the updated btreeid
	 */
	void onClose(int iBTreeId);

}
