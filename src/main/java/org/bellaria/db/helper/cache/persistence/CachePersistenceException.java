package org.bellaria.db.helper.cache.persistence;

/**
 * Checked exception thrown by a PersistenceListener on storage errors.
 */
public class CachePersistenceException extends Exception {

	public CachePersistenceException(String message) {
		super(message);
	}

}
