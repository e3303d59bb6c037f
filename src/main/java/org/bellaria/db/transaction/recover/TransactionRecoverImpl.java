/*
 * Drives crash recovery over a shared page buffer manager: a subclass's undo runs first, then redo
 * replays the LogRecords gathered in redoStack, and a forced checkpoint ends a successful run.
 * Redo records can outgrow memory, so subclasses hand full stacks to saveStack, which serializes
 * each one into the recovery temp directory under a name built from an LSN. redo drains the stack
 * in memory, then getNextStack reloads saved files in ascending LSN order until none is left.
 * Errors escaping undo, redo or the checkpoint reach the caller as a BellaRiaException, wrapped
 * with code 370000 unless they already are one, and recovery flag 1 is cleared in a finally block.
 */
package org.bellaria.db.transaction.recover;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.bellaria.db.Db;
import org.bellaria.db.DbEnvironment;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.FileUtil;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.transaction.TransactionManager;

/**
 * 所有Transaction Recover Impl的基类
 */
public abstract class TransactionRecoverImpl implements TransactionRecover {

	/**
	 * One static buffer manager for all recoveries; undo's finally releases transaction resources
	 * through it and redo's finally closes the open B-trees.
	 */
	private static PageBufferManager bpm = PageBufferManager.getInstance();
	
	/** 恢复过程中设置的临时文件路径 */
	protected static final String RECOVERY_TMP = DbEnvironment.DB_TEMP_PATH + File.separator + "recovery";
	
	protected TransactionManager txnManager;
	
	/**
	 * Cleared together with redoStack only after the checkpoint of a successful run.
	 */
	protected HashMap redoTable ;
	/**
	 * Records still to be redone; redo pops them, so the record pushed last onto a stack is
	 * replayed first.
	 */
	protected Stack redoStack;
	protected Stack lsnStack;
	/**
	 * redo decrements it once for each stack loaded from disk and logs the result as the number
	 * remaining.
	 */
	protected int stacks ;
	/** LSN of the stack loaded last; a file at or below it, left by a failed delete, is not loaded again. */
	private Lsn loadedLsn = new Lsn(0, 0);
	
	private final static Logger logger = Logger.getLogger(TransactionRecoverImpl.class);
	
	protected static final int STACK_MAXSIZE = 50000;
	
	protected int status ;
	
	/**
	 * Progress counters used only when this is a CatastrophicTxnRecoverImpl: redo_current counts
	 * replayed records and is divided by redo_average to get a step number, and a redo_length of 0
	 * makes redo print the remaining percentages at the end.
	 */
	protected int redo_length = 0;
	protected int redo_average = 0;
	protected int redo_current = 0;
	
	public TransactionRecoverImpl(TransactionManager txnManager) {
		this.status = -1;
		this.txnManager = txnManager;
		this.redoTable = new HashMap();
		this.redoStack = new Stack();
		this.stacks = 0;
	}
	
	/**
	 * 先执行undo，再执行redo，最后做checkpoint
	 * @see org.bellaria.db.transaction.recover.TransactionRecover#doRecover()
	 */
	public boolean doRecover() throws BellaRiaException {
		// 设置recover标志
		Db.getTxnManager().setFlags(1);

		try {
			// 计时
			long start = System.currentTimeMillis();
			
			// 首先删除已经存在的recover的临时目录，如果删除失败，还是继续recover把，直到空间不足为止
			File dir = new File(RECOVERY_TMP);
			// Leftover redo_ files from an earlier run are removed so getNextStack cannot replay
			// them in this run.
			if (dir.exists() && dir.isDirectory())
				FileUtil.removeFileOrDirectory(dir);
			
			try {
				try {
					// A false result ends recovery at once with false, so redo and the checkpoint
					// are skipped; the finally still releases transaction resources and the outer
					// finally clears the flag.
					if(!undo())
						return false;
				} catch(Exception e) {
					this.status = -1;
					logger.error(e);
					// B-trees opened during undo are closed here because redo's finally, which
					// closes them otherwise, is never reached.
					releaseBtrees();
					// 记录日志，并抛出异常
					throw new BellaRiaException(370000,e.toString());
				}
			} finally {
				// 在这里release掉已经结束的transaction的pagelist的latch
				bpm.releaseAllTxnResources();
			}
			
			// REDO 应该抛出异常
			try {
				redo();
			} catch (Exception e) {
				this.status = -1;
				logger.error(e);
				// 记录日志，并抛出异常
				throw new BellaRiaException(370000,e.toString());
			} finally {
				// 释放打开的Btree对象
				releaseBtrees();
			}
			
			// last state
			this.status = -1;
			
			// Runs only after both passes have succeeded, while the recovery flag is still set.
			txnManager.doCheckpoint(true);
			
			logger.info("Total time is " + (System.currentTimeMillis() - start) + "ms");
			
			redoTable.clear();
			redoStack.clear();
			
		} catch(BellaRiaException ie) {
			// Rethrown as is, so the error code of a BellaRiaException is not wrapped a second time.
			throw ie;
		} catch(Exception e) {
			logger.error(e);
			throw new BellaRiaException(370000,e.toString());
		} finally {
			// 取消recover标志
			txnManager.clearFlags(1);
		}
		
		return true;
	}
	
	/** undo阶段，由子类实现 */
	protected abstract boolean undo()
	throws BellaRiaException;

	/**
	 * The LSN of the record before rec, which is at lsn; a negative prevOffset points into the
	 * previous file.
	 */
	protected static Lsn prevLsn(Lsn lsn, LogRecord rec) {
		// Example: at lsn (3, 100), a prevOffset of 60 gives (3, 60), while -40 gives (2, 40),
		// offset 40 in file 2.
		int prevOffset = rec.getHeader().getPrevOffset();
		return prevOffset < 0 ? new Lsn(lsn.getFileId() - 1, -prevOffset)
				: new Lsn(lsn.getFileId(), prevOffset);
	}
	
	private void redo() 
	throws BellaRiaException {
		// 只要还没有读完
		boolean cont = true;
		LogRecord cursorLogRecord;
		
		int currentProcess = 0;
		// Reset so every saved stack file with an LSN above (0, 0) can be loaded in this run.
		loadedLsn = new Lsn(0, 0);
		
		while (cont) {
			long stackStart = System.currentTimeMillis();
			
			while(redoStack.size() != 0) {
				cursorLogRecord = (LogRecord) redoStack.pop();
				
				// Each time redo_current / redo_average changes, currentProcess moves up by one
				// and prints (currentProcess + 5) followed by "0%", so steps 1 to 5 show 60% to
				// 100%; for example, step 2 prints "70% completed.".
				if (this instanceof CatastrophicTxnRecoverImpl) {
					redo_current ++;
					int percent = redo_current / redo_average;
					
					if (percent != currentProcess) {
						currentProcess ++;

						if (currentProcess <= 5) {
							System.out.print("\r" + (currentProcess + 5) + "0% completed.");
						}
					}
				}
				
				try {
					// A record that fails to redo is logged and skipped, and replay goes on with
					// the next one.
					cursorLogRecord.recover(LogRecord.REDO);
				} catch (BellaRiaException e) {
					logger.error(e.toString());
				}
			}
			
			// The assignment both loads the next saved stack and decides whether the outer loop
			// runs again; an unreadable file throws out of redo.
			if (cont = getNextStack()) {
				logger.info("Change Stack, remains " + (--stacks) + " cost " + (System.currentTimeMillis() - stackStart) + "ms");
			}
		}
		
		if (this instanceof CatastrophicTxnRecoverImpl) {
			if (redo_length == 0) {
				// When no progress steps were counted, the lines for 60% to 100% are printed
				// together before the newline.
				for (int i = 6; i <= 10; i ++) {
					System.out.print("\r" + i + "0% completed.");
				}
			}

			System.out.println();
		}
	}
	
	/**
	 * 将日志文件的路径和文件名中':'转换成'-'，防止出现文件名字不合法的情况
	 * @param olds
	 * @return
	 */
	protected String colon2sub(String olds) {
		// For example, "3:120" becomes "3-120"; getNextStack later splits such a name at its first
		// '-' into a file id and an offset.
		return olds.replace(':', '-');
	}
	
	/**
	 * 将redo stack保存到文件中
	 * 保存的文件名为redo_lsn的文件
	 * @param lsn
	 */
	protected void saveStack(Lsn lsn) {
		ObjectOutputStream out = null;
		
		try {
			// 首先确保临时目录存在
			File dir = new File(RECOVERY_TMP);
			if(!dir.exists() || !dir.isDirectory())
				dir.mkdirs();

			// Writes one file per call, named by the LSN passed in, so saving twice with the same
			// LSN overwrites the first stack; after a successful save redoStack is replaced by an
			// empty stack, and its records come back only through getNextStack.
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(RECOVERY_TMP + File.separator + "redo_" + colon2sub(lsn.toString()))));
	
			// 将redo队列写入文件
			out.writeObject(redoStack);
			out.flush();
			out.close();
		} catch(IOException e) {
			// 首先要删除redo部分对应的临时文件，加入因为磁盘满了无法写入的话
			File dir = new File(RECOVERY_TMP);
			// On a write failure every file in the temp directory is deleted, not just this one,
			// and then the process exits.
			File[] fileList = dir.listFiles();
			
			for(int i=0; fileList != null && i<fileList.length; i++) {
				File tempFile = fileList[i];
				tempFile.delete();
			}
			
			logger.fatal(e);
			
			if(out != null) {
				try {
					out.close();
				} catch(IOException ee) {
					logger.error(ee);
				}
			}
			
			logger.fatal("Failed in saveStack of recovery process: lsn = " + lsn.toString() + ".  System will in inconsistant state");
			logger.fatal("recover failed because disk is full ");
			System.exit(-1);
		}

		// 释放手中的stack对象
		redoStack = new Stack();		
	}
	
	protected boolean getNextStack() throws BellaRiaException {
		// try to open recovery directory
		File dir = new File(RECOVERY_TMP);
		
		Lsn lsn = new Lsn();
		// Starts above any parsed LSN; the loop keeps the smallest name, by Lsn.compare, that is
		// still greater than loadedLsn, so each call takes the next file in ascending order.
		Lsn minLsn = new Lsn(Short.MAX_VALUE, Integer.MAX_VALUE);
		
		if(dir.exists() && dir.isDirectory()) {
			String fname[] = dir.list();
			
			for(int i=0; i<fname.length; i++) {
				if(fname[i].startsWith("redo_")) {
					String lsnText = fname[i].substring(5);
					
					// The text before the first '-' is the file id and the rest is the offset;
					// names without a '-' are ignored.
					int index = lsnText.indexOf("-");
					
					if(index > -1) {
						String fileIdText = lsnText.substring(0, index);
						String offsetText = lsnText.substring(index + 1);
						
						lsn.setFileId(Integer.parseInt(fileIdText));
						lsn.setOffset(Integer.parseInt(offsetText));
												
						if(lsn.compare(minLsn) == -1 && lsn.compare(loadedLsn) > 0) {
							minLsn.setFileId(lsn.getFileId());
							minLsn.setOffset(lsn.getOffset());
						}
					}
				}
			}
			
			// If no name parses to an LSN above loadedLsn, minLsn stays at the maximum: no stack is left.
			if(minLsn.getFileId() == Short.MAX_VALUE)
				return false;
			
			ObjectInputStream in = null;
			
			try {
				File redoFile = new File(RECOVERY_TMP + File.separator + "redo_" + colon2sub(minLsn.toString()));
				in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(redoFile)));
				
				// 读取lsn最小的redo文件
				redoStack = (Stack) in.readObject();
				in.close();

				// 删除redo文件; the loaded stack is replayed even if the delete fails
				loadedLsn = new Lsn(minLsn);
				redoFile.delete();
				return true;

			} catch(Exception e) {
				logger.error(e);
				if(in != null) {
					try {
						in.close();
					} catch(IOException ee) {
						logger.error(ee);
					}
				}
				// a stack that can't be read can't be replayed: recovery fails
				throw new BellaRiaException(370000, e.toString());
			}
		}
		
		return false;
	}
	
	/** 释放打开的btree对象 */
	private void releaseBtrees(){
		
		bpm.closeAllBTrees();
	}
}
