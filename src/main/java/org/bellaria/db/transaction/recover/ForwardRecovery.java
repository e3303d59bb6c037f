package org.bellaria.db.transaction.recover;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bellaria.db.DBState;
import org.bellaria.db.Db;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.SafeUpdateUtils;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.log.Hdr;
import org.bellaria.db.log.LogFile;
import org.bellaria.db.log.LogManagerImpl;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.log.ReadCache;
import org.bellaria.db.log.RecordFactory;
import org.bellaria.db.log.logrecord.TxnFuzzyCkpLogRecord;

/**
 * Replays a log into the database from a saved position and can undo back to lastSLsn. The
 * positions reached are kept in fr.conf so that the next run resumes from them.
 */
public final class ForwardRecovery {
	private static final Logger logger = Logger.getLogger(ForwardRecovery.class);
	
	/**
	 * Once more than this many committed transactions wait in redoList, they are applied during
	 * the scan instead of at the end.
	 */
	private static final int MAX_TXN_IN_LIST = 25;
	private static final int PRINT_PROGRESS_INTERVAL = 1000;
	/**
	 * Share of the progress bar given to the scan. apply moves the bar toward twice its
	 * scanProgress, so the final apply(SCAN_PERCENT) ends at 100.
	 */
	public static final int SCAN_PERCENT = 50;
	
	private final String tmpPath;
	private final String logPath;
	private LogFile logWr;
	private ReadCache readCache;
	/**
	 * A record whose previous lsn equals this starts a transaction, and redo opens a new TxnQueue
	 * for it.
	 */
	private Lsn nullLsn = new Lsn(-1, -1);

	private Lsn prevLastLsn = null;
	private Lsn lastSLsn = null;	//Used for undo; updated from fuzzy checkpoint logs. 
									//This field is got from fr.controlfile at start
	
	private String prefix = "";	//Used for printing progress bar
	
	/**
	 * Open transactions by id, each queue holding its records until commit.
	 */
	private HashMap txnList = new HashMap();
	/**
	 * Committed queues in commit order; apply replays them in this order and then empties the
	 * list.
	 */
	private ArrayList redoList = new ArrayList();
	private HashMap undoList = new HashMap();
	private HashMap ddlList = new HashMap();
	
	private boolean running;
	private int progress;	//Printed progress percentage
	
	/**
	 * To check: FrControlFile
	 * 		Exists->read the lsns from it; truncate the logs to them on backup
	 * Don't Exists->
	 * 		Only allowed on backup
	 * 		If there is no log file or a single small one, start from 1:0
	 * 		Otherwise remove the checkpoint logs at the end of the log and start from there
	 * 		Save the start lsn to a new control file
	 * 
	 * @param logPath
	 * @throws BellaRiaException
	 */
	public ForwardRecovery(String logPath, String tmpPath, boolean backup) throws BellaRiaException {
		this.tmpPath = tmpPath;
		this.logPath = logPath;
		this.logWr = new LogFile(logPath);
		readCache = new ReadCache(logWr);
		readCache.setDirection(true);
		FrControlFile frc = FrControlFile.getControlFile(logPath);
		// With a control file, resume from its saved lsn. On backup the log is cut back to that
		// point.
		if (frc != null) {	//If control file exists, then go ahead
			lastSLsn = new Lsn(frc.getLastSLsn());
			prevLastLsn = new Lsn(frc.getLastLsn());
			if (backup) {
				logWr.truncate(prevLastLsn.getFileId(), prevLastLsn.getOffset());
			}
		} else if (!backup) {
			// Without a control file, only a backup may start.
			throw new BellaRiaException(370000, "Can't get control file. It must be transfer from backup server first.");
		} else {
			boolean copyWhole = false;
			int lastid = logWr.getLastFileIdInDir();
			// 0 means there is no log file in the directory.
			if (lastid == 0) {	//If there is not any log file, then copy whole database
				copyWhole = true;
			} else if(lastid == 1) {	//If there is one log file smaller than 200k, then copy whole database
				File lastf = new File(logWr.getFullFileName(lastid));
				if (lastf.length() < 200 * 1024) {
					copyWhole = true;
				}
			}

			if (copyWhole) {	//Copy whole database from backup
				// 1:0 is the start of the first log file. redo reads the record there instead of
				// skipping past it.
				prevLastLsn = new Lsn(1, 0);
			} else {
				prevLastLsn = removeEndChkp();	//Remove end checkpoint and redo from last
			}
				
			if (prevLastLsn == null) {
				throw new BellaRiaException(120001);
			}
			// A new control file stores the start lsn as both LastLsnForFr and LastSLsn.
			lastSLsn = new Lsn(prevLastLsn);
			frc = FrControlFile.createControlFile(logPath);
			frc.setLastLsn(prevLastLsn.toString());
			frc.setLastSLsn(prevLastLsn.toString());
			frc.writeToDisk();
		}
	}
	
	/**
	 * Remove the checkpoint records at the end of the log and return the lsn
	 * of the last remaining record.
	 * 
	 * @throws BellaRiaException
	 */
	private Lsn removeEndChkp() throws BellaRiaException
	{
		// endoffset[0] ends as the cut point: each trailing checkpoint record skipped moves it
		// back to that record's start.
		int endoffset[] = new int[1];
		Lsn lastLsn = logWr.getLastLsn(endoffset);
		int endFid = lastLsn.getFileId();
		while (true) {
			LogRecord record;
			record = readCache.get(lastLsn);
			// Walks back over trailing type 14 records, which redo reads as fuzzy checkpoints, and
			// stops at the first other record.
			if (record.getType() != LogRecord.LOG_TXN_FUZZY_CHECKPOINT) {
				break;
			}
			endFid = lastLsn.getFileId();
			endoffset[0] = lastLsn.getOffset();
			// A negative prev offset means the previous record is in the preceding file at the
			// absolute offset, e.g. -4096 in file 3 gives 2:4096.
			int offset = record.getHeader().getPrevOffset();
			if (offset < 0) {
				offset = -offset;
				lastLsn.setFileId(lastLsn.getFileId() - 1);
			}
			lastLsn.setOffset(offset);
		}
		
		// endoffset lies in file endFid, which may follow the file of lastLsn.
		File f = new File(logWr.getFullFileName(endFid));
		// Nothing to cut when the file is gone or already ends at endoffset.
		if (!f.exists() || f.length() == endoffset[0]) {
			return lastLsn;
		}
		logWr.truncate(endFid, endoffset[0]);
		
		return lastLsn;
	}
	
	/**
	 * Redo the log from prevLastLsn and save the reached lsns to the control file.
	 * Returns false if recovery is already running or the control file can't be backed up.
	 * 
	 * @throws BellaRiaException
	 */
	public boolean recover() throws BellaRiaException {
		logger.debug("Fall into ForwardRecovery.recover");
		
		// running is checked and set under the class lock; a call made while one is running
		// returns false.
		synchronized (getClass()) {
			if (running)
				return false;
			running = true;
		}
		
		try {		
			try {
				Db.getTxnManager().setFlags(1);
	
				logger.debug("lastLsn=" + prevLastLsn.toString());
				
				readCache.setDirection(true);
				progress = 0;
				
				redo();
				
				// Pages are dumped and B-trees closed before the control file is rewritten, so the
				// saved lsns are written only after the data.
				PageBufferManager.getInstance().dump(true);
				PageBufferManager.getInstance().closeAllBTrees();
				DBState.getInstance().setNeedRecovery(false);
			} finally {
				Db.getTxnManager().clearFlags(1);
			}
	
			//Update the control file as the last step, 
			//keeping a backup of it while writing
			FrControlFile frc = FrControlFile.getControlFile(logPath);
			if (frc == null) {
				frc = FrControlFile.createControlFile(logPath);
			}
			SafeUpdateUtils bu = new SafeUpdateUtils();
			try {
				// The control file is backed up before rewriting and the backup cleared after. If
				// the backup fails, this returns false with the redo already done and the lsns not
				// saved.
				bu.backupFiles(new String[]{frc.getControlFilePath()}, "icb");
			} catch (IOException e) {
				return false;
			}
			try {
				frc.setLastLsn(prevLastLsn.toString());
				frc.setLastSLsn(lastSLsn.toString());
				frc.writeToDisk();
			} finally {
				bu.clearFiles();
			}
	
			logger.debug("Run out of ForwardRecovery.recover");
			return true;
		} finally {
			// Reset in finally so a failed run does not block later calls.
			synchronized (getClass()) {
				running = false;
			}
		}
	}
	
	/**
	 * Scan log of from prevLastLsn to the end of log dir, and put 
	 * transactions to prepare for redo. 
	 */
	void redo() throws BellaRiaException {
		logger.debug("Fall into ForwardRecovery.redo");
		logger.debug("prevLastLsn:" + prevLastLsn);
		readCache.clear();
		LogRecord cursorLogRecord;
		Lsn cursorLsn;

		int lastFid = logWr.getLastFileIdInDir();
		long lastFlen = new File(logWr.getFullFileName(lastFid)).length();

		Lsn lastLsn = new Lsn(lastFid, (int) lastFlen);
		int counter = 0;
		long allDistance = getDistance(prevLastLsn, lastLsn);

		int redoProgress = 0;
		
		cursorLsn = new Lsn(prevLastLsn);
		try {
			cursorLogRecord = readCache.get(cursorLsn);
		} catch (BellaRiaException e1) {
			logger.error("Can't continue the replication from the lsn " + prevLastLsn);
			throw e1;
		}
		int offset = cursorLsn.getOffset();
		// A saved lsn points at a record already handled, so scanning starts after it. At 1:0 the
		// first record is included, and so is a record that opens a transaction, as the one undo
		// goes back to: reading it again only opens that transaction's queue anew.
		if((prevLastLsn.getFileId() != 1 || prevLastLsn.getOffset() != 0) && !cursorLogRecord.getPrevLsn().equals(nullLsn)) {
			offset += cursorLogRecord.getRecordLength();
		}
		int fid = cursorLsn.getFileId();
		long flen = new File(logWr.getFullFileName(fid)).length();
		Lsn oldLastLsn = new Lsn(prevLastLsn);
		int headerLen = Hdr.getHdrLength();
		System.out.print("\r" + prefix + "1% completed.    ");
		progress = 1;
		while (true) {
			// A file is finished when no more than a header's bytes remain. Scanning stops at the
			// last file id, or at a next file no longer than a header.
			if (offset >= flen || flen - offset <= headerLen) {
				if (fid >= logWr.getLastFileIdInDir()) {
					break;
				}
				cursorLsn.setFileId(++fid);
				offset = 0;
				flen = new File(logWr.getFullFileName(fid)).length();
				if(flen <= headerLen) {
					break;
				}
			}

			cursorLsn.setOffset(offset);			
			
			try {
				cursorLogRecord = readCache.get(cursorLsn);
			} catch (BellaRiaException e) {
				logger.error(e);
				throw e;
			}
						
			byte type = cursorLogRecord.getType();
			switch(type) {
			// Types 2 and 3 go into no queue.
			case LogRecord.LOG_TXN_CHILD:
			case LogRecord.LOG_TXN_CHECKPOINT:
				break;
			case LogRecord.LOG_TXN_FUZZY_CHECKPOINT:
				// The checkpoint's smallest lsn becomes the bound for undo and for deleting old
				// log files.
				lastSLsn = ((TxnFuzzyCkpLogRecord)cursorLogRecord).getSmallestLsn();
				break;
			default:
				Integer txnId = new Integer(cursorLogRecord.getTxnId());
				// A new queue replaces any open one with the same id.
				if (cursorLogRecord.getPrevLsn().equals(nullLsn)) {
					TxnQueue txnQueue = new TxnQueue(txnId, cursorLsn, tmpPath);
					txnList.put(txnId, txnQueue);
				}
				TxnQueue txnQueue = (TxnQueue) txnList.get(txnId);
				// Transactions that started before the scan have no queue, and their records are
				// dropped. A type 1 record for such an id also drops its ddlList entry.
				if (txnQueue == null) {
					if (ddlList.containsKey(txnId) && type == LogRecord.LOG_TXN_REGOP) {
						ddlList.remove(txnId);
					}
					break;
				}
				
				if (type != LogRecord.LOG_TXN_REGOP && type != LogRecord.LOG_DELETE_FILES) {
					byte[] data = new byte[cursorLogRecord.getRecordLength()];
					cursorLogRecord.toBytes(data, 0);
					txnQueue.offer(data);
				} else {	//Commit or DDL commit
					txnList.remove(txnId);
					redoList.add(txnQueue);
					logger.debug("Transaction " + Integer.toHexString(txnId.intValue()) + " committed.");
					if (type == LogRecord.LOG_DELETE_FILES) {
						ddlList.put(txnId, txnQueue);
					}
				}
			}
			// prevLastLsn is left at the start of the last record read, which the next redo skips
			// unless it opens a transaction.
			prevLastLsn.setFileId(fid);
			prevLastLsn.setOffset(offset);
			offset += cursorLogRecord.getRecordLength();

			if (++counter == ForwardRecovery.PRINT_PROGRESS_INTERVAL) {
				long dis = getDistance(oldLastLsn, cursorLsn);
				// Maps the distance covered into 0..SCAN_PERCENT, e.g. dis 400000 of allDistance
				// 1000000 gives 20.
				int scanProgress = (int)(dis * ForwardRecovery.SCAN_PERCENT/ allDistance);
				int nprogress = scanProgress + redoProgress;
				if (nprogress > progress && scanProgress < ForwardRecovery.SCAN_PERCENT && nprogress < 100 && nprogress > 0) {
					System.out.print("\r" + prefix + nprogress + "% completed.    ");
					progress = nprogress;
				}
				counter = 0;
				if( redoList.size()>ForwardRecovery.MAX_TXN_IN_LIST ) {
					logger.debug("redoList is full and need apply now");
					apply(scanProgress);
					redoProgress = scanProgress;
				}
			}
		}
		
		//Apply the logs at last.
		if(lastSLsn != null) {
			// Uncommitted transactions that began before lastSLsn are abandoned. Later ones stay
			// in txnList, so a following redo can still reach their commit.
			Iterator it = txnList.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
					TxnQueue txnQueue = (TxnQueue) entry.getValue();
					if (txnQueue.getFirstLsn().compare(lastSLsn) < 0) {
						txnQueue.abandon();
						it.remove();
					}
			}
		}
		
		logger.debug("apply the log to data");
		if (progress < ForwardRecovery.SCAN_PERCENT) {
			System.out.print("\r" + prefix + ForwardRecovery.SCAN_PERCENT + "% completed.    ");
			progress = ForwardRecovery.SCAN_PERCENT + redoProgress;
		}
		apply(ForwardRecovery.SCAN_PERCENT);
		System.out.print("\r" + prefix + "100% completed.    ");
		
		logger.debug("Run out of ForwardRecovery.redo");
	}

	/**
	 * Records that fail to recover are logged and skipped. A record the factory cannot build ends
	 * that queue.
	 */
	private void apply(int scanProgress) throws BellaRiaException {
		int logIndex = 0;
		int logCount = 0;
		int counter = 0;
		// E.g. progress 20 and scanProgress 30 give diff 40, so the bar moves from 20 toward 60 as
		// logIndex nears logCount.
		int diff = (scanProgress * 2) - progress;	//Distance from progress to scanProgress * 2
		int startProgress = progress;
		byte[] data;
		LogRecord cursorLogRecord;
		int redoCount = redoList.size();
		for (int i = 0; i < redoCount; i++) {
			logCount += ((TxnQueue) redoList.get(i)).getSize();
		}
		
		for (int i = 0; i < redoCount; i++) {
			TxnQueue txnQueue = (TxnQueue) redoList.get(i);
			data = txnQueue.poll();
			while (data != null) {
				cursorLogRecord = RecordFactory.createRecord(data, 0);
				if (cursorLogRecord == null) {
					break;
				}
				
				// The next entry is polled before the current record is recovered.
				data = txnQueue.poll();
				logIndex++;
				
				if (++counter == ForwardRecovery.PRINT_PROGRESS_INTERVAL) {
					int curper = (logIndex * diff / logCount);
					int nprogress = curper + startProgress;
					if (nprogress > progress && nprogress < scanProgress * 2 && nprogress > 0 && nprogress < 100) {
						System.out.print("\r" + prefix + nprogress + "% completed.    ");
						progress = nprogress;
					}

					counter = 0;
				}

				try {
					cursorLogRecord.recover(LogRecord.REDO);
				} catch (BellaRiaException e) {
					logger.error(e.toString());
				}
			}
		}
		
		redoList.clear();
	}
	
	/**
	 * Set prefix for output
	 * 
	 * @param prefix
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * Byte distance where each file step counts LOG_FILE_MAX_SIZE, e.g. 2:100 to 3:50 gives
	 * LOG_FILE_MAX_SIZE - 50.
	 */
	private long getDistance(Lsn start, Lsn end) {
		long fd = end.getFileId() - start.getFileId();
		long od = end.getOffset() - start.getOffset();
		
		if (end.getFileId() < start.getFileId()) {
			fd = -fd;
			od = -od;
		} else if (end.getFileId() == start.getFileId() && od < 0) {
			od = -od;
		}

		return fd * LogManagerImpl.LOG_FILE_MAX_SIZE + od;
	}
	
	/**
	 * Returns a new Lsn; redo moves prevLastLsn in place.
	 */
	public Lsn getPrevLastLsn() {
		return new Lsn(prevLastLsn);
	}
	
	public void deleteOutdatedLogFiles() {
		logWr.deleteOutdatedLogFiles(lastSLsn);
	}

	public Lsn getLastSLsn() {
		return new Lsn(lastSLsn);
	}
	
	/**
	 * Undo the changes of transactions reading back from the end of the log
	 * to lastSLsn, then truncate the log to prevLastLsn and save the lsns
	 * to the control file.
	 * 
	 * @throws BellaRiaException 
	 */
	public void undo() throws BellaRiaException {	
		boolean foundCheckpoint = false;
		LogRecord cursorLogRecord = null;
        Lsn lastLsn = logWr.getLastLsn(null);
        if (lastLsn == null) {
			throw new BellaRiaException(120004);
		}
        Lsn cursorLsn = new Lsn(lastLsn);
        int counter = 0;
        long allDistance = getDistance(lastSLsn, lastLsn);
        long percent = 0, curper = 0;
        long dis = 0;
        int offset = cursorLsn.getOffset();
        int fid = cursorLsn.getFileId();
        
		readCache.clear();
		
		readCache.setDirection(false);	//Move backward
		
		undoList.clear();
		
		try {
			Db.getTxnManager().setFlags(1);
				
			// Reads backward from the log end while the cursor is at or after lastSLsn.
			while (cursorLsn.compare(lastSLsn) >= 0) {	
				try {
					cursorLogRecord = readCache.get(cursorLsn);
					if (cursorLogRecord == null)
						break;
					
					if (++counter == ForwardRecovery.PRINT_PROGRESS_INTERVAL) {
						dis = getDistance(cursorLsn, lastLsn);
				       curper = (dis * 100/allDistance);
				       if(curper != percent) {
				          System.out.print("\r" + prefix + curper + "% completed.    ");
					       percent = curper;
				       }
						counter = 0;
					}
				} catch (BellaRiaException e) {
					logger.error(e);
					throw e;
				}				
				
				byte type = cursorLogRecord.getType();
				
				switch(type) {
					case LogRecord.LOG_TXN_CHILD:
					case LogRecord.LOG_TXN_CHECKPOINT:
						break;
					case LogRecord.LOG_TXN_FUZZY_CHECKPOINT:
						// After the first checkpoint before prevLastLsn, no new transactions enter
						// undoList. Those already in it keep being undone back to their start.
						if (!foundCheckpoint && cursorLsn.compare(prevLastLsn) < 0) {
							foundCheckpoint = true;
						}
						break;
					default:
						Integer txnId = new Integer(cursorLogRecord.getTxnId());
						if (undoList.containsKey(txnId)) {
							try {
								cursorLogRecord.recover(LogRecord.UNDO);
							} catch (BellaRiaException e) {
								logger.error(e);
							}
						}
						else if (!foundCheckpoint){
							undoList.put(txnId, txnId);
							
							try {
								cursorLogRecord.recover(LogRecord.UNDO);
							} catch (BellaRiaException e) {
								logger.error(e);
							}
						}
				}
				
				// 1:0 is the first record; nothing lies before it.
				if (cursorLsn.getFileId() == 1 && cursorLsn.getOffset() == 0) {
					break;//Read to the beginning
				}

				// Same negative prev offset rule as removeEndChkp.
				offset = cursorLogRecord.getHeader().getPrevOffset();
				if (offset < 0) {
					offset = -offset;
					cursorLsn.setFileId(--fid);
				}
				cursorLsn.setOffset(offset);
			}
		} finally {
			Db.getTxnManager().clearFlags(1);
		}
		System.out.print("\r" + prefix + "100% completed.    ");

		//Cut the log back to prevLastLsn
		logWr.truncate(prevLastLsn.getFileId(), prevLastLsn.getOffset());
		// The next redo starts from lastSLsn, in a copy that redo moves alone.
		prevLastLsn = new Lsn(lastSLsn);
		
		FrControlFile frc = FrControlFile.getControlFile(logPath);
		if (frc == null) {
			frc = FrControlFile.createControlFile(logPath);
		}
		SafeUpdateUtils bu = new SafeUpdateUtils();
		try {
			bu.backupFiles(new String[]{frc.getControlFilePath()}, "icb");
		} catch (IOException e) {
			// Unlike recover, a failed backup here throws.
			throw new BellaRiaException(370000, "Can't backup " + frc.getControlFilePath());
		}
		
		try {
			frc.setLastLsn(prevLastLsn.toString());
			frc.setLastSLsn(lastSLsn.toString());
			frc.writeToDisk();
		} finally {
			bu.clearFiles();
		}
	}
	
	public void shutdown() throws BellaRiaException {
		// Committed queues still waiting are applied before open ones are abandoned.
		if (redoList.size() > 0) {
			apply(ForwardRecovery.SCAN_PERCENT);
		}
		
		if (txnList != null) {
			Iterator it = txnList.entrySet().iterator();
	      while (it.hasNext()) {
	        	Map.Entry entry = (Map.Entry)it.next();
	           TxnQueue queue = (TxnQueue) entry.getValue();
	           queue.abandon();
	      }
		}
		
		txnList.clear();
		ddlList.clear();	
	}
}
