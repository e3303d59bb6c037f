package org.bellaria.db.transaction;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.log.logrecord.FilesDeleteLogRecord;
import org.bellaria.db.log.logrecord.TxnChildLogRecord;
import org.bellaria.db.log.logrecord.TxnRegopLogRecord;

/**A transaction begun by the transaction manager.
 * Its log records are chained backwards through prevLsn from lastLsn, so abort undoes them
 * newest first. A committed child writes a TxnChildLogRecord into its parent's chain and
 * leaves its memory log, page resources, locks and dropped files to the parent, which ends them
 * with its own.
 * The object goes back to the manager's free pool when it ends.
 */
public class TransactionImpl implements Transaction {
	private static final Logger logger = Logger.getLogger(TransactionImpl.class);

	/** Opcode of the commit record. */
	public static final int TXN_COMMIT = 1;

	private TransactionManagerImpl txnMgr;

	private int txnId;

	private int flags;

	/** 0 = active. */
	private int status;

	private TransactionImpl parent;

	/** Active children, keyed by their txn id. */
	private Hashtable childs = new Hashtable();

	/** Ids of committed children whose resources end with this txn. */
	private Vector committedChilds = new Vector();

	/** Files dropped when this txn commits. */
	private Vector deleteFiles = new Vector();

	private Lsn lastLsn = new Lsn(-1, -1);

	private Lsn beginLsn = new Lsn(-1, -1);

	private KernelContext kContext;

	public TransactionImpl(TransactionManagerImpl txnMgr) {
		this.txnMgr = txnMgr;
	}

	public int getTxnId() {
		return txnId;
	}

	public void setTxnId(int txnId) {
		this.txnId = txnId;
	}

	public void setFlags(int flags) {
		this.flags |= flags;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public TransactionImpl getParent() {
		return parent;
	}

	public void setParent(TransactionImpl parent) {
		this.parent = parent;
	}

	public Hashtable getChilds() {
		return childs;
	}

	public Lsn getLastLsn() {
		return lastLsn;
	}

	public Lsn getBeginLsn() {
		return beginLsn;
	}

	public void setKernelContext(KernelContext kContext) {
		this.kContext = kContext;
	}

	/**Drop a file or a collection directory when this txn commits.
	 * @param path absolute path of the file or directory.
	 */
	public void addDeleteFile(String path) {
		deleteFiles.add(path);
	}

	/**Commit: active children first, then the commit record, forced to disk when flags is 64.
	 * A child only writes a TxnChildLogRecord into its parent's chain.
	 * @param flags 64 forces the log to disk.
	 * @throws BellaRiaException 160203 when the txn has already ended.
	 */
	public void commit(int flags) throws BellaRiaException {
		if (txnId == 0) {
			throw new BellaRiaException(160203);
		}
		Iterator it = new ArrayList(childs.values()).iterator();
		while (it.hasNext()) {
			((TransactionImpl) it.next()).commit(flags);
		}
		if (parent != null) {
			new TxnChildLogRecord(txnId, new Lsn(lastLsn), parent.getTxnId()).log();
			// the parent now begins at the child's first record (the oldest a checkpoint must keep)
			if (beginLsn.getFileId() != -1 && beginLsn.compare(parent.beginLsn) < 0) {
				parent.beginLsn.setFileId(beginLsn.getFileId());
				parent.beginLsn.setOffset(beginLsn.getOffset());
			}
			parent.committedChilds.add(new Integer(txnId));
			parent.committedChilds.addAll(committedChilds);
			parent.deleteFiles.addAll(deleteFiles);
			end(true);
			return;
		}
		committedChilds.add(new Integer(txnId));
		for (int i = 0; i < committedChilds.size(); i++) {
			txnMgr.getMemLogManager().preCommit(((Integer) committedChilds.get(i)).intValue());
		}
		if (deleteFiles.isEmpty()) {
			new TxnRegopLogRecord(TXN_COMMIT, System.currentTimeMillis(), txnId).log(flags);
		} else {
			FilesDeleteLogRecord rec = new FilesDeleteLogRecord(deleteFiles, txnId);
			rec.log();
			rec.recover(LogRecord.REDO);
		}
		for (int i = 0; i < committedChilds.size(); i++) {
			txnMgr.getMemLogManager().commit(((Integer) committedChilds.get(i)).intValue());
		}
		end(true);
	}

	/**Abort: active children first, then every record of this txn and of its committed
	 * children is undone, newest first. No commit record is written.
	 * @throws BellaRiaException 160204 when the txn has already ended.
	 */
	public void abort() throws BellaRiaException {
		if (txnId == 0) {
			throw new BellaRiaException(160204);
		}
		Iterator it = new ArrayList(childs.values()).iterator();
		while (it.hasNext()) {
			((TransactionImpl) it.next()).abort();
		}
		undo(new Lsn(lastLsn));
		committedChilds.add(0, new Integer(txnId));
		for (int i = committedChilds.size() - 1; i >= 0; i--) {
			txnMgr.getMemLogManager().rollback(((Integer) committedChilds.get(i)).intValue());
		}
		end(false);
	}

	/** Undo a chain of records from lsn back along prevLsn, entering committed children. */
	private void undo(Lsn lsn) throws BellaRiaException {
		while (lsn.getFileId() != -1 || lsn.getOffset() != -1) {
			LogRecord rec = txnMgr.getLogManager().get(lsn, null);
			if (rec.getType() == LogRecord.LOG_TXN_CHILD) {
				undo(((TxnChildLogRecord) rec).getLastLsnOfChildTxn());
			} else {
				// false means the record had nothing to undo (as in recovery)
				rec.recover(LogRecord.UNDO);
			}
			lsn = rec.getPrevLsn();
		}
	}

	/**Release what the txn holds (a committed child leaves that to its parent), take it out of
	 * the manager and put it back on the free pool.
	 */
	private void end(boolean committed) throws BellaRiaException {
		if (parent == null || !committed) {
			for (int i = 0; i < committedChilds.size(); i++) {
				int id = ((Integer) committedChilds.get(i)).intValue();
				PageBufferManager.getInstance().releaseResource(id);
				txnMgr.getLockManager().putAll(id);
				txnMgr.getLockManager().lock_freefamilylocker(id);
			}
		}
		if (parent != null) {
			parent.getChilds().remove(new Integer(txnId));
		}
		synchronized (txnMgr) {
			txnMgr.getTxnChain().remove(new Integer(txnId));
			txnMgr.decActiveTxns();
			if (committed) {
				txnMgr.setCommittedTxns(txnMgr.getCommittedTxns() + 1);
			} else {
				txnMgr.setAbortedTxns(txnMgr.getAbortedTxns() + 1);
			}
			logger.debug((committed ? "Committed txn " : "Aborted txn ") + txnId);
			txnId = 0;
			flags = 0;
			status = 0;
			parent = null;
			childs.clear();
			committedChilds.clear();
			deleteFiles = new Vector();
			lastLsn.setFileId(-1);
			lastLsn.setOffset(-1);
			beginLsn.setFileId(-1);
			beginLsn.setOffset(-1);
			kContext = null;
			txnMgr.getFreePool().insert(this);
		}
	}

	/**
	 * @return an XML fragment describing this txn.
	 */
	public String dump() {
		return "<Transaction><TxnId>" + Integer.toHexString(txnId) + "</TxnId><Status>"
				+ status + "</Status><Flags>" + flags + "</Flags><Parent>"
				+ (parent == null ? "" : Integer.toHexString(parent.getTxnId()))
				+ "</Parent><BeginLsn>" + beginLsn + "</BeginLsn><LastLsn>" + lastLsn
				+ "</LastLsn></Transaction>";
	}
}
