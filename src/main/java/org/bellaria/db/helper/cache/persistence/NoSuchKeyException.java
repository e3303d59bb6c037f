package org.bellaria.db.helper.cache.persistence;

/**
 * Thrown by PersistenceListener.retrieve when the storage holds no value for the key. It is not a
 * CachePersistenceException: a miss is no storage error.
 */
public class NoSuchKeyException extends Exception {

	public NoSuchKeyException() {
		super();
	}

}
