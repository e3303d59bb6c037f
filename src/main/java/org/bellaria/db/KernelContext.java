package org.bellaria.db;

import java.util.HashMap;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.exception.ErrorCode;
import org.bellaria.db.lock.Lock;
import org.bellaria.db.transaction.Transaction;

/**
 * KernelContext
 */
public class KernelContext {
    private static final Logger logger = Logger.getLogger(KernelContext.class);
    private Transaction txn;
    private boolean bOnlyMemory;
    /**
     * Default locker id from the lock manager, used only when no transaction is set.
     */
    public int locker;

    // locks held per tree name, most recent first
    private HashMap treeid2lock = null;

    private boolean hasflushOM = false;

    public boolean isHasflushOM() {
        return hasflushOM;
    }

    public void setHasflushOM(boolean hasflushOM) {
        this.hasflushOM = hasflushOM;
    }

    /**
     * Construct a new, empty KernelContext.
     */
    public KernelContext() {
        // only for the default case.
        locker = Db.getLockManager().id();
        bOnlyMemory = false;
        treeid2lock = new HashMap();
    }

    /**
     * Sets the transaction for this handle
     */
    public void setTxn(Transaction txn) {
        // Links the transaction back to this context; setting null leaves the previous
        // transaction's link in place.
        this.txn = txn;
        if (txn != null) {
            txn.setKernelContext(this);
        }
    }

    /**
     * Gets the transaction for this handle
     */
    public Transaction getTxn() {
        return this.txn;
    }

    /**
     * Determines whether database operations performed using this handle need to be logged
     * according to the transaction for this handle.
     */
    public boolean getNeedLog() throws BellaRiaException {
        if (txn == null) {
            return false;
        }
        // A transaction with id 0 is an error here, not a reason to skip logging.
        if (txn.getTxnId() == 0) {
            throw new BellaRiaException(100017);
        }
        return true;
    }

    /**
     * Adds a lock for this handle
     * 
     * @param lock Lock to add
     */
    public void addLock(String treeid, Lock lock) throws BellaRiaException {
        if (lock == null) {
            throw new BellaRiaException(ErrorCode.LOCK_NULL,
                    "The lock passed by parameter is null");
        }
        // The list for a tree is created on its first lock.
        LinkedList locks = (LinkedList) (treeid2lock.get(treeid));
        if (locks == null) {
            locks = new LinkedList();
            treeid2lock.put(treeid, locks);
        }
        locks.addFirst(lock);
    }

    /**
     * Obtains and removes the most recent lock for the given tree, or null if there is none
     * 
     * @param treeid tree whose lock is obtained
     */
    public Lock getLock(String treeid) throws BellaRiaException {
        if (treeid2lock.containsKey(treeid)) {
            Lock lock = null;
            LinkedList locks = (LinkedList) (treeid2lock.get(treeid));
            if (locks != null && locks.size() != 0) {
                // The map entry is dropped when its last lock is taken, so containsKey turns
                // false; the local reference still lets removeFirst return that lock. The shown
                // methods therefore never leave an empty list in the map.
                if (locks.size() == 1) {
                    this.removeLock(treeid);
                }
                lock = (Lock) locks.removeFirst();
            } else {
                throw new BellaRiaException(ErrorCode.LOCK_NULL,
                        "The lock is null in the entry which treeid is exist.");
            }

            return lock;
        } else {
            return null;
        }
    }

    /**
     * Looks up whether a lock entry exists for the tree; currently has no effect.
     */
    public void checkLock(String treeid) throws BellaRiaException {
        if (treeid2lock.containsKey(treeid)) {

        } else {

        }
    }

    /**
     * remove the lock by treeid
     * 
     */
    public void removeLock(String treeid) throws BellaRiaException {
        // Drops every lock recorded for the tree; a tree with none is an error.
        if (treeid2lock.containsKey(treeid)) {
            treeid2lock.remove(treeid);
        } else {
            throw new BellaRiaException(ErrorCode.LOCK_NO_HOLD,
                    "The lock which should be removed by treeid don't be hold.");
        }
    }

    /**
     * Returns the transaction id if there is a transaction, otherwise the default locker id.
     */
    public int getLocker() {
        // A transaction's id replaces the default locker whenever one is set.
        return (txn == null ? locker : txn.getTxnId());
    }

    public void setOnlyMemory(boolean bOnlyMemory) {
        this.bOnlyMemory = bOnlyMemory;
    }

    public boolean getOnlyMemory() {
        return bOnlyMemory;
    }
}
