package org.bellaria.db.example;

import java.io.File;
import java.nio.file.Files;

import org.bellaria.db.Db;
import org.bellaria.db.KernelContext;
import org.bellaria.db.api.keys.StringKey;
import org.bellaria.db.helper.Config;
import org.bellaria.db.index.btree.BTree;
import org.bellaria.db.transaction.Transaction;
import org.bellaria.db.transaction.TransactionManager;

/**
 * The kernel used as a library: a B+tree file in a home directory, one transaction that commits
 * and one that aborts, a checkpoint, and a clean close. The home is the first argument, or a new
 * temporary directory.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// the home must be set before any kernel class loads
		File home = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("bellaria").toFile();
		System.setProperty("bellaria.home", home.getPath());
		File data = new File(Config.getCurrentDBDirectory());
		data.mkdirs();
		System.out.println("home: " + home);

		TransactionManager txnMgr = Db.getTxnManager();
		BTree tree = new BTree();
		tree.open(new File(data, "0_fruit.db").getPath(), new KernelContext());

		Transaction t1 = txnMgr.beginTxn(null, 0);
		KernelContext kc = new KernelContext();
		kc.setTxn(t1);
		tree.store(new StringKey("apple"), "red".getBytes(), (short) 1, kc);
		t1.commit(64); // 64: the commit record is forced to disk

		Transaction t2 = txnMgr.beginTxn(null, 0);
		kc = new KernelContext();
		kc.setTxn(t2);
		tree.store(new StringKey("banana"), "yellow".getBytes(), (short) 1, kc);
		t2.abort();

		for (String fruit : new String[] { "apple", "banana" }) {
			byte[] v = (byte[]) tree.lookup(new StringKey(fruit), new KernelContext());
			System.out.println(fruit + " -> " + (v == null ? "(not found)" : new String(v)));
		}

		// a clean close: the trees, then a checkpoint, then the log
		tree.close();
		txnMgr.doCheckpoint();
		System.out.println("checkpoint at " + txnMgr.getLastCkp());
		Db.closeLogFile();
	}
}
