package org.bellaria.db.api.keys;

import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.Key;

/**
 * Names a node of a document: the document id and the node's number in it. Encodes to 8 bytes,
 * the document id first, so NodeIds sort by document and then by node.
 */
public class NodeId extends Key {

	public static final byte KEY_TYPE = 2;

	private final int docId;
	private final int nodeNo;

	public NodeId(int docId, int nodeNo) {
		this.docId = docId;
		this.nodeNo = nodeNo;
	}

	public NodeId(byte[] bytes) {
		this(ByteTool.bytesToInt(bytes, 0, true), ByteTool.bytesToInt(bytes, 4, true));
	}

	public int getDocId() {
		return docId;
	}

	public byte[] toBytes() {
		return ByteTool.append(ByteTool.intToBytes(docId), ByteTool.intToBytes(nodeNo));
	}

	public byte getKeyType() {
		return KEY_TYPE;
	}

	public int compareTo(Object key) {
		NodeId n = (NodeId) key;
		return docId != n.docId ? Integer.compare(docId, n.docId) : Integer.compare(nodeNo, n.nodeNo);
	}

	public boolean equals(Object o) {
		return o instanceof NodeId && compareTo(o) == 0;
	}

	public int hashCode() {
		return docId * 31 + nodeNo;
	}

	public String toString() {
		return docId + "." + nodeNo;
	}
}
