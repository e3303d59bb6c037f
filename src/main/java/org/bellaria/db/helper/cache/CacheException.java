package org.bellaria.db.helper.cache;

/**
 * Checked exception thrown by a cache when its persistence listener fails.
 */
public class CacheException extends Exception {

	public CacheException(String message, Throwable cause) {
		super(message, cause);
	}

}
