package org.bellaria.db.transaction;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.bellaria.db.DBState;
import org.bellaria.db.Db;
import org.bellaria.db.DbEnvironment;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.Config;
import org.bellaria.db.helper.DaemonThreadManager;
import org.bellaria.db.helper.Queue;
import org.bellaria.db.lock.LockManager;
import org.bellaria.db.log.LogManager;
import org.bellaria.db.log.Lsn;
import org.bellaria.db.log.MemLogManager;
import org.bellaria.db.log.logrecord.TxnCkpLogRecord;
import org.bellaria.db.transaction.recover.CatastrophicTxnRecoverImpl;
import org.bellaria.db.transaction.recover.NormalTransactionRecoverImpl;
import org.bellaria.db.transaction.recover.TransactionRecover;

/**Transaction manager is the core of this transaction module.
 * It takes care of beginning a txn and keeps track of all transactions.
 */
public class TransactionManagerImpl implements TransactionManager {
	private static final Logger logger = Logger
			.getLogger(TransactionManagerImpl.class);

	private Hashtable txnChain;

	private Queue freePool;

	/**
	 * The single instance of this class. It is the only instance of this class,
	 * then this class will be a Singleton class.
	 */
	private static TransactionManagerImpl txnManagerImpl = null;

	/** Maximum number of transactions. */
	private int maxTxns;

	/**
	 * BellaRia flags.
	 */
	private static int flags;

	/** Checkpoint object. */
	private Checkpoint ckpObj;

	/** Time stamp of last completed checkpoint. */
	private long timeCkp;

	/** Lock manager. */
	protected LockManager lockManager;

	/** Log manager. */
	protected LogManager logManager;

	/** Memory Log manager. */
	protected MemLogManager memLogManager;

	/** Max number of active txns. */
	private int maxnActiveTxns;

	/** Last transaction ID allocated. */
	private int lastTxnId;

	/** LSN of the last checkpoint. */
	private Lsn lastCkp;

	/** Number of active transactions. */
	volatile int nActiveTxns;

	/** Number of transactions being begun. */
	private int nBegunTxns;

	/** Number of transactions committed. */
	private int nCommittedTxns;

	/** Number of transactions aborted. */
	private int nAbortedTxns;

	/**this is used for doing recovery*/
	private TransactionRecover txnRecover;

	/**Default kbytes for starting up checkpoint.*/
	private static final int CKP_DEFAULT_KBYTES = 1000; //kbytes

	/**Default mintues for starting up checkpoint.*/
	private static final int CKP_DEFAULT_MINS = 5; //minutes

	/**Configured kbytes for starting up checkpoint.*/
	private static final int CKP_KBYTES = Config.getConfig("checkpoint.kbytes",
			CKP_DEFAULT_KBYTES);

	/**Configured minutes for starting up checkpoint.*/
	private static final int CKP_MINS = Config.getConfig("checkpoint.mins",
			CKP_DEFAULT_MINS);

	/**private constructor: singleton class. */
	private TransactionManagerImpl() {
		int maxTxns = 20;
		init(maxTxns);
	}

	/**get a singleton class.
	 * @return a singleton class.
	 */
	public static TransactionManager getInstance() {
		// The one instance is created on the first call and returned on every later call, so init
		// runs only once.
		if (txnManagerImpl == null) {
			txnManagerImpl = new TransactionManagerImpl();
			return txnManagerImpl;
		}
		return txnManagerImpl;
	}

	/**getFreePool.
	 * @return Queue.
	 */
	public Queue getFreePool() {
		return freePool;
	}

	/**getMaxTxns.
	 * @return int.
	 */
	public int getMaxTxns() {
		return maxTxns;
	}

	/**set max txn number.
	 * @param maxTxns.
	 */
	public void setMaxTxn(int maxTxns) {
		this.maxTxns = maxTxns;
	}

	/**begin a transaction-txn as the input parameter's child txn.
	 * @param parent transaction.
	 * @param flags used to control the txn.
	 * @return Transaction the txn is begun.
	 * @throws BellaRiaException
	 */
	public synchronized Transaction beginTxn(Transaction parent, int flags)
			throws BellaRiaException {
		TransactionImpl txn = null;

		if (DbEnvironment.READ_ONLY) {
			throw new BellaRiaException(250000);
		}

		/* Check if cause error or not when using those flags. */
		if (!flagCheck(flags, 3200)) {
			throw new BellaRiaException(160100);
		}
		// A begin request that sets both 128 and 2048 is rejected.
		if (!flagCombinationCheck(flags, 128, 2048)) {
			throw new BellaRiaException(160101);
		}

		// Txns on the free pool are reused before a new one is built.
		if (freePool.isEmpty()) {
			txn = new TransactionImpl(this);
		} else {
			txn = (TransactionImpl) freePool.remove();
		}

		/*Copy the requested flags onto the txn.*/
		if ((flags & 4) != 0) {
			txn.setFlags(4);
		}
		if ((flags & 0x10) != 0) {
			txn.setFlags(16);
		}
		if ((flags & 0x40) != 0) {
			txn.setFlags(64);
		}
		if ((flags & 0x20) != 0) {
			txn.setFlags(32);
		}

		/*allow to start transaction ? */
		if ((TransactionManagerImpl.flags & 1) != 0) {
			// Cannot start a transaction while in recovery
			throw new BellaRiaException(160400);
		}

		// Ids are handed out counting up from Integer.MIN_VALUE, so the first id is -2147483648
		// and the next is -2147483647. When the counter reaches 0 it restarts at MIN_VALUE, so 0
		// is never used as an id.
		if (lastTxnId == 0) {
			lastTxnId = Integer.MIN_VALUE;
		}

		txn.setParent((TransactionImpl) parent);
		// Post-increment: the txn gets the current value, and lastTxnId keeps the next id to hand
		// out, which saveEnvironment then stores.
		txn.setTxnId(lastTxnId++);
		//Save the latest versin of BellaRia's environment variables.
		saveEnvironment();

		txn.setStatus(0);

		nBegunTxns++;
		nActiveTxns++;

		// maxnActiveTxns is a high-water mark and is never lowered.
		if (this.nActiveTxns > maxnActiveTxns) {
			maxnActiveTxns = nActiveTxns;
		}
		// A last LSN of (-1, -1) means the txn has written no log record yet.
		txn.getLastLsn().setFileId(-1);
		txn.getLastLsn().setOffset(-1);

		//Set txn into parent txn's child Hashtable
		if (txn != null && txn.getParent() != null) {
			// The parent's child table is keyed by the child's txn id.
			txn.getParent().getChilds().put(new Integer(txn.getTxnId()), txn);
			// so the child does not wait for locks its parent holds
			lockManager.lock_addfamilyLocker(txn.getParent().getTxnId(), txn.getTxnId());
		}

		//set it into txn chain so that aborting operation can get it from txn chain.
		txnChain.put(new Integer(txn.getTxnId()), txn);
		return txn;
	}
	
	/**check the input flag.
	 * @param flags to be checked.
	 * @param ok_flags.
	 * @return true or false.
	 */
	private boolean flagCheck(int flags, int ok_flags) {
		if ((flags & ~(ok_flags)) != 0) {
			return false;
		}
		return true;
	}

	/** If both flag1 & flag2 set, then return false; otherwise return true.
	 * @param flags.
	 * @param flag1.
	 * @param flag2.
	 * @return true or false.
	 */
	private boolean flagCombinationCheck(int flags, int flag1, int flag2) {
		if (((flags & flag1) != 0) && ((flags & flag2) != 0)) {
			return false;
		} else {
			return true;
		}
	}

	/**To get transation chain.
	 * @return Hashtable for all transactions.
	 */
	public Hashtable getTxnChain() {
		return txnChain;
	}

	/**
	 * @return number of aborted transactions.
	 */
	public int getAbortedTxns() {
		return nAbortedTxns;
	}

	/**set the number for aborted transactions.
	 *@param abortedTxns number of aborted transaction.
	 */
	public void setAbortedTxns(int abortedTxns) {
		this.nAbortedTxns = abortedTxns;
	}

	/**get commited txns.
	 * @return the nunmber for commited txns.
	 */
	public int getCommittedTxns() {
		return nCommittedTxns;
	}

	/**set the number of commited txns.
	 * @param committedTxns int.
	 */
	public void setCommittedTxns(int committedTxns) {
		this.nCommittedTxns = committedTxns;
	}

	/** the number for begun transactions.
	 * @return int.
	 */
	public int getBegunTxns() {
		return nBegunTxns;
	}

	/**get the number of active transactions.
	 * @return int.
	 */
	public int getActiveTxns() {
		return nActiveTxns;
	}

	/**get lock manager from TransactionManager.
	 * @return LockManager.
	 */
	public LockManager getLockManager() {
		return lockManager;
	}

	/**Start checkpoint thread, or update its settings if it is running. */
	public void checkpoint(int kbytes, int mins, int flags)
			throws BellaRiaException {

		CheckpointThread ckpThread = (CheckpointThread) DaemonThreadManager
				.getInstance().getThread("Checkpoint thread");

		// The thread is found by its registered name. If it is registered but no longer alive,
		// nothing happens.
		if (ckpThread == null) {
			logger.info("Begin to start checkpoint thread.");
			ckpThread = new CheckpointThread(this, kbytes, mins, flags);
			ckpThread.start();
		} else if (ckpThread.isAlive()) {
			ckpThread.setKbytes(kbytes);
			ckpThread.setMins(mins);
			ckpThread.setFlags(flags);
		}
	}

	/**Check if checkpoint thread is alive or not.
	* @return true if checkpoint thread is alive.
	 */
	public boolean isCheckpointAlive() {
		CheckpointThread ckpThread = (CheckpointThread) DaemonThreadManager
				.getInstance().getThread("Checkpoint thread");
		if (ckpThread != null) {
			if (ckpThread.isAlive()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Initialize the transaction manager.
	 * @param maxTxns max txn number.
	 * */
	void init(int maxTxns) {
		// Order matters: lastTxnId is loaded before any txn can begin, and the three managers are
		// fetched before startupCkp hands this object to the checkpoint thread.
		this.maxTxns = maxTxns;

		loadEnvironment();

		// The table starts sized for maxTxns entries but grows past it.
		txnChain = new Hashtable(maxTxns);
		freePool = new Queue();

		lastCkp = new Lsn(LogManager.FIRSTREC_LSN);
		timeCkp = 0;
		nAbortedTxns = 0;
		nCommittedTxns = 0;
		nBegunTxns = 0;
		this.nActiveTxns = 0;
		this.maxnActiveTxns = 0;

		this.lockManager = Db.getLockManager();
		this.logManager = Db.getLogManager();
		this.memLogManager = Db.getMemLogManager();

		startupCkp();
	}

	/**Begin startup the checkpoint. */
	public void startupCkp() {
		// The checkpoint thread is started when either limit is non-zero. Setting both limits to 0
		// turns off the background checkpoint, and a startup error is only logged.
		if (CKP_KBYTES != 0 || CKP_MINS != 0) {
			try {
				checkpoint(CKP_KBYTES, CKP_MINS, 0);
			} catch (BellaRiaException e) {
				logger.error(e);
			}
		}
	}

	/**get an active transaction by specifing transaction id.
	 * @param txnId transaction id for an active txn.
	 * @return Transaction.
	 * */
	public Transaction getActiveTxn(int txnId) {
		return (Transaction) txnChain.get(new Integer(txnId));
	}

	/**get an transaction by specifing transaction id from txnChain.
	 * @param txnId transaction id.
	 * @return TransactionImpl.
	 */
	public TransactionImpl getTxn(int txnId) {
		return (TransactionImpl) txnChain.get(new Integer(txnId));
	}

	/**get LogManager.
	 * @return LogManager.
	 * */
	public LogManager getLogManager() {
		return logManager;
	}

	/**get MemLogManager.
	 * @return MemLogManager. */
	public MemLogManager getMemLogManager() {
		return memLogManager;
	}

	/**Get the flags.
	 * @return flag.
	 */
	public synchronized int getFlags() {
		return this.flags;
	}

	/**
	 * Append flag to the original flag.
	 * @param flags flag to be appended.
	 */
	public synchronized void setFlags(int flags) {
		// OR-ing only adds bits, and clearFlags is the only way to remove them. The field is
		// static, so every caller sees the same bits.
		this.flags |= flags;

	}

	public synchronized void clearFlags(int flags) {
		this.flags &= ~flags;
	}

	/**check if database is on recovery phase.
	 * @return true if it is.
	 */
	public boolean isOnRecovery() {
		if ((flags & 1) != 0) {
			return true;
		}
		return false;
	}
	public TransactionRecover setRecover(int type) {
		// Only the first call creates the recover object, and later calls return it whatever type
		// they pass. On a first call, a type other than 1 or 2 leaves it null.
		if (txnRecover == null) {
			if (type == 1) {
				txnRecover = new NormalTransactionRecoverImpl(this);
			}
			else if(type == 2) {
				txnRecover = new CatastrophicTxnRecoverImpl(this);
			}
		}
		return txnRecover;
	}

	/**get last LSN of  checkpoint.
	 * @return LSN.
	 */
	public Lsn getLastCkp() {
		// A copy is returned so callers cannot change lastCkp.
		return new Lsn(lastCkp);
	}

	/**set last LSN for the last checkpoint.
	 * @param lastCkp
	 *            Lsn.
	 */
	public void setLastCkp(Lsn lastCkp) {
		// The fields are copied into the existing Lsn, so the caller's object is not shared. A
		// failure to store it in DBState is only logged.
		this.lastCkp.setFileId(lastCkp.getFileId());
		this.lastCkp.setOffset(lastCkp.getOffset());
		try {
			DBState.getInstance().setLatestCheckPoint(lastCkp);
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**get the number for last created transaction.
	 * @return int.
	 * */
	public int getLastTxnId() {
		return lastTxnId;
	}

	/**set the number for last created txn.
	 * @param lastTxnId.
	 * */
	public void setLastTxnId(int lastTxnId) {
		this.lastTxnId = lastTxnId;
		try {
			this.saveEnvironment();
		} catch (BellaRiaException e) {
			logger.error(e);
		}
	}

	/**set time for a checkpoint is done.
	 * @param timeCkp.
	 * */
	public void setTimeCkp(long timeCkp) {
		this.timeCkp = timeCkp;
	}

	/**get time for the last checkpoint.
	 * @return long.
	 * */
	public long getTimeCkp() {
		return this.timeCkp;
	}

	/**load the latest environment variables.*/
	private synchronized void loadEnvironment() {
		try {
			this.lastTxnId = DBState.getInstance().getLatestTxnId();
		} catch (Exception e) {
			// If the stored id cannot be read, numbering restarts at MIN_VALUE.
			this.lastTxnId = Integer.MIN_VALUE;
		}
	}

	/**Set the finish field for Checkpoint thread. */
	public void closeCheckpoint() {
		CheckpointThread ckpThread = (CheckpointThread) DaemonThreadManager
				.getInstance().getThread("Checkpoint thread");
		//if it is started up.
		if (ckpThread != null) {
			ckpThread.setFinish();//set finish value to true
			// This returns only after the thread has exited, so the caller blocks until then.
			while (isCheckpointAlive() == true) //waiting for normal thread exit
				;
			ckpThread = null;
			logger.info("Checkpoint thread is closed.");
		}
	}

	/**
	 * @see org.bellaria.db.transaction.TransactionManager
	 * #doCheckpoint()
	 */
	public void doCheckpoint() throws BellaRiaException {
		doCheckpoint(false);
	}

	/**
	 * @see org.bellaria.db.transaction.TransactionManager
	 * #doCheckpoint(boolean)
	 */
	public void doCheckpoint(boolean sync) throws BellaRiaException {
		// The background thread is stopped first, so only this call runs a checkpoint. ckpObj is
		// created once and reused.
		closeCheckpoint();
		if (ckpObj == null) {
			ckpObj = new Checkpoint(this, TxnCkpLogRecord.NORMAL_CHECKPOINT);
		}
		try {
			logger.info("Invoking a checkpoint manually.");
			ckpObj.doCheckpoint(sync);
		} catch (BellaRiaException e) {
			logger.error(e);
			throw e;
		} finally {
			//close the checkpoint thread
			DaemonThreadManager.getInstance().shutdown("Checkpoint thread");
		}

	}

	/**
	 * Put the latest variables of BellaRia into file.
	 * @throws BellaRiaException
	 */
	private synchronized void saveEnvironment() throws BellaRiaException {
		try {
			DBState.getInstance().setLatestTxnId(lastTxnId);
		} catch (Exception e) {
			logger.error(e);
			// The cause is logged and then rethrown as a BellaRiaException carrying the original
			// text.
			throw new BellaRiaException(160008, e
					.toString());
		}

	}

	/**
	 * Generate a XML format strings to descibe the state of the transaction
	 * manager and its transactions.
	 * @return the XML descibed strings to the  database transactions.
	 */
	public String dump() {
		StringBuffer buf = new StringBuffer("<TransactionManagerDump>");
		buf.append("<ActiveTxns>" + this.nActiveTxns + "</ActiveTxns>");
		buf.append("<LastCheckpoint>" + "<FileId>" + lastCkp.getFileId()
				+ "</FileId>" + "<Offset>" + lastCkp.getOffset() + "</Offset>"
				+ "</LastCheckpoint>");
		buf.append("<LastCheckpointTime>" + this.timeCkp + "</LastCheckpointTime>");
		// The id is shown in hex and decimal, for example 80000000(-2147483648) for MIN_VALUE.
		buf.append("<LastTxnId>" + Integer.toHexString(lastTxnId) + "("
				+ lastTxnId + ")" + "</LastTxnId>");
		Enumeration txns = txnChain.elements();
		if (txns == null) {
			txns = new Hashtable().keys();
		}
		while (txns.hasMoreElements()) {
			TransactionImpl txnImpl = (TransactionImpl) txns.nextElement();
			if (txnImpl == null) {
				continue;
			}
			buf.append(txnImpl.dump());
		}
		buf.append("</TransactionManagerDump>");
		return buf.toString();
	}

	/**get the smallest LSN of all active transactions.
	 * @return Lsn.
	 */
	public Lsn getSmallestLsnOfAllActiveTxn() {
		if (txnChain != null && !txnChain.isEmpty()) {
			Lsn smallestLsn = null;
			Enumeration txnEnum = txnChain.elements();
			TransactionImpl txn = null;
			Lsn txnBeginLsn = null;			
			while (txnEnum.hasMoreElements()) {
				txn = (TransactionImpl) txnEnum.nextElement();
				txnBeginLsn = txn.getBeginLsn();		
				// A begin LSN of (-1, -1) marks a txn that is not active. It is skipped, so the
				// result is null when the chain is empty or every txn is skipped.
				if (txnBeginLsn.compare(new Lsn(-1, -1)) == 0) {//if txn is not active.
					continue;
				}
				if (smallestLsn == null) {
					smallestLsn = new Lsn(txnBeginLsn);
				}
				else {
					// Keeps a copy of the smallest begin LSN, so the caller cannot change a txn's
					// own Lsn through the result.
					if (smallestLsn.compare(txnBeginLsn) > 0) {
						smallestLsn = new Lsn(txnBeginLsn);
					}
				}
			}
			return smallestLsn;
		}
		return null;
	}

	/**
	 * Decrement the number of active transactions.
	 */
	public void decActiveTxns() {
		// The count never goes below zero.
		if (nActiveTxns > 0) {
			nActiveTxns--;
		}

	}
	
	  
}
