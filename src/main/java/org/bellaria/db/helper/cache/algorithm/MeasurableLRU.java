package org.bellaria.db.helper.cache.algorithm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.bellaria.db.helper.cache.measurable.Measurable;
import org.bellaria.db.helper.cache.measurable.SizeTooLargeException;

/**
 * Wrapper for an access-ordered LinkedHashMap, simulates LRU behaviour
 * bounded by the retained size in bytes. The reason that wrapper is needed
 * instead of using direct LinkedHashMap is that we want to provide
 * "eldestKey" method.
 */
public class MeasurableLRU implements MeasurableReplacementAlgorithm
{
	public MeasurableLRU(long sizeBoundaryInBytes)
	{
		if( sizeBoundaryInBytes <= 0 )
			throw new IllegalArgumentException(
				"cacheSize must be larger than 0");
		this.sizeBoundaryInBytes = sizeBoundaryInBytes;
		// accessOrder true makes get and put move an entry to the end, so the first key is the
		// least recently used.
		map = new LinkedHashMap(DEFAULT_INITIAL_CAPACITY,
			DEFAULT_LOAD_FACTOR, true);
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
		
		if (keyExists) {
			// This get counts as an access and moves the key to the end. Eviction below therefore
			// reaches it only after every other entry.
			Measurable existingValue = (Measurable) map.get(key);
			long existingValueSize = (existingValue == null) ? 0 : existingValue.getRetainedSize();
			// An existing key is already counted, so only the change in value size is added,
			// possibly negative.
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
			retainedSizeInBytes = sizeBoundaryInBytes;
			return (Measurable) map.put(key, value);
			
		}else if ((sizeToBePlused + retainedSizeInBytes) <= sizeBoundaryInBytes) {
			//Case 3: cached items + this new item fit within caching capacity
			//In this case, no kickout is needed.
			retainedSizeInBytes += sizeToBePlused;
			return (Measurable) map.put(key, value);
		} else {
		//Case 4: cached items + this new item  is larger than cache capacity
		//In this case, kick out the least recently used items until enough room is freed
			long smallestSizeToKickout =  sizeToBePlused + retainedSizeInBytes - sizeBoundaryInBytes; 
			// Example: boundary 100, retained 90, and a new key of 10 with a value of 20 that is
			// not yet cached. That gives 30 to add and at least 20 to free.
			long kickoutSize = 0;
			while(kickoutSize < smallestSizeToKickout ) {
				Measurable kickoutKey = getEldestKey() ;
				// NO_KEY marks an empty map. The identity comparison lets a real null key be
				// evicted.
				if (kickoutKey == MeasurableLRU.NO_KEY) {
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
			
			// The net change is the added size minus what eviction freed, so the total may end
			// below the boundary.
			retainedSizeInBytes +=  (sizeToBePlused  -  kickoutSize); 
			return (Measurable) map.put(key, value);
			
		}
		

	}

	
	public Measurable get(Measurable key) 
	{
		// This reorders the entry to most recently used; containsKey does not.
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
		// A copy is iterated because calling get on the access-ordered map during its own key
		// iteration would reorder it and throw ConcurrentModificationException.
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
		return MeasurableLRU.NO_KEY;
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
	public static final String ALGORITHM_NAME="LRU";
	private long retainedSizeInBytes =0;
	
	private LinkedHashMap map;
}
