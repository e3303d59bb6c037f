package org.bellaria.db.helper.cache.measurable;

/**
 * Measurable class can return its retained size.
 * 
 */
public interface Measurable {
	
	/**
	 * Returns the retained size of the object.
	 * This may be an expensive method.
	 *
	 * @return the size (bytes) of the object
	 */
	long getRetainedSize();
 
}
