package org.bellaria.db.helper.cache;

import org.bellaria.db.helper.cache.algorithm.MeasurableFIFO;
import org.bellaria.db.helper.cache.algorithm.MeasurableLRU;
import org.bellaria.db.helper.cache.algorithm.MeasurableReplacementAlgorithm;
import org.bellaria.db.helper.cache.measurable.Measurable;
import org.bellaria.db.helper.cache.measurable.SizeTooLargeException;
import org.bellaria.db.helper.cache.persistence.CachePersistenceException;
import org.bellaria.db.helper.cache.persistence.DummyPersistenceListener;
import org.bellaria.db.helper.cache.persistence.NoSuchKeyException;
import org.bellaria.db.helper.cache.persistence.PersistenceListener;

/**
 * This class provide the abstraction of measurable cache structures that are based on
 * standard replacement algorithms (LRU, FIFO). That's to say, all elements need be taken
 * care of by cache should implenment the Measurable interface.
 *
 */
public class MeasurableCache implements Measurable
{

//////////////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructs a memory-only cache with LRU replacement algorithm.
	 *
	 * @param cacheSizeInBytes   the maximum size of data elements this cache can retain (in bytes)
	 */
	public MeasurableCache(final long cacheSizeInBytes)
	{
		this(cacheSizeInBytes, null);
	}

	/**
	 * Constructs a memory-only cache with LRU replacement algorithm.
	 *
	 * @param cacheSizeInBytes   the maximum size of data elements this cache can retain (in bytes)
	 * @param name        name of the cache
	 */
	public MeasurableCache(final long cacheSizeInBytes, final String name)
	{
		this(cacheSizeInBytes, "LRU", name);
	}

	/**
	 * Constructs a memory-only cache with the specified replacement algorithm.
	 *
	 * @param cacheSizeInBytes            the maximum size of data elements this cache can retain (in bytes)
	 * @param algorithmName        "LRU" - Least Recently Used
	 *                             "FIFO" - First In First Out
	 * @param name name of the cache
	 */
	public MeasurableCache(final long cacheSizeInBytes, final String algorithmName, final String name)
	{
		this(cacheSizeInBytes, algorithmName, new DummyPersistenceListener(), name);
	}

	/**
	 * Constructs a cache with the specified replacement algorithm and persistence listener.
	 *
	 * @param cacheSizeInBytes            the maximum size of data elements this cache can retain (in bytes)
	 * @param algorithmName        "LRU" - Least Recently Used
	 *                             "FIFO" - First In First Out
	 * @param listener             the object that synchronize the contents between
	 *                             the cache and underlying persistent storage
	 * @param name name of the cache
	 */
	public MeasurableCache(final long cacheSizeInBytes, final String algorithmName,
	             final PersistenceListener listener, final String name)
	{
		// null is rejected rather than replaced; the shorter constructors pass a
		// DummyPersistenceListener.
		if (listener == null)
			throw new IllegalArgumentException("listener must NOT be null");
		this.listener = listener;

		// The bound is a byte count, not an element count; zero or negative is rejected.
		if (cacheSizeInBytes <= 0)
			throw new IllegalArgumentException("cacheSizeInBytes must be larger than 0");

		// A null algorithm name falls back to LRU. Names are compared case-sensitively, so "lru"
		// is rejected.
		if (algorithmName == null)
			this.algorithm = new MeasurableLRU(cacheSizeInBytes);
		else
		{
			if (algorithmName.equals("LRU"))
				this.algorithm = new MeasurableLRU(cacheSizeInBytes);
			else if (algorithmName.equals("FIFO"))
				this.algorithm = new MeasurableFIFO(cacheSizeInBytes);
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

	protected final MeasurableReplacementAlgorithm algorithm;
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
	public boolean containsKey(final Measurable key) throws CacheException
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
	public Measurable getFromCache(final Measurable key) throws CacheException
	{
		synchronized (this.algorithm)
		{
			if (this.algorithm.containsKey(key))
				// The key has been found in in-memory cache
				return this.algorithm.get(key);
			else
			{
				// The stored value is cast to Measurable, so a value of any other type ends this
				// call with ClassCastException.
				try
				{
					// Retrieve from underlying storage
					final Measurable value = (Measurable)this.listener.retrieve(key);

					// Put the retrieved key/value pair into in-memory cache buffer
					this.algorithm.put(key, value);
					return value;
				}
				catch (CachePersistenceException e)
				{
					throw new CacheException("retrieve value from underlying storage error", e);
				}
				catch (SizeTooLargeException e)
				{
					// A value found in storage but larger than the byte bound allows is not
					// returned. The caller gets this exception instead of the value.
					throw new CacheException("in-memory cache is NOT able to hold specified key/value pair.", e);
				}
				catch (NoSuchKeyException e)
				{
					// Need not to put key/value pair into in-memory cache buffer,
					// because all retrieved data would be checked by persite/retrieval methods
					//
					// Return null as "Object not found in both in-memory / underlying storage"
					return null;
				}
			}
		}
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
	public Measurable putIntoCache(final Measurable key, final Measurable value) throws CacheException
	{
		synchronized (this.algorithm)
		{
			// Store key/value pair into in-memory cache
			try
			{
				// Only the in-memory side changes; the listener is not called.
				// SizeTooLargeException means the pair cannot fit within the byte bound, and it is
				// rethrown as CacheException.
				return this.algorithm.put(key, value);
			}
			catch (SizeTooLargeException e)
			{
				throw new CacheException("in-memory cache is NOT able to hold specified key/value pair", e);
			}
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
	public Measurable removeFromCache(final Measurable key) throws CacheException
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
	 * Return the boundary value (the maxSize of the retained data elements) of the cache data structures.
	 *
	 * @return the size boundary of this cache in bytes 
	 */
	public long getSizeBoundary()
	{
		synchronized (this.algorithm)
		{
			return this.algorithm.getSizeBoundary();
		}
	}

	/**
	 * Return the current size of the retained data elements in the cache.
	 *
	 * @return the size of data retained in this cache
	 */
	public long getRetainedSize()
	{
		// This is the figure CacheAdministrator sums in its measurable-cache report.
		return algorithm.getRetainedSize();
	}

	/**
	 * This is an intrusive API.
	 * Return the calculated size of the retained data elements in the cache.
	 *
	 * @return the recalculated size of data retained in this cache
	 */
	public long calculateRetainedSize()
	{
		synchronized (this.algorithm)
		{
			return algorithm.calculateRetainedSize();
		}
	}

//////////////////////////////////////////////////////////////////////////////////
// private variables
//////////////////////////////////////////////////////////////////////////////////

	private String name;

}
