/*
 * Persists nothing: init, store, remove and clear do nothing, keys enumerates none, and retrieve
 * throws for every key.
 */
package org.bellaria.db.helper.cache.persistence;

import java.util.Collections;
import java.util.Enumeration;

public class DummyPersistenceListener implements PersistenceListener {
	
	public void init() throws CachePersistenceException {
	}

	public void store(Object key, Object value) 
	  throws CachePersistenceException {}

	/**
	 * Throws instead of returning null, since the interface allows null as a stored value.
	 */
	public Object retrieve(Object key) 
	  throws CachePersistenceException, NoSuchKeyException {
		throw new NoSuchKeyException();
	}

	public void remove(Object key) 
	  throws CachePersistenceException {}

	public void clear() 
     throws CachePersistenceException {}

	/**
	 * Returns an empty enumeration.
	 */
	public Enumeration keys() 
     throws CachePersistenceException { return Collections.emptyEnumeration(); }

}
