package org.bellaria.db.helper.cache.algorithm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU replacement as an access-ordered LinkedHashMap, bounded by the number of elements: the least
 * recently used entry is dropped when a put goes over the bound.
 */
public class LRU extends LinkedHashMap implements ReplacementAlgorithm
{
	public LRU(int cacheSize)
	{
		// accessOrder true: get and put move an entry to the end, so the eldest entry is the least
		// recently used. containsKey does not reorder.
		super(MeasurableLRU.DEFAULT_INITIAL_CAPACITY, MeasurableLRU.DEFAULT_LOAD_FACTOR, true);
		if( cacheSize <= 0 )
			throw new IllegalArgumentException(
				"cacheSize must be larger than 0");
		this.sizeBoundary = cacheSize;
	}

	public int getSizeBoundary(){
		return sizeBoundary;
	}

	protected boolean removeEldestEntry(Map.Entry eldest)
	{
		return size() > sizeBoundary;
	}

	public static final String ALGORITHM_NAME="LRU";
	private final int sizeBoundary;
}
