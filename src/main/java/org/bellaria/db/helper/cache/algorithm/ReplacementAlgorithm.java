/*
 * Declares a key-value store contract with an int size boundary, lookup, insertion, removal,
 * clearing and size.
 */
package org.bellaria.db.helper.cache.algorithm;

public interface ReplacementAlgorithm 
{
	int getSizeBoundary();

	boolean containsKey(Object key) ;
	

	Object put(Object key, Object value);
	
	Object get(Object key);
	

	Object remove(Object key);

	void clear();
	
	int size();
}
