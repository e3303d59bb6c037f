package org.bellaria.db.index;

/**
 * A key of a B+Tree. A key compares with the other keys of its kind, gives the bytes a tree node
 * stores, and names its kind with a key-type code that is written into every page it is stored in.
 */
public abstract class Key implements Comparable, Cloneable {

	/**
	 * @return the bytes stored in a tree node for this key.
	 */
	public abstract byte[] toBytes();

	/**
	 * @return the key-type code, which KeyFactory turns back into the key class.
	 */
	public abstract byte getKeyType();

	public abstract int compareTo(Object key);

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
