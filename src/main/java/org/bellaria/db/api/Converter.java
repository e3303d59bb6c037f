package org.bellaria.db.api;

import org.bellaria.db.exception.EncodingException;
import org.bellaria.db.index.Key;

/**
 * Converts between the Java objects a user stores in a tree and the bytes the tree keeps.
 */
public interface Converter {

	public byte[] encodeToByteArray(Object value) throws EncodingException;

	/**
	 * @param key the key the value was stored under; may be null.
	 */
	public Object decodeFromByteArray(Key key, byte[] bytes) throws EncodingException;
}
