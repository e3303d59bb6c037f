package org.bellaria.db.helper.cache.algorithm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.bellaria.db.helper.cache.measurable.Measurable;
import org.bellaria.db.helper.cache.measurable.SizeTooLargeException;

/**
 * Wrapper for an insertion-ordered LinkedHashMap, simulates FIFO behaviour
 * bounded by the retained size in bytes. The reason that wrapper is needed
 * instead of using direct LinkedHashMap is that we want to provide
 * "eldestKey" method.
 */
public class MeasurableFIFO implements MeasurableReplacementAlgorithm
{
	public MeasurableFIFO(long sizeBoundaryInBytes)
	{
		if( sizeBoundaryInBytes <= 0 )
			throw new IllegalArgumentException(
				"cacheSize must be larger than 0");
		this.sizeBoundaryInBytes = sizeBoundaryInBytes;
		// accessOrder false keeps insertion order, so the first key is the oldest entry.
		// Re-putting an existing key keeps its place unless eviction removed it first.
		map = new LinkedHashMap(DEFAULT_INITIAL_CAPACITY,
			DEFAULT_LOAD_FACTOR, false);
	}
	
	public long getSizeBoundary(){
		return sizeBoundaryInBytes;
	}
	public long getRetainedSize(){
		return retainedSizeInBytes;	
	}
	
	public boolean containsKey(Measurable key) 
	{
		return map.containsKey(key);
	}


	public Measurable put(Measurable key, Measurable value) 
		throws SizeTooLargeException {
		
		long keySize = (key == null) ? 0 : key.getRetainedSize();
		long valueSize = (value == null) ? 0 : value.getRetainedSize();
		
		boolean keyExists = map.containsKey(key);
		
		long sizeToBePlused ;
		
		// An existing key is already counted, so only the change in value size is added, and that
		// change can be negative.
		if (keyExists) {
			Measurable existingValue = (Measurable) map.get(key);
			long existingValueSize = (existingValue == null) ? 0 : existingValue.getRetainedSize();
			sizeToBePlused = valueSize  -  existingValueSize ;
			
		} else {
			sizeToBePlused =  keySize + valueSize  ;
		}
		

		
		
		//Case 1: this new item alone is bigger than cache maximum capacity
		if (keySize + valueSize > sizeBoundaryInBytes) {
			throw new SizeTooLargeException(
					"required=" + sizeToBePlused + "; max capacity="
					+ sizeBoundaryInBytes);
		}else if (keySize + valueSize == sizeBoundaryInBytes) {
			//Case 2: this new item alone is exactly same as maximum capacity.
			//then clear all old cache items
			map.clear();
			// Only the new entry remains, so the running total equals the boundary exactly.
			retainedSizeInBytes = sizeBoundaryInBytes;
			return (Measurable) map.put(key, value);
			
		}else if ((sizeToBePlused + retainedSizeInBytes) <= sizeBoundaryInBytes) {
			//Case 3: cached items + this new item fit within caching capacity
			//In this case, no kickout is needed.
			retainedSizeInBytes += sizeToBePlused;
			return (Measurable) map.put(key, value);
		} else {
		//Case 4: cached items + this new item  is larger than cache capacity
		//In this case, kick out the eldest cached items until enough room is freed
			long smallestSizeToKickout =  sizeToBePlused + retainedSizeInBytes - sizeBoundaryInBytes; 
			// Example: boundary 100, retained 90, and a new key of 10 with a value of 20 that is
			// not yet cached. That gives 30 to add and at least 20 to free before putting.
			long kickoutSize = 0;
			while(kickoutSize < smallestSizeToKickout ) {
				Measurable kickoutKey = getEldestKey() ;
				// NO_KEY means the map is empty. The identity comparison keeps a real null key
				// from ending the loop.
				if (kickoutKey == MeasurableFIFO.NO_KEY) {
					break;
				}else {
					Measurable kickoutValue = (Measurable) map.remove(kickoutKey);
 
					// If the key of the new added item is the eldest key,
					// removing it does not free any space, since it is
					// put back right afterwards.
					if (!((key == kickoutKey) || ((key!= null)  && key.equals(kickoutKey)))) {
						long kickoutKeySize = (kickoutKey == null) ? 0 : kickoutKey.getRetainedSize();
						long kickoutValueSize = (kickoutValue == null) ? 0 : kickoutValue.getRetainedSize();
						kickoutSize +=  kickoutKeySize +  kickoutValueSize	;
					}
				}
			}
			
			// The net change is the added size minus what eviction freed. Whole entries are
			// evicted, so the total may end below the boundary.
			retainedSizeInBytes +=  (sizeToBePlused  -  kickoutSize); 
			return (Measurable) map.put(key, value);
			
		}
		

	}

	
	public Measurable get(Measurable key) 
	{
		return (Measurable) map.get(key);
	}
	
	
	public Measurable remove(Measurable key)
	{
		boolean keyExists = map.containsKey(key);
		
		if (keyExists) {
			Measurable value = (Measurable) map.remove(key);
			
			long keySize = (key == null) ? 0 : key.getRetainedSize();
			long valueSize = (value == null) ? 0 : value.getRetainedSize();
			retainedSizeInBytes  -= (keySize + valueSize) ;
			return value;
		} else {
			return null;
		}
	}
	
	
	
	public void clear()
	{
		retainedSizeInBytes = 0;
		map.clear();
	}

	public long calculateRetainedSize()
	{
		// Every entry is measured again here instead of reading the running total, which only
		// holds sizes measured at put and remove.
		HashMap copy = new HashMap(map); 
		Iterator keyIterator = copy.keySet().iterator();
		long retainedSize = 0;
		while(keyIterator.hasNext()) {
			Measurable key = (Measurable) keyIterator.next();
			Measurable value = (Measurable)  copy.get(key);
			long keySize = (key == null) ? 0 : key.getRetainedSize();
			long valueSize = (value == null) ? 0 : value.getRetainedSize();
			
			retainedSize += keySize  + valueSize;
		}
		return retainedSize;
	}
	
	protected Measurable getEldestKey()
	{
		Iterator keyIterator = map.keySet().iterator();
		if( keyIterator.hasNext() )
			return (Measurable) keyIterator.next();
		return MeasurableFIFO.NO_KEY;
	}

	
	// Sentinel returned by getEldestKey() when the map is empty
	private static final Measurable NO_KEY = new Measurable(){
		public long getRetainedSize() {
			return 0;
		}
	};

	static final int DEFAULT_INITIAL_CAPACITY = 16;
	static final float DEFAULT_LOAD_FACTOR = 0.75f;
	private final long sizeBoundaryInBytes;
	public static final String ALGORITHM_NAME="FIFO";
	private long retainedSizeInBytes =0;
	
	private LinkedHashMap map;
}
