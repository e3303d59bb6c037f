/*
 * Turns text into a tree key and back: the bytes constructor decodes UTF-8, toBytes encodes it,
 * and KEY_TYPE is the code KeyFactory maps back to this class.
 */
package org.bellaria.db.api.keys;

import java.nio.charset.StandardCharsets;

import org.bellaria.db.index.Key;

/**
 * A text key, stored as its UTF-8 bytes and ordered as Java strings are.
 */
public class StringKey extends Key {

	public static final byte KEY_TYPE = 1;

	private final String value;

	public StringKey(String value) {
		this.value = value;
	}

	public StringKey(byte[] bytes) {
		this(new String(bytes, StandardCharsets.UTF_8));
	}

	public byte[] toBytes() {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	public byte getKeyType() {
		return KEY_TYPE;
	}

	/**
	 * Casts the argument, so comparing with a NodeId or any other key kind throws
	 * ClassCastException.
	 */
	public int compareTo(Object key) {
		return value.compareTo(((StringKey) key).value);
	}

	public boolean equals(Object o) {
		return o instanceof StringKey && value.equals(((StringKey) o).value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value;
	}
}
