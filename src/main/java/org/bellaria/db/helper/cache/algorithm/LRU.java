package org.bellaria.db.helper.cache.algorithm;

/**
 * LRU replacement as an access-ordered LinkedHashMap, bounded by the number of elements: the least
 * recently used entry is dropped when a put goes over the bound.
 */
public class LRU extends FIFO
{
	public LRU(int cacheSize)
	{
		// accessOrder true: get and put move an entry to the end, so the eldest entry is the least
		// recently used. containsKey does not reorder.
		super(cacheSize, true);
	}
}
