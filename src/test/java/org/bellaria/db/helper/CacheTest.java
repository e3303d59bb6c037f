/*
 * Tests Cache and MeasurableCache with Store as their persistence listener. It covers eviction
 * order under the LRU and FIFO policies, read-through from the store on a miss, and how store
 * failures reach the caller as CacheException. MeasurableCache is bounded by the summed retained
 * size of its keys and values rather than by an entry count.
 */
package org.bellaria.db.helper;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.bellaria.db.helper.cache.Cache;
import org.bellaria.db.helper.cache.CacheException;
import org.bellaria.db.helper.cache.MeasurableCache;
import org.bellaria.db.helper.cache.measurable.Measurable;
import org.bellaria.db.helper.cache.persistence.CachePersistenceException;
import org.bellaria.db.helper.cache.persistence.NoSuchKeyException;
import org.bellaria.db.helper.cache.persistence.PersistenceListener;
import org.junit.Test;

public class CacheTest {

	/** Storage behind a cache: a map that counts its reads; the key "bad" fails. */
	static class Store implements PersistenceListener {
		final Map<Object, Object> map = new HashMap<>();
		int reads;

		public void init() {}
		public void store(Object key, Object value) { map.put(key, value); }
		public Object retrieve(Object key) throws CachePersistenceException, NoSuchKeyException {
			reads++;
			// The comparison with M("bad") lets the same store fail for the measurable cache,
			// whose keys are M records.
			if ("bad".equals(key) || new M("bad").equals(key))
				throw new CachePersistenceException("disk error");
			// NoSuchKeyException marks a plain miss, and the LRU test expects getFromCache to
			// answer null for it rather than throw.
			if (!map.containsKey(key))
				throw new NoSuchKeyException();
			return map.get(key);
		}
		public void remove(Object key) { map.remove(key); }
		public void clear() { map.clear(); }
		public Enumeration keys() { return Collections.enumeration(map.keySet()); }
	}

	/** A string that weighs its length in bytes. */
	record M(String s) implements Measurable {
		public long getRetainedSize() { return s.length(); }
	}

	/** Puts x and y, reads x, puts z into a cache of two: returns the key that was dropped. */
	private static String dropped(Cache c) throws CacheException {
		c.putIntoCache("x", 1);
		c.putIntoCache("y", 2);
		// Reading x makes it the most recent use, so under LRU y is the least recently used when z
		// arrives, while under FIFO x is still the first put.
		assertEquals(1, c.getFromCache("x"));
		c.putIntoCache("z", 3);
		assertEquals(2, c.size());
		for (String k : new String[] {"x", "y", "z"})
			if (!c.containsKey(k))
				return k;
		return null;
	}

	@Test
	public void lruDropsTheLeastRecentlyUsedAndReadsThroughItsStore() throws Exception {
		Store store = new Store();
		store.map.put("s", "stored");
		Cache c = new Cache(2, null, store, "lru");
		assertEquals("y", dropped(c));

		// Only the first get of "s" reaches the store and the second is answered from the cache,
		// so reads rises by exactly one.
		int reads = store.reads;
		assertEquals("stored", c.getFromCache("s"));
		assertEquals("stored", c.getFromCache("s"));
		assertEquals(reads + 1, store.reads);
		assertTrue(c.containsKey("s"));
		assertNull(c.getFromCache("none"));
		assertFalse(c.containsKey("none"));
	}

	@Test
	public void fifoDropsTheFirstPut() throws Exception {
		assertEquals("x", dropped(new Cache(2, "FIFO", new Store(), "fifo")));
	}

	@Test
	public void storeErrorsBecomeCacheExceptions() throws Exception {
		Cache c = new Cache(2, "FIFO", new Store(), "fifo");
		try {
			c.getFromCache("bad");
			fail();
		} catch (CacheException e) {
			assertTrue(e.getCause() instanceof CachePersistenceException);
		}
		try {
			// The three-argument constructor with a null last argument must be refused with
			// IllegalArgumentException.
			new Cache(2, "lru", null);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void measurableCacheDropsByBytes() throws Exception {
		Store store = new Store();
		store.map.put(new M("s"), new M("stored"));
		store.map.put(new M("big"), new M("0123456789"));
		// The limit is 10 and each entry weighs key length plus value length. ab/cde and f/ghij
		// weigh 5 each, for a total of 10. Reading ab makes f the least recent, so adding k/l (2)
		// drops f/ghij, leaving 5 + 2 = 7.
		MeasurableCache c = new MeasurableCache(10, "LRU", store, "bytes");
		c.putIntoCache(new M("ab"), new M("cde"));
		c.putIntoCache(new M("f"), new M("ghij"));
		assertEquals(new M("cde"), c.getFromCache(new M("ab")));
		c.putIntoCache(new M("k"), new M("l"));
		assertEquals(7, c.getRetainedSize());
		assertFalse(c.containsKey(new M("f")));

		// An entry read through from the store is counted too, so the running total must still
		// equal a full recount.
		assertEquals(new M("stored"), c.getFromCache(new M("s")));
		assertEquals(c.calculateRetainedSize(), c.getRetainedSize());
		try {
			// big/0123456789 weighs 3 + 10 = 13, more than the whole limit of 10, so fetching it
			// fails with a CacheException that carries a cause.
			c.getFromCache(new M("big"));
			fail();
		} catch (CacheException e) {
			assertNotNull(e.getCause());
		}
		try {
			c.getFromCache(new M("bad"));
			fail();
		} catch (CacheException e) {
			assertTrue(e.getCause() instanceof CachePersistenceException);
		}
	}
}
