package org.bellaria.db.transaction.recover;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.bellaria.db.DBState;
import org.bellaria.db.Db;
import org.bellaria.db.KernelContext;
import org.bellaria.db.TestHome;
import org.bellaria.db.api.keys.StringKey;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.Config;
import org.bellaria.db.index.btree.BTree;
import org.bellaria.db.log.LogManagerImpl;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.log.logrecord.TxnFuzzyCkpLogRecord;
import org.bellaria.db.log.logrecord.TxnRegopLogRecord;
import org.bellaria.db.transaction.Transaction;
import org.bellaria.db.transaction.TransactionManager;
import org.junit.Test;

/**
 * Restart, catastrophic/point-in-time and forward recovery. The kernel work runs in child JVMs
 * (main below), one per start of a home; log files roll over at 16 KB and no checkpoint thread runs.
 */
public class RecoveryTest {
	/** Keys a txn of the catastrophic job stores: its log runs into a second file. */
	static final int N = 20;
	static final String PAD = new String(new char[150]).replace('\0', 'x');

	// ------------------------------------------------------------------ the child

	static BTree tree, other;

	/** Keys q.. go to a second tree: an open txn and later committed ones share no page. */
	static BTree tree(String prefix) {
		return prefix.equals("q") ? other : tree;
	}

	static void out(String key, Object value) {
		System.out.println("@@ " + key + " " + value);
	}

	static void put(Transaction txn, String prefix, int n) throws BellaRiaException {
		KernelContext kc = new KernelContext();
		kc.setTxn(txn);
		for (int i = 0; i < n; i++) {
			tree(prefix).store(new StringKey(prefix + i), (PAD + i).getBytes(), (short) 1, kc);
		}
	}

	static void commit(String prefix, int n) throws BellaRiaException {
		Transaction txn = mgr().beginTxn(null, 0);
		put(txn, prefix, n);
		txn.commit(64);
	}

	static TransactionManager mgr() {
		return Db.getTxnManager();
	}

	/** Prints how many of the keys prefix0..prefix{n-1} hold their value. */
	static void count(String prefix, int n) throws BellaRiaException {
		int found = 0;
		for (int i = 0; i < n; i++) {
			byte[] v = (byte[]) tree(prefix).lookup(new StringKey(prefix + i), new KernelContext());
			found += v != null && new String(v).equals(PAD + i) ? 1 : 0;
		}
		out(prefix, found);
	}

	static void open() throws BellaRiaException {
		tree = new BTree();
		tree.open(Config.getCurrentDBDirectory() + File.separator + "t.db", new KernelContext());
		other = new BTree();
		other.open(Config.getCurrentDBDirectory() + File.separator + "u.db", new KernelContext());
	}

	static void close() throws BellaRiaException {
		tree.close();
		other.close();
		mgr().doCheckpoint(true);
		out("end", mgr().getLastCkp());
		Db.closeLogFile();
		out("need", DBState.getInstance().getNeedRecovery());
	}

	public static void main(String[] a) throws Exception {
		System.setProperty("bellaria.home", a[0]);
		out("need", DBState.getInstance().getNeedRecovery());
		String data = Config.getCurrentDBDirectory();
		String ship = a[0] + "/ship", tmp = a[0] + "/tmp";
		switch (a[1]) {
		case "crash": // committed txns (one through a child), one open with page splits, the log on disk
			open();
			commit("c", 30);
			Transaction parent = mgr().beginTxn(null, 0);
			Transaction child = mgr().beginTxn(parent, 0);
			put(child, "k", 5);
			child.commit(0);
			parent.commit(64);
			put(mgr().beginTxn(null, 0), "o", 200);
			Db.getLogManager().flush();
			out("ready", 1);
			Thread.sleep(600000);
			break;
		case "fuzzy": // an open txn's pages on disk by a fuzzy checkpoint, a commit after it
			open();
			put(mgr().beginTxn(null, 0), "q", 5);
			mgr().doCheckpoint(true);
			commit("c", 30);
			out("ready", 1);
			Thread.sleep(600000);
			break;
		case "check":
			open();
			count("c", 30);
			count("k", 5);
			count("q", 5);
			count("o", 200);
			commit(a[2], 1);
			count(a[2], 1);
			close();
			break;
		case "primary": // a backup copy at checkpoint c1, a timestamp after checkpoint c2
			open();
			commit("a", N);
			mgr().doCheckpoint(true);
			out("c1", mgr().getLastCkp());
			copy(new File(data), new File(a[0], "backup"));
			Transaction t2 = mgr().beginTxn(null, 0);
			put(t2, "b", N);
			out("b1", t2.getBeginLsn());
			t2.commit(64);
			mgr().doCheckpoint(true);
			out("c2", mgr().getLastCkp());
			out("ts", System.currentTimeMillis());
			Thread.sleep(1500);
			commit("c", N);
			Transaction t4 = mgr().beginTxn(null, 0);
			put(t4, "d", N);
			t4.abort();
			mgr().doCheckpoint(true);
			out("c3", mgr().getLastCkp());
			Transaction t5 = mgr().beginTxn(null, 0);
			put(t5, "e", 1);
			out("e", t5.getLastLsn());
			t5.commit(64);
			close();
			break;
		case "catastrophic": // a[2] smallest LSN, a[3] timestamp, a[4] last LSN of the backup
			CatastrophicTxnRecoverImpl r = (CatastrophicTxnRecoverImpl) mgr().setRecover(2);
			r.setSmallestLsn(new Lsn(a[2]));
			if (a.length > 3) {
				r.setTimestamp(new Timestamp(Long.parseLong(a[3])));
				r.setBackupLastLsn(new Lsn(a[4]));
			}
			out("ok", r.doRecover());
			out("pit", r.getPitCheckPoint());
			out("ckp", mgr().getLastCkp());
			open();
			count("a", N);
			count("b", N);
			count("c", N);
			count("d", N);
			count("e", 1);
			close();
			break;
		case "more": // a[2] keys q.. (not in e's tree), then a clean close or, with a[3], a crash
			open();
			count("e", 1);
			commit("q", Integer.parseInt(a[2]));
			if (a.length > 3) {
				out("ready", 1);
				Thread.sleep(600000);
			}
			close();
			break;
		case "fprimary1":
			open();
			commit("a", 100);
			close();
			break;
		case "fprimary2": // open txn q across a fuzzy checkpoint, p committed after it
			open();
			commit("b", 10);
			Transaction t3 = mgr().beginTxn(null, 0);
			put(t3, "q", 5);
			out("q", t3.getBeginLsn());
			mgr().doCheckpoint(true);
			commit("p", 5);
			if (a.length > 2) { // shipped to a[2] here; then q and r commit
				copyLog(new File(a[0]), new File(a[2]));
				t3.commit(64);
				commit("r", 5);
			}
			break;
		case "fstart":
			out("prev", new ForwardRecovery(ship, tmp, true).getPrevLastLsn());
			break;
		case "froll": // resume, roll forward, drop old logs; undo, roll forward, shut down
			ForwardRecovery fr = new ForwardRecovery(ship, tmp, false);
			out("prev", fr.getPrevLastLsn());
			out("recover", fr.recover());
			out("reached", fr.getPrevLastLsn());
			out("slsn", fr.getLastSLsn());
			fr.deleteOutdatedLogFiles();
			out("log1", new File(ship, "log.00000001").exists());
			open();
			count("a", 100);
			count("b", 10);
			count("q", 5);
			count("p", 5);
			count("r", 5);
			tree.close();
			other.close();
			if (a.length > 2) {
				fr.undo();
				open();
				count("a", 100);
				count("p", 5);
				tree.close();
				other.close();
				fr.recover();
				fr.shutdown();
				open();
				count("b", 10);
				count("q", 5);
				count("p", 5);
				tree.close();
				other.close();
			}
			Db.closeLogFile();
			break;
		case "fundo": // roll forward, drop old logs, undo and shut down
			fr = new ForwardRecovery(ship, tmp, false);
			fr.recover();
			fr.deleteOutdatedLogFiles();
			fr.undo();
			fr.shutdown();
			Db.closeLogFile();
			break;
		case "fprimary3": // q open while p commits and the log is shipped to a[2]; then q commits
			open();
			Transaction t6 = mgr().beginTxn(null, 0);
			put(t6, "q", 5);
			commit("p", 5);
			copyLog(new File(a[0]), new File(a[2]));
			t6.commit(64);
			close();
			break;
		case "fsame": // a first start and two rolls in one run: the log from a[2], then from primary a[3]
			fr = new ForwardRecovery(ship, tmp, true);
			for (String from : new String[] {a[2], a[3] + "/data/datalog"}) {
				for (File f : new File(from).listFiles((d, n) -> n.startsWith("log."))) // written over, as the open files are read
					Files.write(new File(ship, f.getName()).toPath(), Files.readAllBytes(f.toPath()));
				fr.recover();
			}
			fr.shutdown();
			open();
			count("q", 5);
			count("p", 5);
			close();
			break;
		case "ckpAtFileStart": // regop records up to a file's end, then a fuzzy checkpoint at N:0
			LogManagerImpl lm = LogManagerImpl.getInstance();
			TxnFuzzyCkpLogRecord ckp = new TxnFuzzyCkpLogRecord(new Lsn(1, 0), 0L, (byte) 3, new Lsn(1, 0));
			Lsn last = null;
			while (lm.getCurLsn().getOffset() + ckp.getRecordLength() <= LogManagerImpl.LOG_FILE_MAX_SIZE)
				last = lm.put(new TxnRegopLogRecord(1, 0L, 0), 10);
			out("last", last);
			out("ckp", lm.put(ckp, 0));
			break;
		}
		System.exit(0);
	}

	// ------------------------------------------------------------------ the tests

	static File home() {
		return TestHome.make("log.file.size=16384\ncheckpoint.kbytes=0\ncheckpoint.mins=0\n");
	}

	/** Copies a directory, leaving out the log directory. */
	static void copy(File from, File to) throws Exception {
		copy(from, to, "datalog");
	}

	static void copy(File from, File to, String skip) throws Exception {
		to.mkdirs();
		for (File f : from.listFiles()) {
			if (f.isDirectory()) {
				if (!f.getName().equals(skip))
					copy(f, new File(to, f.getName()), skip);
			} else {
				Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static void copyLog(File home, File to) throws Exception {
		to.mkdirs();
		for (File f : new File(home, "data/datalog").listFiles((d, n) -> n.startsWith("log."))) {
			Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	static Process start(File home, String... args) throws Exception {
		String[] cmd = new String[1 + args.length];
		cmd[0] = home.getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		return TestHome.jvm(RecoveryTest.class, cmd).redirectError(ProcessBuilder.Redirect.appendTo(new File(home, "err.txt"))).start();
	}

	/** Runs a child to its end, or until it prints stopAt, and gives back what it printed (a key's last value wins). */
	static Map<String, String> run(String stopAt, File home, String... args) throws Exception {
		Process p = start(home, args);
		Map<String, String> got = new HashMap<String, String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = in.readLine()) != null;) {
			// progress lines end without a line break
			String[] f = line.substring(Math.max(0, line.indexOf("@@ "))).split(" ");
			if (f.length == 3 && f[0].equals("@@")) {
				String key = f[1];
				while (got.containsKey(key))
					key += "'";
				got.put(key, f[2]);
				if (f[1].equals(stopAt)) {
					p.destroyForcibly(); // kill -9
					break;
				}
			}
		}
		p.waitFor();
		return got;
	}

	/** A copy of the primary's home with the data files of its backup. */
	static File restore(File primary) throws Exception {
		File dir = Files.createTempDirectory("restore").toFile();
		copy(primary, dir, null);
		copy(new File(primary, "backup"), new File(dir, "data"));
		return dir;
	}

	@Test
	public void restartRecoversOnItsOwn() throws Exception {
		File h = home();
		assertEquals("false", run("ready", h, "crash").get("need"));
		Map<String, String> m = run(null, h, "check", "n");
		assertEquals("true", m.get("need"));
		assertEquals("30", m.get("c"));
		assertEquals("5", m.get("k"));
		assertEquals("0", m.get("o"));
		assertEquals("1", m.get("n"));
		assertEquals("false", m.get("need'"));
		// a clean close leaves nothing to recover
		m = run(null, h, "check", "m");
		assertEquals("false", m.get("need"));
		assertEquals("30", m.get("c"));
		assertEquals("0", m.get("o"));
	}

	@Test
	public void restartUndoesBackToTheFuzzyCheckpointsOpenTxns() throws Exception {
		File h = home();
		run("ready", h, "fuzzy");
		Map<String, String> m = run(null, h, "check", "n");
		assertEquals("true", m.get("need"));
		assertEquals("30 0", m.get("c") + " " + m.get("q"));
	}

	@Test
	public void catastrophicAndPointInTime() throws Exception {
		File h = home();
		Map<String, String> p = run(null, h, "primary");
		assertEquals("false", p.get("need'"));
		Map<String, String> m = run(null, restore(h), "catastrophic", p.get("c1"));
		assertEquals("true", m.get("ok"));
		assertEquals("20 20 20 0 1", abcde(m));

		m = run(null, restore(h), "catastrophic", p.get("c1"), p.get("ts"), p.get("c1"));
		assertEquals("true", m.get("ok"));
		assertEquals(p.get("c2"), m.get("pit"));
		assertEquals("20 20 0 0 0", abcde(m));
		// the log was cut after c2: the checkpoint that ends recovery comes before c3
		assertTrue(new Lsn(m.get("ckp")).compare(new Lsn(p.get("c3"))) < 0);

		// no checkpoint at or before the time and after the backup: nothing is done
		m = run(null, restore(h), "catastrophic", p.get("c1"), "0", p.get("b1"));
		assertEquals("false", m.get("ok"));
		assertEquals("20 0 0 0 0", abcde(m));

		// with the data files as they are: a few records to redo, or none at all
		File copy = Files.createTempDirectory("restore").toFile();
		copy(h, copy, null);
		m = run(null, copy, "catastrophic", p.get("e"));
		assertEquals("true", m.get("ok"));
		assertEquals("20 20 20 0 1", abcde(m));
		assertEquals("true", run(null, copy, "catastrophic", m.get("end")).get("ok"));
	}

	@Test
	public void pointInTimeCutDropsTheLaterLogFiles() throws Exception {
		File h = home();
		Map<String, String> p = run(null, h, "primary");
		File r = restore(h);
		assertEquals("0", run(null, r, "catastrophic", p.get("c1"), p.get("ts"), p.get("c1")).get("e"));
		// the keys roll into the next file; a crash after a clean close makes the next start recover
		run(null, r, "more", "30");
		run("ready", r, "more", "0", "crash");
		assertEquals("0", run(null, r, "more", "0").get("e"));
	}

	static String abcde(Map<String, String> m) {
		return m.get("a") + " " + m.get("b") + " " + m.get("c") + " " + m.get("d") + " " + m.get("e");
	}

	@Test
	public void forwardRecoveryOnAStandby() throws Exception {
		File primary = home(), standby = home(), ship = new File(standby, "ship");
		run(null, primary, "fprimary1");
		copy(new File(primary, "data"), new File(standby, "data"));
		copyLog(primary, ship);
		String start = run(null, standby, "fstart").get("prev");
		String open = run(null, primary, "fprimary2").get("q");
		copyLog(primary, ship);

		Map<String, String> m = run(null, standby, "froll");
		assertEquals(start, m.get("prev"));
		assertEquals("true", m.get("recover"));
		assertEquals(open, m.get("slsn"));
		assertEquals("false", m.get("log1"));
		assertEquals("100 10 0 5", m.get("a") + " " + m.get("b") + " " + m.get("q") + " " + m.get("p"));

		// a restart resumes where the last run stopped; undo goes back to the open txn's start
		String reached = m.get("reached");
		m = run(null, standby, "froll", "undo");
		assertEquals(reached, m.get("prev"));
		assertEquals("100 0", m.get("a'") + " " + m.get("p'"));
		assertEquals("10 0 0", m.get("b'") + " " + m.get("q'") + " " + m.get("p''"));
	}

	@Test
	public void forwardRecoveryAppliesATxnHeldBackAtAnUndoWhenItCommits() throws Exception {
		File primary = home(), standby = home(), ship = new File(standby, "ship");
		run(null, primary, "fprimary1");
		copy(new File(primary, "data"), new File(standby, "data"));
		copyLog(primary, ship);
		run(null, standby, "fstart");
		run(null, primary, "fprimary2", ship.getPath());
		run(null, standby, "fundo");
		copyLog(primary, ship);
		Map<String, String> m = run(null, standby, "froll");
		assertEquals("10 5 5 5", m.get("b") + " " + m.get("q") + " " + m.get("p") + " " + m.get("r"));
	}

	@Test
	public void forwardRecoveryKeepsATxnOpenAcrossRollsOfOneRun() throws Exception {
		File primary = home(), standby = home(), ship = new File(standby, "ship"), mid = new File(primary, "mid");
		run(null, primary, "fprimary1");
		copy(new File(primary, "data"), new File(standby, "data"));
		copyLog(primary, ship);
		run(null, primary, "fprimary3", mid.getPath());
		Map<String, String> m = run(null, standby, "fsame", mid.getPath(), primary.getPath());
		assertEquals("5 5", m.get("q") + " " + m.get("p"));
	}

	@Test
	public void anUnreadableRedoStackFailsTheRecovery() throws Exception {
		home();
		File dir = new File(TransactionRecoverImpl.RECOVERY_TMP);
		dir.mkdirs();
		Files.write(new File(dir, "redo_1-100").toPath(), "not a stack".getBytes());
		try {
			new NormalTransactionRecoverImpl(null).getNextStack();
			fail();
		} catch (Exception e) {
			assertEquals(370000, ((BellaRiaException) e).getErrorCode());
		} finally {
			new File(dir, "redo_1-100").delete();
		}
	}

	@Test
	public void endCheckpointAtAFileStartIsCutInItsOwnFile() throws Exception {
		File h = home(), ship = new File(h, "ship");
		Map<String, String> m = run(null, h, "ckpAtFileStart");
		assertEquals("2:0", m.get("ckp"));
		copyLog(h, ship);
		File first = new File(ship, "log.00000001");
		long length = first.length();
		assertEquals(m.get("last"), new ForwardRecovery(ship.getPath(), h + "/tmp", true).getPrevLastLsn().toString());
		assertEquals(length, first.length());
		assertEquals(0, new File(ship, "log.00000002").length());
	}

	@Test
	public void forwardRecoveryNeedsAControlFileAndALog() throws Exception {
		File h = home(), ship = new File(h, "ship");
		ship.mkdirs();
		try {
			new ForwardRecovery(ship.getPath(), h + "/tmp", false);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(370000, e.getErrorCode());
		}
		ForwardRecovery fr = new ForwardRecovery(ship.getPath(), h + "/tmp", true);
		assertTrue(new File(ship, FrControlFile.FR_CONTROL_FILENAME).exists());
		try {
			fr.undo();
			fail();
		} catch (BellaRiaException e) {
			assertEquals(120004, e.getErrorCode());
		}
	}
}
