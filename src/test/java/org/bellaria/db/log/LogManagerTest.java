/*
 * Exercises the log manager singleton and the log file reader in a fresh home. The main test puts
 * generated records through a proxy transaction manager that hands back one fixed transaction.
 * Each record must read back byte for byte, first from the buffer and later from disk across a
 * roll-over into a second log file. Records of that transaction must chain their previous LSNs.
 * The other tests write hand-built headers straight into a log file in a temporary directory to
 * probe the end-of-log scan and backward reads, round-trip file-name records through
 * RecordFactory, and run main in a child JVM to see a plain file refused as the log directory.
 */
package org.bellaria.db.log;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.bellaria.db.DBState;
import org.bellaria.db.DbEnvironment;
import org.bellaria.db.KernelContext;
import org.bellaria.db.TestHome;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.BTreeSpec;
import org.bellaria.db.log.logrecord.BTreeFreePageWithDataLogRecord;
import org.bellaria.db.log.logrecord.BTreeInsertLeafNodeLogRecord;
import org.bellaria.db.log.logrecord.BTreeMergeLogRecord;
import org.bellaria.db.log.logrecord.FileOperationLogRecord;
import org.bellaria.db.log.logrecord.FilesDeleteLogRecord;
import org.bellaria.db.log.logrecord.TxnChildLogRecord;
import org.bellaria.db.log.logrecord.TxnFuzzyCkpLogRecord;
import org.bellaria.db.log.logrecord.TxnRegopLogRecord;
import org.bellaria.db.transaction.Transaction;
import org.bellaria.db.transaction.TransactionManager;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records put into the log and read back, in a fresh home whose log files roll over at 16 KB and
 * whose pages are 16 KB.
 */
public class LogManagerTest {
	@BeforeClass
	public static void freshHome() {
		// Runs before any test so that every later getInstance call sees this home and its
		// settings.
		home();
	}

	static File home() {
		// The text is read as property lines; with log.file.size=16384 the eight rounds put in
		// recordsComeBackAcrossRollOver are asserted to end in file 2.
		return TestHome.make("log.file.size=16384\nbellaria.db.pagesize=32\n");
	}

	/** A transaction as the log manager sees it: an id and its first and last LSN. */
	static class Txn implements Transaction {
		/**
		 * Txn has no setters, so the log manager can only move these by changing the returned
		 * objects; the test expects begin to end at the first put LSN and last at the final one,
		 * and (-1,-1) is the previous LSN expected on the transaction's first record.
		 */
		Lsn last = new Lsn(-1, -1), begin = new Lsn(-1, -1);
		/**
		 * Fixed at 7 to match the transaction id given to the generated records and the proxy's
		 * lookup below.
		 */
		public int getTxnId() { return 7; }
		public void setKernelContext(KernelContext kContext) {}
		public Lsn getLastLsn() { return last; }
		public Lsn getBeginLsn() { return begin; }
		public void commit(int flags) {}
		public void abort() {}
	}

	static TransactionManager manager(final Txn txn) {
		// Every call to the proxy returns txn only when it has arguments and the first equals the
		// boxed Integer 7; all other calls, including those without arguments, return null.
		return (TransactionManager) Proxy.newProxyInstance(Txn.class.getClassLoader(),
				new Class[] { TransactionManager.class },
				(p, m, a) -> a != null && a[0].equals(txn.getTxnId()) ? txn : null);
	}

	/** Five record types, about 2.3 KB a round, of transaction 7 except the checkpoints. */
	static List<LogRecord> records(int rounds) {
		List<LogRecord> recs = new ArrayList<LogRecord>();
		// Two shorts, PAGE_SIZE-16 and PAGE_SIZE-32, written into the 4 bytes passed as the insert
		// record's moved data.
		byte[] moved = new byte[4];
		ByteTool.shortToBytes(moved, 0, (short) (BTreeSpec.PAGE_SIZE - 16));
		ByteTool.shortToBytes(moved, 2, (short) (BTreeSpec.PAGE_SIZE - 32));
		for (int i = 0; i < rounds; i++) {
			byte[] head = new byte[100], tail = new byte[2000];
			// The round number i+1 in the first head byte and the last tail byte keeps each
			// round's records apart in a byte comparison.
			head[0] = tail[1999] = (byte) (i + 1);
			recs.add(new TxnRegopLogRecord(1, 1000L + i, 7));
			recs.add(new TxnChildLogRecord(9 + i, new Lsn(1, i), 7));
			// The checkpoint carries no transaction id 7, so the main test expects its previous
			// LSN to stay (-1,-1).
			recs.add(new TxnFuzzyCkpLogRecord(new Lsn(1, 0), 2000L + i, (byte) 3, new Lsn(1, i)));
			recs.add(new BTreeFreePageWithDataLogRecord(3, 10 + i, 7, 0, 1, 2, (byte) 0, 5, head, tail, (short) 1));
			recs.add(new BTreeInsertLeafNodeLogRecord(3, 20 + i, 7, (short) 40, (short) 4064, (short) 42,
					(short) 4048, (short) 40, (short) 4048, moved, new byte[16], true, (short) 16, (short) 1));
		}
		return recs;
	}

	static byte[] bytes(LogRecord rec) throws BellaRiaException {
		// Sized by getRecordLength so that toBytes fills the whole array and two records compare
		// by content.
		byte[] b = new byte[rec.getRecordLength()];
		rec.toBytes(b, 0);
		return b;
	}

	@Test
	public void recordsComeBackAcrossRollOver() throws Exception {
		LogManagerImpl lm = LogManagerImpl.getInstance();
		Txn txn = new Txn();
		lm.setTxnManager(manager(txn));
		List<LogRecord> recs = records(8);
		List<Lsn> lsns = new ArrayList<Lsn>();
		Lsn prevOfTxn = new Lsn(-1, -1);
		for (LogRecord rec : recs) {
			Lsn lsn = lm.put(rec, 10);
			lsns.add(lsn);
			// Read right after put and before any flush, so the record must come from the log
			// buffer.
			assertArrayEquals(bytes(rec), bytes(lm.get(lsn, null)));	// from the buffer
			// A record of transaction 7 must point back to the LSN of the previous record of 7,
			// and the first one to (-1,-1); any other record keeps (-1,-1).
			assertEquals(rec.getTxnId() == 7 ? prevOfTxn : new Lsn(-1, -1), rec.getPrevLsn());
			if (rec.getTxnId() == 7)
				prevOfTxn = lsn;
		}
		assertEquals(lsns.get(0), txn.getBeginLsn());
		assertEquals(lsns.get(lsns.size() - 1), txn.getLastLsn());
		lm.flush();
		// After the flush the last flushed LSN equals the LSN of the last put.
		assertEquals(lsns.get(lsns.size() - 1), lm.getLastLsnInFlush());

		int first2 = 0;
		// Finds the index of the first record in file 2, since file ids are asserted to run 1 then
		// 2.
		while (lsns.get(first2).getFileId() == 1)
			first2++;
		assertEquals(2, lsns.get(lsns.size() - 1).getFileId());
		assertEquals(0, lsns.get(first2).getOffset());
		// Across the roll-over the previous offset is the negative of the last file-1 record's
		// offset, e.g. a previous record at 15000 gives -15000.
		assertEquals(-lsns.get(first2 - 1).getOffset(), recs.get(first2).getHeader().getPrevOffset());
		assertEquals(2, DBState.getInstance().getLatestLogFileId());

		// After the flush, records are read in reverse order with the first LSN as the second
		// argument, so they come from the files on disk.
		for (int i = recs.size() - 1; i >= 0; i--)
			assertArrayEquals(bytes(recs.get(i)), bytes(lm.get(lsns.get(i), lsns.get(0))));
	}

	@Test
	public void tooLargeRecordAndMissingLsnFail() throws Exception {
		LogManagerImpl lm = LogManagerImpl.getInstance();
		Lsn cur = lm.getCurLsn();
		try {
			// Two full-page byte arrays make the merge record too large to put; the put must fail
			// with 120008 and leave the current LSN unchanged.
			lm.put(new BTreeMergeLogRecord(3, 1, 0, true, 2, new byte[BTreeSpec.PAGE_SIZE],
					new byte[BTreeSpec.PAGE_SIZE], (short) 16, (short) 1), 1);
			fail();
		} catch (BellaRiaException e) {
			assertEquals(120008, e.getErrorCode());
		}
		assertEquals(cur, lm.getCurLsn());
		// None of these holds a record: the current LSN has nothing written yet, offset 100000
		// lies beyond file 1, and (-1,-1) is the empty LSN.
		for (Lsn lsn : new Lsn[] { lm.getCurLsn(), new Lsn(1, 100000), new Lsn(-1, -1) }) {
			try {
				lm.get(lsn, null);
				fail(lsn.toString());
			} catch (BellaRiaException e) {
				assertEquals(120006, e.getErrorCode());
			}
		}
	}

	/** A torn record that starts a read chunk of the end-of-log scan is cut off, not taken. */
	@Test
	public void tornRecordAtChunkStartIsCut() throws Exception {
		File dir = Files.createTempDirectory("logfile").toFile();
		LogFile lf = new LogFile(dir.getPath());
		// The scan is tested on four read chunks of 1024-byte records.
		int chunk = LogManagerImpl.READ_LOG_CHUNK_SIZE * 4, len = 1024;
		byte[] data = new byte[chunk + 100];
		// Each header points back one record; the last header, at offset chunk, has only 100 of
		// its 1024 bytes behind it, so it is torn.
		for (int off = 0; off <= chunk; off += len)
			new Hdr(off == 0 ? 0 : off - len, (short) len).toBytes(data, off);
		Files.write(new File(lf.getFullFileName(1)).toPath(), data);

		int[] end = new int[1];
		// The last whole record starts one length before chunk; end[0] is set to chunk, where the
		// next record would go, and the file is cut back to that length.
		assertEquals(new Lsn(1, chunk - len), lf.getLastLsn(end));
		assertEquals(chunk, end[0]);
		assertEquals(chunk, new RandomAccessFile(lf.getFullFileName(1), "r").length());
	}

	/** A log record's bytes with the length in its header, read back as a record. */
	static LogRecord readBack(LogRecord rec) throws BellaRiaException {
		// The length is put into the header before serializing so that createRecord can parse the
		// bytes back.
		rec.getHeader().setLength((short) rec.getRecordLength());
		return RecordFactory.createRecord(bytes(rec), 0);
	}

	@Test
	public void nonAsciiFileNamesComeBack() throws Exception {
		// Non-ASCII characters in both the directory and the file name must survive the byte round
		// trip.
		String name = DbEnvironment.getDataHome() + "café/日記.db";
		FileOperationLogRecord op = (FileOperationLogRecord) readBack(new FileOperationLogRecord(name,
				FileOperationLogRecord.FILE_NEW_OPERATION, FileOperationLogRecord.FILE_FLAG, 7));
		assertEquals(name, op.getFileName());
		assertEquals(FileOperationLogRecord.FILE_FLAG, op.getFileOrDirFlag());
		Vector names = new Vector(Arrays.asList(name, name + "x"));
		assertEquals(names, ((FilesDeleteLogRecord) readBack(new FilesDeleteLogRecord(names, 7))).getDeleteFilesList());
	}

	/** A backward read gives the byte count of the records it took, from the first record or a chunk's middle. */
	@Test
	public void backwardReadCountsTheRecordsItTakes() throws Exception {
		LogFile lf = new LogFile(Files.createTempDirectory("logfile").toFile().getPath());
		// Enough 1000-byte records to span more than one read chunk, plus one LSN's length of
		// trailing bytes.
		int len = 1000, n = LogManagerImpl.READ_LOG_CHUNK_SIZE / len + 2;
		byte[] data = new byte[n * len + Lsn.getLsnLength()];
		for (int i = 0; i < n; i++)
			new Hdr(i == 0 ? 0 : (i - 1) * len, (short) len).toBytes(data, i * len);
		Files.write(new File(lf.getFullFileName(1)).toPath(), data);
		// Reads from the first record and from the last one; the returned size must equal the
		// records taken times their length.
		for (int i : new int[] { 0, n - 1 }) {
			HashMap got = new HashMap();
			int size = lf.read(new Lsn(1, i * len), null, got, false);
			assertEquals(got.size() * len, size);
		}
	}

	/** The child: the log file of a log directory named by args[0]. */
	public static void main(String[] args) {
		// The property is set before getInstance, which the test below expects to fail when the
		// path is a plain file.
		System.setProperty(DefaultLogFile.BELLARIA_DATALOG_PATH, args[0]);
		DefaultLogFile.getInstance();
	}

	@Test
	public void logDirectoryThatIsAFileFails() throws Exception {
		File plain = File.createTempFile("datalog", "");
		// The child's standard error is merged into its output so that the expected message can be
		// searched for there.
		Process p = TestHome.jvm(LogManagerTest.class, plain.getPath()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertNotEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("is not a directory"));
	}
}
