package org.bellaria.db.index.btree;

import java.util.Arrays;
import java.util.Enumeration;

import org.bellaria.db.KernelContext;
import org.bellaria.db.index.Key;

/**
 * Opens a tree file in a JVM of its own (home and file are the arguments) and prints its keys,
 * values, min and max.
 */
public class BTreeDump {

	/** Starts the dump in the output, after whatever the kernel logs. */
	static final String MARK = "--dump--\n";

	public static void main(String[] args) throws Exception {
		System.setProperty("bellaria.home", args[0]);
		BTree tree = new BTree();
		KernelContext kc = new KernelContext();
		tree.open(args[1], kc);
		System.out.print(MARK + dump(tree, kc));
		tree.close();
		System.exit(0);
	}

	static String dump(BTree tree, KernelContext kc) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Enumeration e = tree.keys(kc); e.hasMoreElements();) {
			Key key = (Key) e.nextElement();
			sb.append(line(key.toString(), (byte[]) tree.lookup(key, kc)));
		}
		return sb.append("min ").append(abbrev(tree.getMinKey())).append(" max ").append(abbrev(tree.getMaxKey())).toString();
	}

	static String line(String key, byte[] value) {
		return abbrev(key) + "=" + (value.length > 40 ? value.length + "#" + Arrays.hashCode(value) : new String(value)) + "\n";
	}

	static String abbrev(Object key) {
		String s = String.valueOf(key);
		return s.length() > 40 ? s.length() + "#" + s.hashCode() : s;
	}
}
