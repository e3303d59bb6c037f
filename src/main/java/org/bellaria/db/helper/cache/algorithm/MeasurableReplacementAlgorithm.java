package org.bellaria.db.helper.cache.algorithm;

import org.bellaria.db.helper.cache.measurable.Measurable;
import org.bellaria.db.helper.cache.measurable.SizeTooLargeException;

/**
 * When using ReplacementAlgorithm, remember the items cached could have
 * different size. 
 *
 */
public interface MeasurableReplacementAlgorithm extends Measurable {
	

	/**
	 * Get the maximum size that the replacement algorithm can be contained.
	 * 
	 */
	public long getSizeBoundary();

	/**
	 * Tests if the replacement algorithm contains a mapping for the key.
	 * 
	 * @return true if the replacement algorithm contains the key
	 */
	public boolean containsKey(Measurable key);


	/**
	 * Adds an item to this replacement algorithm
	 * 
	 * @param key
	 *            the key with which the specified item is to be associated.
	 * @param value
	 *            an item.
	 * @return the item previously cached for the key, or null if none.
	 * @throws SizeTooLargeException if the item is larger than the size boundary
	 */
	public Measurable put(Measurable key, Measurable value) throws SizeTooLargeException ;
 

	/**
	 * Returns the value to which this replacement algorithm maps the specified
	 * key. Returns null if the replacement algorithm contains no mapping for
	 * this key.
	 * 
	 * @param key
	 *            a key in the replacement algorithm.
	 * @return the item for this key, or null (notice that null can also be
	 *         value).
	 * @see #containsKey(Measurable)
	 */
	public Measurable get(Measurable key) ;
 

	/**
	 * Removes an item for a key
	 * 
	 * @param key
	 *            the key of the item to be removed.
	 * @return the value removed, or null if none
	 */
	public  Measurable remove(Measurable key) ;
 

	/**
	 * Clears the replacement algorithm, removing all items
	 */
	public void clear();
	

	
	/**
	 * Returns the retained size of this replacement algorithm.
	 * This may be an expensive method.
	 *
	 * @return the size (bytes) of this replacement algorithm.
	 */
	long calculateRetainedSize();

}
