package org.bellaria.db.api;

import org.bellaria.db.api.keys.NodeId;
import org.bellaria.db.api.keys.StringKey;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.exception.ErrorCode;
import org.bellaria.db.index.Key;

/**
 * Builds a Key from the key-type code of a page and the bytes of a node.
 */
public class KeyFactory {

	public static Key createInstance(int keyType, byte[] bytes) throws BellaRiaException {
		switch (keyType) {
		case StringKey.KEY_TYPE:
			return new StringKey(bytes);
		case NodeId.KEY_TYPE:
			return new NodeId(bytes);
		default:
			// a page whose key type was never set, or a type this kernel doesn't know
			throw new BellaRiaException(ErrorCode.PENDING_KEY_TYPE, "Unknown key type " + keyType + ".");
		}
	}
}
