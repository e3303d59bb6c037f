package org.bellaria.db.helper.cache.algorithm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * FIFO replacement as an insertion-ordered LinkedHashMap, bounded by the number of elements: the entry
 * put first is dropped when a put goes over the bound.
 */
public class FIFO extends LinkedHashMap implements ReplacementAlgorithm
{
	public FIFO(int cacheSize)
	{
		// accessOrder false: entries stay in insertion order, so the eldest entry is the first
		// put. Putting an existing key again does not move it.
		this(cacheSize, false);
	}

	/** With accessOrder true, get and put move an entry to the end (LRU). */
	protected FIFO(int cacheSize, boolean accessOrder)
	{
		super(MeasurableFIFO.DEFAULT_INITIAL_CAPACITY, MeasurableFIFO.DEFAULT_LOAD_FACTOR, accessOrder);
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

	private final int sizeBoundary;
}
