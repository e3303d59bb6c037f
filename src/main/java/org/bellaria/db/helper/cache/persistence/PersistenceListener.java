package org.bellaria.db.helper.cache.persistence;

import java.util.Enumeration;

/**
 * Storage hook behind a cache. A miss is reported by NoSuchKeyException rather than a null return,
 * because null may be a stored value. Each operation may fail with CachePersistenceException on
 * storage errors, so callers must handle it even for remove and clear.
 */
public interface PersistenceListener 
{
	  /**
     * Initializes the persistence listener.
     *
	    * @throws CachePersistenceException This exception is thrown when storage errors occur.
     */
	  void init() throws CachePersistenceException;

	  /**
     * Caches an item given a key.
     *
     * @param key The key with which the specified item is to be cached.
     * @param element The item to be cached.
	    * @throws CachePersistenceException This exception is thrown when storage errors occur.
     */
	  void store(Object key, Object element) throws CachePersistenceException;

	  /**
     * Returns the value stored for the specified key; or throws the NoSuchKeyException if no such mapping exists.
     *
     * @param key A key in the cache.
	    * @return The value for this key, or null (notice that null can also be value).
	    * @throws NoSuchKeyException This exception is thrown when no mapping exists for the specified key.
	    * @throws CachePersistenceException This exception is thrown when storage errors occur.
     */
	  Object retrieve(Object key) throws CachePersistenceException, NoSuchKeyException;

	  /**
	   * Removes an item for a key.
	   *
	   * @param key Key of the item to be removed from the cache.
	   * @throws CachePersistenceException This exception is thrown when storage errors occur.
	   */
	  void remove(Object key) throws CachePersistenceException;

	  /**
	   * Clears the cache, removing all items.
	   * @throws CachePersistenceException This exception is thrown when storage errors occur.
	   */
	  void clear() throws CachePersistenceException;

	  /**
	   * Enumerates stored items.
	   *
	   * @return An enumeration of the cache's keys.
	   * @throws CachePersistenceException This exception is thrown when storage errors occur.
	   */
	  Enumeration keys() throws CachePersistenceException;

}
