/*
 * A child JVM (main) puts the eight rounds of LogManagerTest.records plus a checkpoint record and
 * prints each LSN with its hex bytes, then the end LSN. start() parses those lines and overwrites
 * the end of log file 2 with a 30-byte torn record. Only after that does it create this JVM's log
 * manager, so startup meets the damaged file. The tests check that writing resumes at the old end,
 * that the child's records read back identical, and that the checkpoint is taken from the state
 * file only on request.
 */
package org.bellaria.db.log;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.bellaria.db.DBState;
import org.bellaria.db.TestHome;
import org.bellaria.db.log.logrecord.TxnCkpLogRecord;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A child JVM writes a log across two files and ends; a torn record is appended; this JVM's log
 * manager starts on that home.
 */
public class LogRestartTest {
	/**
	 * Filled once by start() and shared by all tests; lsns and hex hold the child's output in put
	 * order.
	 */
	static File home;
	static List<Lsn> lsns = new ArrayList<Lsn>();
	static List<String> hex = new ArrayList<String>();
	static Lsn ckp, end;
	static long lengthAtStart;
	static LogManagerImpl lm;

	/** The child: puts the records (the last one a checkpoint) and prints each LSN and its bytes. */
	public static void main(String[] args) throws Exception {
		LogManagerImpl lm = LogManagerImpl.getInstance();
		List<LogRecord> recs = LogManagerTest.records(8);
		recs.add(new TxnCkpLogRecord(new Lsn(1, 0), 3000L, (byte) 1));
		for (LogRecord rec : recs) {
			Lsn lsn = lm.put(rec, rec instanceof TxnCkpLogRecord ? 0 : 10);
			System.out.println("REC " + lsn + " " + HexFormat.of().formatHex(LogManagerTest.bytes(rec)));
		}
		// Stores the checkpoint into the state file that checkpointComesFromStateFile later reads.
		DBState.getInstance().setLatestCheckPoint(lm.getLatestCheckpoint());
		System.out.println("END " + lm.getCurLsn());
	}

	@BeforeClass
	public static void start() throws Exception {
		home = LogManagerTest.home();
		Process p = TestHome.jvm(LogRestartTest.class).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Reads until the child closes its output; standard error is inherited, so it never mixes
		// into these lines.
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.split(" ");
			if (f[0].equals("REC")) {
				lsns.add(new Lsn(f[1]));
				hex.add(f[2]);
			} else if (f[0].equals("END")) {
				end = new Lsn(f[1]);
			}
		}
		assertEquals(0, p.waitFor());
		// The checkpoint was added last, so it holds the last printed LSN.
		ckp = lsns.get(lsns.size() - 1);

		// a crash while the next record was written: the end LSN is overwritten by a part of it
		File log = new File(home, "data/datalog/" + LogFile.getFileName(2));
		RandomAccessFile f = new RandomAccessFile(log, "rw");
		// Cutting the file at the end LSN drops anything past it before the torn bytes go in.
		f.setLength(end.getOffset());
		f.seek(end.getOffset());
		byte[] torn = new byte[30];
		// The header claims 200 bytes and points back to the checkpoint, but only 30 bytes follow;
		// the nonzero last byte keeps the tail from being all zeros.
		new Hdr(ckp.getOffset(), (short) 200).toBytes(torn, 0);
		torn[29] = 0x7f;
		f.write(torn);
		f.close();

		// Created only after the damage, so startup has to deal with the torn record.
		lm = LogManagerImpl.getInstance();
		lengthAtStart = log.length();
	}

	@Test
	public void startsAfterLastWholeRecord() throws Exception {
		assertEquals(2, end.getFileId());
		// Startup cut the file back to the end LSN, removing the 30 torn bytes.
		assertEquals(end.getOffset(), lengthAtStart);
		assertEquals(end, lm.getCurLsn());
		assertEquals(ckp, lm.getLastLsnInFlush());

		TxnCkpLogRecord rec = new TxnCkpLogRecord(ckp, 4000L, (byte) 2);
		// The new record takes the torn record's place and links back to the checkpoint's offset.
		assertEquals(end, lm.put(rec, 1));
		assertEquals(ckp.getOffset(), rec.getHeader().getPrevOffset());
		assertArrayEquals(LogManagerTest.bytes(rec), LogManagerTest.bytes(lm.get(end, null)));
	}

	@Test
	public void recordsOfTheOtherJvmReadForward() throws Exception {
		Lsn last = lsns.get(lsns.size() - 1);
		for (int i = 0; i < lsns.size(); i++) {
			LogRecord rec = lm.get(lsns.get(i), last);
			assertEquals(hex.get(i), HexFormat.of().formatHex(LogManagerTest.bytes(rec)));
		}
	}

	@Test
	public void checkpointComesFromStateFile() throws Exception {
		// Startup leaves the first-record LSN in place until setCheckpointValueFromDisk reads the
		// state file.
		assertEquals(LogManager.FIRSTREC_LSN, lm.getLatestCheckpoint());
		lm.setCheckpointValueFromDisk();
		assertEquals(ckp, lm.getLatestCheckpoint());
	}
}
