package org.bellaria.db.api.keys;

import org.bellaria.db.api.Converter;
import org.bellaria.db.index.Key;

/**
 * Converts NodeId values, the values of a HyperBTree, to and from their 8 bytes.
 */
public class NodeIdConverter implements Converter {

	public byte[] encodeToByteArray(Object value) {
		return ((NodeId) value).toBytes();
	}

	/** The key is not needed and may be null. */
	public Object decodeFromByteArray(Key key, byte[] bytes) {
		return new NodeId(bytes);
	}
}
