package org.bellaria.db.helper.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.log4j.Logger;

/**
 * This class provides an uniformed interface of the diagnostic
 * operations for caches. It is a singleton class.
 *
 */
public class CacheAdministrator
{

//////////////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////////////

	private CacheAdministrator()
	{
		// This private constructor prevents users from construct their own instances.
		// This class is preserved with singleton pattern.
	}

//////////////////////////////////////////////////////////////////////////////////
// static variables
//////////////////////////////////////////////////////////////////////////////////

	/**
	 * flag of tracing cache structures by CacheAdministrator
	 */
	private static boolean enableCacheTrace = Boolean.getBoolean("org.bellaria.cache.enabletrace");

	/**
	 * singleton instance of CacheAdministrator
	 */
	private static CacheAdministrator administrator = enableCacheTrace ? new CacheAdministrator() :
	        null;

	/**
	 * Logger of CacheAdministrator
	 */
	private static Logger logger = enableCacheTrace ? Logger.getLogger(CacheAdministrator.class) :
	        null;

	/**
	 * cache reporting thread
	 */
	private static Thread cacheReporter = enableCacheTrace ? new Thread()
	{
		// Reports all caches verbosely about every 3 seconds for the life of the JVM. An interrupt
		// only cuts one sleep short, so the loop never ends. Daemon status is not set, so it
		// follows the thread that initializes this class.
		public void run()
		{
			while (true)
			{
				administrator.report(true);
				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

	} : null;

	/**
	 * Starting the thread here, after the field initializers above, guarantees administrator and
	 * logger are set before run() uses them.
	 */
	static
	{
		if (enableCacheTrace)
			cacheReporter.start();
	}

//////////////////////////////////////////////////////////////////////////////////
// member variables
//////////////////////////////////////////////////////////////////////////////////

	/**
	 * a set of soft references for tracing caches of 'org.bellaria.db.helper.cache.Cache'
	 */
	private LinkedHashSet cacheSet = new LinkedHashSet();

	/**
	 * a set of soft references for tracing caches of 'org.bellaria.db.helper.cache.MeasurableCache'
	 */
	private LinkedHashSet measurableCacheSet = new LinkedHashSet();

	/**
	 * the reference queue for soft references of 'org.bellaria.db.helper.cache.Cache'
	 */
	private ReferenceQueue cacheQueue = new ReferenceQueue();

	/**
	 * the reference queue for soft references of 'org.bellaria.db.helper.cache.MeasurableCache'
	 */
	private ReferenceQueue measurableCacheQueue = new ReferenceQueue();

//////////////////////////////////////////////////////////////////////////////////
// public methods
//////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the singleton CacheAdministrator object.
	 */
	public static synchronized CacheAdministrator getInstance()
	{
		// With tracing enabled the instance already exists. Otherwise one is created on first
		// call, and register() on it does nothing and returns false.
		if (administrator == null)
			administrator = new CacheAdministrator();

		return administrator;
	}

	/**
	 * When a new cache is created, it calls this method to register itself 
	 * in the internal cache set structure.
	 * 
	 * @param newCache the arriving cache
	 * 
	 * @return true if tracing is enabled and the cache has been added to the set
	 */
	public boolean register(final Cache newCache)
	{
		if (enableCacheTrace)
		{
			synchronized (cacheSet)
			{
				// Collected entries are dropped before each add, so the set does not grow with
				// dead references.
				defragCacheSet();
				// A soft reference lets a registered cache still be collected. Each reference is a
				// distinct element, and the set keeps registration order for reports.
				return cacheSet.add(new SoftReference(newCache, cacheQueue));
			}
		}
		return false;
	}

	/**
	 * When a new mearsurable cache is created, it calls this method to register itself 
	 * in the internal cache set structure.
	 * 
	 * @param newMeasurableCache the arriving cache
	 * 
	 * @return true if tracing is enabled and the cache has been added to the set
	 */
	public boolean register(final MeasurableCache newMeasurableCache)
	{
		if (enableCacheTrace)
		{
			synchronized (measurableCacheSet)
			{
				defragMeasurableCacheSet();
				return measurableCacheSet.add(new SoftReference(newMeasurableCache, measurableCacheQueue));
			}
		}
		return false;
	}

	/**
	 * Plain caches are reported before measurable ones. Each set is locked separately, so the two
	 * parts are not taken at one instant.
	 */
	public void report(final boolean isVerbose)
	{
		// print cache usage information
		reportCaches(isVerbose);

		// print measurable cache usage information
		reportMeasurableCaches(isVerbose);
	}

//////////////////////////////////////////////////////////////////////////////////
// protected methods
//////////////////////////////////////////////////////////////////////////////////

	/**
	 * Remove soft references to those collected caches from cache reference set.
	 */
	protected void defragCacheSet()
	{
		synchronized (cacheSet)
		{
			Reference unusedReference = null;
			// The collector enqueues a reference after clearing it. poll() never blocks, so only
			// what is queued now is removed. The lock is reentrant, so calls from register() and
			// reportCaches() that already hold cacheSet do not block.
			while ((unusedReference = cacheQueue.poll()) != null)
			{
				cacheSet.remove(unusedReference);
			}
		}
	}

	/**
	 * Remove soft references to those collected measurable caches from measurable cache reference set.
	 */
	protected void defragMeasurableCacheSet()
	{
		synchronized (measurableCacheSet)
		{
			Reference unusedReference = null;
			while ((unusedReference = measurableCacheQueue.poll()) != null)
			{
				measurableCacheSet.remove(unusedReference);
			}
		}
	}

	/**
	 * Print out the number of on-line caches and the total number of elements
	 * they are currently holding.
	 *
	 * @param isVerbose if true, the method output the names of on-line caches,
	 * their maxSize and current cache sizes.
	 */
	protected void reportCaches(final boolean isVerbose)
	{
		synchronized (cacheSet)
		{
			// Firstly, remove soft references to those collected caches from cache reference set.
			defragCacheSet();

			// print out the number of on-line caches
			logger.debug("Total number of caches is " + cacheSet.size());

			if (isVerbose)
				logger.debug("Details: 'cache name ( current size / max size )'");

			// use an iterator to traverse all caches and count up their retained elements
			Iterator cacheIterator = cacheSet.iterator();
			// Totals are kept in a long so the sum over many caches does not overflow an int.
			long totalCount = 0L;
			while (cacheIterator.hasNext())
			{
				// A reference can be cleared before it is enqueued, so get() may return null even
				// right after defragCacheSet().
				Cache aCache = (Cache) ((Reference) cacheIterator.next()).get();
				// skip caches that have already been collected
				if (aCache == null)
					continue;

				// size() takes each cache's algorithm lock while cacheSet is held, so the lock
				// order here is cacheSet, then the cache.
				if (isVerbose)
					logger.debug(aCache.getName() + " ( " + aCache.size() + " / " + aCache.maxSize() + " )");

				totalCount += aCache.size();
			}

			// print out the total number of elements retained by caches
			logger.debug("Total number of elements retained by all caches is " + totalCount);
		}
	}

	/**
	 * Print out the number of on-line measurable caches, the total number of measurable elements
	 * they are currently holding.
	 *
	 * @param isVerbose if true, the method output the names of on-line caches,
	 * their maxSize and current cache sizes.
	 */
	protected void reportMeasurableCaches(final boolean isVerbose)
	{
		synchronized (measurableCacheSet)
		{
			// Firstly, remove soft references to those collected measurable caches from measurable cache reference set.
			defragMeasurableCacheSet();

			// print out the number of on-line caches
			logger.debug("Total number of measurable caches is " + measurableCacheSet.size());

			if (isVerbose)
				logger.debug("Details: 'cache name ( current size in bytes / max size in bytes )'");

			// use an iterator to traverse all caches and retrive their size-boundaries
			Iterator cacheIterator = measurableCacheSet.iterator();
			long totalRetainedSize = 0L;
			while (cacheIterator.hasNext())
			{
				// As with plain caches, a cleared reference may still be in the set, so a null
				// cache is skipped.
				MeasurableCache aCache = (MeasurableCache) ((Reference) cacheIterator.next()).get();
				// skip caches that have already been collected
				if (aCache == null)
					continue;

				if (isVerbose)
					logger.debug(aCache.getName() + " ( " + aCache.getRetainedSize() + " / " +
					      aCache.getSizeBoundary() + " )");

				// Sums bytes as reported by each cache, not element counts.
				totalRetainedSize += aCache.getRetainedSize();
			}

			// print out the total number of bytes retained by all the measurable caches
			logger.debug("Total number of bytes retained by all measurable caches is " + totalRetainedSize);
		}
	}
}
