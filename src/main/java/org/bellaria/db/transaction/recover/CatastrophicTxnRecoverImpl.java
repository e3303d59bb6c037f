/*
 * Rolls the log back from its last flushed record to smallestLsn, undoing records whose
 * transaction has no LOG_TXN_REGOP record seen yet and pushing the rest onto the inherited redo
 * stack. When both a timestamp and backupLastLsn are set, the walk first only looks for a
 * checkpoint near that time and cuts the log off just after it through recoverToCheckpoint; older
 * records are then handled as in a normal pass. setSmallestLsn must be called before undo, and the
 * two optional setters before it to enable this point-in-time mode.
 */
package org.bellaria.db.transaction.recover;

import java.io.File;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bellaria.db.DBState;
import org.bellaria.db.Db;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.Config;
import org.bellaria.db.log.DefaultLogFile;
import org.bellaria.db.log.LogManager;
import org.bellaria.db.log.LogManagerImpl;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.log.logrecord.TxnCkpLogRecord;
import org.bellaria.db.transaction.TransactionManager;

public class CatastrophicTxnRecoverImpl extends TransactionRecoverImpl {
	private static final Logger logger = Logger.getLogger(CatastrophicTxnRecoverImpl.class);
	/**
	 * Configuration for archive log directory after backup. 
	 */
	protected final static String ARCHIVE_DIR = "archive.dir";

	/**
	 * Configuration for backup disk directory. 
	 */
	protected final static String BACKUP_DIR = "backup.dir";

	/**
	 * Lower bound of the backward walk; undo dereferences it at once, so it must be set first.
	 */
	private Lsn smallestLsn = null;
	/**
	 * Shared with recoverToCheckpoint, which reads it, so it must still point at the checkpoint
	 * record when that is called.
	 */
	private Lsn cursorLsn = null;
	private Lsn lastLsn = null;
	private Timestamp timestamp = null;
	/**
	 * In point-in-time mode the scan fails once it goes below this LSN without choosing a
	 * checkpoint.
	 */
	private Lsn backupLastLsn = null;
	private Lsn pitCheckPoint = null;	// check points which used for PIT recovery: start = checkpoint

	public Lsn getPitCheckPoint() {
		return pitCheckPoint;
	}	
	
	public void setBackupLastLsn(Lsn backupLastLsn) {
		this.backupLastLsn = backupLastLsn;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public CatastrophicTxnRecoverImpl(TransactionManager txnManager) {
		super(txnManager);		
	}

	private int logic_lsn_length	= -1;	//overall lsn length, used for percentage status reflection 
	private int logic_lsn_average	= -1;

	/**
	 * Byte distance between two positions, counting each file between them as LOG_FILE_MAX_SIZE
	 * bytes. With size M, 2:300 to 4:100 gives M*1 + (M-300) + 100 = 2M-200; in one file it is the
	 * offset difference.
	 */
	private int calLogicLength(Lsn prevLsn, Lsn nextLsn) {
		if (nextLsn.getFileId() == prevLsn.getFileId())
			return LogManagerImpl.LOG_FILE_MAX_SIZE*(nextLsn.getFileId()-prevLsn.getFileId()) + (nextLsn.getOffset()-prevLsn.getOffset());
		else
			return LogManagerImpl.LOG_FILE_MAX_SIZE*(nextLsn.getFileId()-prevLsn.getFileId()-1) + (LogManagerImpl.LOG_FILE_MAX_SIZE-prevLsn.getOffset()) + nextLsn.getOffset();
	}

	protected boolean undo() throws BellaRiaException {
		status = 1;
		LogRecord cursorLogRecord = null;
		cursorLsn = txnManager.getLogManager().getLastLsnInFlush();
		lastLsn = new Lsn(cursorLsn.getFileId(), cursorLsn.getOffset());

		//for percentage status indication
		logic_lsn_length 	= calLogicLength(smallestLsn, cursorLsn);
		// The minimum of 1 keeps the division below from dividing by zero when the span is under
		// five bytes.
		logic_lsn_average 	= Math.max(1, logic_lsn_length / 5);
		int currentProcess	= 0;			
		int percent			= 0;
		
		boolean scan = false;
		if (timestamp != null && backupLastLsn != null)
			scan = true;
		Timestamp rtime = new Timestamp(0);

		boolean setCp = false;
		// The walk stops below smallestLsn or after the first record, 1:0.
		while (cursorLsn.compare(smallestLsn) >= 0) {
			if (scan && cursorLsn.compare(backupLastLsn) < 0) {
				System.err.println("\nCan't find checkpoint from the given timestamp. Please try to " +
						"\nperform PIT recovery again and input a later timestamp or restore " +
						"\nto certain state of the backup."); 
				return false;
			}

			// currentProcess rises by at most one step per record, so a jump of two steps is
			// printed over two records, from 10% up to 50%.
			percent	= calLogicLength(cursorLsn, lastLsn) / logic_lsn_average;
			if (percent != currentProcess) {
				if(++currentProcess <= 5) {
					System.out.print("\r" + currentProcess + "0% completed."); 
				}				
			}
			// read the log records in reverse order
			try {
				// A read failure is logged and ends the recovery.
				cursorLogRecord = txnManager.getLogManager().get(cursorLsn, smallestLsn);
			} catch (BellaRiaException e) {
				logger.error(e);
				throw e;
			}

			switch (cursorLogRecord.getType()) {
			// Child records are neither undone nor redone.
			case LogRecord.LOG_TXN_CHILD:
				break;

			// checkpoint records
			case LogRecord.LOG_TXN_CHECKPOINT:
			case LogRecord.LOG_TXN_FUZZY_CHECKPOINT:
				if (scan) {
					rtime.setTime(((TxnCkpLogRecord)cursorLogRecord).getTimeStamp());
					// With the default checkpoint.mins of 5 the window is 150 seconds: a
					// checkpoint 100 s after the timestamp is chosen, one 200 s after is skipped,
					// and one at or before it is always chosen.
					if (rtime.after(timestamp) && cursorLsn.compare(backupLastLsn) > 0) {
						long dt = (rtime.getTime() - timestamp.getTime())/1000;
						if (dt < 0) 
							dt = -dt;
						int chkmins = Config.getConfig("checkpoint.mins", 5);
						// checkpoint too far after the requested time: keep scanning
						if (dt > chkmins*60/2)
							break;
					}
					pitCheckPoint = cursorLsn;
					recoverToCheckpoint(cursorLogRecord);
					scan = false;
				}

				// Skipped checkpoints break out earlier, so this marks the newest checkpoint, or
				// in point-in-time mode the chosen one.
				if(!setCp) {
					txnManager.setLastCkp(cursorLsn);
					setCp = true;
				}
				break;

			default:
				// While still scanning, records newer than the chosen checkpoint are neither
				// undone nor redone.
				if (!scan) {
					// Reading backwards, a transaction's REGOP record comes before its earlier
					// records, so those get redone.
					if (cursorLogRecord.getType() == LogRecord.LOG_TXN_REGOP) {
						Integer txnid = new Integer(cursorLogRecord.getTxnId());
						redoTable.put(txnid, txnid);
					}

					//checks that the log record's transaction was committed.
					// we need to UNDO any exception (aborted txn), except for index creation
					boolean doUNDO = false;
					if (!redoTable.containsKey(new Integer(cursorLogRecord.getTxnId())))
						doUNDO = true;
					if (cursorLogRecord.getType() == LogRecord.LOG_DELETE_FILES) {
						// we need to REDO any index creation
						if (!redoTable.containsKey(new Integer(cursorLogRecord.getTxnId()))) {
							Integer txnid = new Integer(cursorLogRecord.getTxnId());
							redoTable.put(txnid, txnid);
						}
						doUNDO = false;
					}

					if (doUNDO) {  
						// Backward roll back may fail; the error is logged and the scan goes on.
						try {
							cursorLogRecord.recover(LogRecord.UNDO);
						} catch (BellaRiaException recoverException) {
							logger.error(recoverException.getMessage());
						}
					} else {
						redoStack.push(cursorLogRecord);

						redo_length++;
						// Each time the stack reaches STACK_MAXSIZE it is handed to saveStack with
						// the current position.
						if(redoStack.size() ==  STACK_MAXSIZE){
							logger.info("Stack change. " + redoStack.size()) ;
							saveStack(cursorLsn);
							logger.info(", New=" + redoStack.size() + " Stack" + (++stacks));
						}
					}
				}
				break;
			}

			if (cursorLsn.getFileId() == 1 && cursorLsn.getOffset() == 0)
				break;
			// Steps back using the record just read.
			cursorLsn = prevLsn(cursorLsn, cursorLogRecord);
		}

		// Prints any steps still missing up to 50%.
		if(currentProcess < 5)
			for (int i=currentProcess+1; i<=5; i++) {
				System.out.print("\r" + i + "0% completed."); 
			}
		
		// Per-step divisor for the redo phase's progress, at least 1 as above.
		redo_average	= Math.max(1, redo_length / 5);		
		return true;

	}

	private void recoverToCheckpoint(LogRecord cursorLogRecord) throws BellaRiaException {		
		DateFormat df = DateFormat.getDateTimeInstance();
		
		java.util.Date date = new java.util.Date(((TxnCkpLogRecord)cursorLogRecord).getTimeStamp());
		System.err.println("Found a checkpoint at: " + df.format(date));
		
		// End of the checkpoint record; if that reaches LOG_FILE_MAX_SIZE the log resumes at
		// offset 0 of the next file.
		int offset = cursorLsn.getOffset() + cursorLogRecord.getHeader().getLength();
		int fileId = cursorLsn.getFileId();

		if (offset >= LogManagerImpl.LOG_FILE_MAX_SIZE) {
			fileId++;
			offset = 0;
		}
		
		LogManager logManager = Db.getLogManager();
		
		try {
			// The open file is closed before the end marker is appended.
			logManager.closeLogFile();
			DefaultLogFile.getInstance().appendLastLsnToEnd(fileId, offset, cursorLsn);
			// The log ends here: later files go, so a rollover starts an empty file.
			for (int id = DefaultLogFile.getInstance().getLastFileIdInDir(); id > fileId; id--)
				new File(DefaultLogFile.getInstance().getFullFileName(id)).delete();
		} catch (BellaRiaException e) {
			logger.error(e);
		}

		// After the files are cut, the log manager's in-memory positions are reset to the
		// checkpoint and its end.
		logManager.setCheckpointValueFromDisk();
		logManager.setCurLsn(new Lsn(fileId, offset), cursorLsn.getOffset());
		
		logManager.setLastLsnInFlush(cursorLsn);
		logManager.setLastCheckpointLsn(cursorLsn);
		txnManager.setLastCkp(cursorLsn);
		
		try {
			// The file id is cast to short; a failure is only logged.
			DBState.getInstance().setLatestLogFileId((short)fileId);
		} catch (Exception e) {
			logger.error(e);
		}
	}
	/**
	 * set smallest log sequence number as the start point of recovery.
	 * @param lsn
	 */
	public void setSmallestLsn(Lsn lsn) {
		this.smallestLsn = lsn;
	}
}
