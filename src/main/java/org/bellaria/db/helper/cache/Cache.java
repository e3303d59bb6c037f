package org.bellaria.db.helper.cache;

import org.bellaria.db.helper.cache.algorithm.FIFO;
import org.bellaria.db.helper.cache.algorithm.LRU;
import org.bellaria.db.helper.cache.algorithm.ReplacementAlgorithm;
import org.bellaria.db.helper.cache.persistence.CachePersistenceException;
import org.bellaria.db.helper.cache.persistence.DummyPersistenceListener;
import org.bellaria.db.helper.cache.persistence.NoSuchKeyException;
import org.bellaria.db.helper.cache.persistence.PersistenceListener;

/**
 * This class provide the abstraction of cache structures that are based on
 * standard replacement algorithms (LRU, FIFO). The simplest form of a
 * standard-based cache can also act as a memory-only database.
 *
 */
public class Cache
{

//////////////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructs a memory-only cache with LRU replacement algorithm.
	 *
	 * @param cacheSize   the maximum number of elements this cache can retain
	 */
	public Cache(final int cacheSize)
	{
		this(cacheSize, null);
	}

	/**
	 * Constructs a memory-only cache with LRU replacement algorithm.
	 *
	 * @param cacheSize   the maximum number of elements this cache can retain
	 * @param name        name of the cache
	 */
	public Cache(final int cacheSize, final String name)
	{
		this(cacheSize, "LRU", name);
	}

	/**
	 * Constructs a memory-only cache with the specified replacement algorithm.
	 *
	 * @param cacheSize            the maximum number of elements this cache can retain
	 * @param algorithmName        "LRU" - Least Recently Used
	 *                             "FIFO" - First In First Out
	 * @param name name of the cache
	 */
	public Cache(final int cacheSize, final String algorithmName, final String name)
	{
		this(cacheSize, algorithmName, new DummyPersistenceListener(), name);
	}

	/**
	 * Constructs a cache with the specified replacement algorithm and persistence listener.
	 *
	 * @param cacheSize            the maximum number of elements this cache can retain
	 * @param algorithmName        "LRU" - Least Recently Used
	 *                             "FIFO" - First In First Out
	 * @param listener             the object that synchronize the contents between
	 *                             the cache and underlying persistent storage
	 * @param name name of the cache
	 */
	public Cache(final int cacheSize, final String algorithmName,
	             final PersistenceListener listener, final String name)
	{
		// null is rejected rather than replaced; the shorter constructors pass a
		// DummyPersistenceListener.
		if (listener == null)
			throw new IllegalArgumentException("listener must NOT be null");
		this.listener = listener;

		if (cacheSize <= 0)
			throw new IllegalArgumentException("cacheSize must be larger than 0");

		// A null algorithm name falls back to LRU. Names are compared case-sensitively, so "lru"
		// is rejected.
		if (algorithmName == null)
			this.algorithm = new LRU(cacheSize);
		else
		{
			if (algorithmName.equals("LRU"))
				this.algorithm = new LRU(cacheSize);
			else if (algorithmName.equals("FIFO"))
				this.algorithm = new FIFO(cacheSize);
			else
				throw new IllegalArgumentException("unknown replacement algorithm: " + algorithmName);
		}

		this.name = name;
		// Register this cache with CacheAdministrator.
		// This is done by calling the register() method of the instance obtained
		// with the getInstance() method of CacheAdministrator.
		// Please note register() call is de-activated by default, and it can be
		// activated by setting the system property '<code>org.bellaria.cache.enabletrace</code>'
		// to 'true', like the shown in the following example:
		// <pre>
		// java -Dorg.bellaria.cache.enabletrace=true xxxxx
		// </pre>
		// If the property is set to the 'true', caches will be traced using
		// their soft references, and they can be reported using 
		// the report() method of CacheAdministrator.
		administrator.register(this);
	}

//////////////////////////////////////////////////////////////////////////////////
// member variables
//////////////////////////////////////////////////////////////////////////////////

	protected final ReplacementAlgorithm algorithm;
	protected final PersistenceListener listener;

//////////////////////////////////////////////////////////////////////////////////
// static variables
//////////////////////////////////////////////////////////////////////////////////

	/**
	 * singleton instance of CacheAdministrator 
	 */
	private static CacheAdministrator administrator = CacheAdministrator.getInstance();

//////////////////////////////////////////////////////////////////////////////////
// public methods
//////////////////////////////////////////////////////////////////////////////////

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the previous name. Later administrator reports show the new one.
	 */
	public String setName(String name)
	{
		String oldName = this.name;
		this.name = name;

		return oldName;
	}

	/**
	 * Test if object is in cache.
	 *
	 * @param key an object that stands for the key of the cache element to be retrieved
	 *
	 * @return true if the object is in the cache; return false otherwise
	 *
	 * @throws CacheException
	 */
	public boolean containsKey(final Object key) throws CacheException
	{
		// The storage lookup runs while holding the algorithm lock, so a slow listener blocks
		// every other call on this cache.
		synchronized (this.algorithm)
		{
			if (this.algorithm.containsKey(key))
				return true;
			else
			{
				// A key found only in storage counts as present, but its value is discarded, not
				// loaded into memory.
				try
				{
					// Retrieve underlying storage
					this.listener.retrieve(key);
					// The key is in underlying storage
					return true;
				}
				catch (CachePersistenceException e)
				{
					throw new CacheException("retrieve value from underlying storage error", e);
				}
				catch (NoSuchKeyException e)
				{
					// Need not to put key/value pair into in-memory cache buffer,
					// because all retrieved data would be checked by persite/retrieval methods
					return false;
				}
			}
		}
	}

	/**
	 * Get an object from cache.
	 *
	 * @param key an object that stands for the key of the cache element to be retrieved
	 *
	 * @return the associated value of the key; return null if nothing matches to key.
	 *
	 * @throws CacheException
	 */
	public Object getFromCache(final Object key) throws CacheException
	{
		Object value = null;
		synchronized (this.algorithm)
		{
			if (this.algorithm.containsKey(key))
			{
				// The key has been found in in-memory cache
				value = this.algorithm.get(key);
			}
			else
			{
				// On a miss the value is read from storage and then put into memory, so the next
				// lookup of this key is served from memory.
				try
				{
					// Retrieve from underlying storage
					value = this.listener.retrieve(key);
				}
				catch (CachePersistenceException e)
				{
					throw new CacheException("retrieve value from underlying storage error", e);
				}
				catch (NoSuchKeyException e)
					{
						// Need not to put key/value pair into in-memory cache buffer,
						// because all retrieved data would be checked by persite/retrieval methods
						//
						// Return null as "Object not found in both in-memory / underlying storage"
						return null;
					}

				// Put the retrieved key/value pair into in-memory cache buffer
				this.algorithm.put(key, value);
			}
		}
		return value;
	}

	/**
	 * Put a key-value pair into cache.
	 *
	 * @param key an object that stands for the key of the cache element to be retrieved
   * @param value the object to be stored into cache with the key 
	 *
	 * @return the value that has been replaced; return null if nothing matches to key.
	 *
	 * @throws CacheException
	 */
	public Object putIntoCache(final Object key, final Object value) throws CacheException
	{
		// Only the in-memory side changes. The listener is not called, so the value is not written
		// to storage.
		synchronized (this.algorithm)
		{
			// Store key/value pair into in-memory cache
			return this.algorithm.put(key, value);
		}
	}

	/**
	 * Remove a certain cache entry from cache.
	 *
	 * @param key an object that stands for the key of the cache element to be removed
	 *
	 * @return the value that has been removed; return null if nothing matches to key.
	 *
	 * @throws CacheException
	 */
	public Object removeFromCache(final Object key) throws CacheException
	{
		// Storage is untouched, so a key still held there is loaded again by the next getFromCache
		// or reported by containsKey.
		synchronized (this.algorithm)
		{
			// remove from in-memory cache
			return this.algorithm.remove(key);
		}
	}

	/**
	 * Clear the in-memory cache (And, it won't erase records from underlying storage).
	 * The API is not intended for leaking in-memory against underlying storage.
	 *
	 */
	public void clearCache()
	{
		// remove from in-memory cache
		synchronized (this.algorithm)
		{
			this.algorithm.clear();
		}
	}

	/**
	 * Return the quantity of objects currently retained by this cache.
	 *
	 * @return the quantity of objects currently retained by this cache
	 */
	public int size()
	{
		synchronized (this.algorithm)
		{
			return algorithm.size();
		}
	}

	/**
	 * Return the in-memory size (the maxSize of the retained data elements) of the cache data structures.
	 *
	 * @return the in-memory size of this cache as a number of elements
	 */
	public int maxSize()
	{
		return algorithm.getSizeBoundary();
	}

//////////////////////////////////////////////////////////////////////////////////
// private variables
//////////////////////////////////////////////////////////////////////////////////

	private String name;

}
