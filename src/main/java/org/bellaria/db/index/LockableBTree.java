package org.bellaria.db.index;

import org.bellaria.db.Db;
import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.lock.Lock;
import org.bellaria.db.lock.LockManager;

/**
 * A tree that can be locked as a whole. The lock object is the tree id; the locks a context holds
 * on a tree are kept on its per-tree stack under the tree's name.
 */
public abstract class LockableBTree {

    /** The tree id. */
    protected int id;

    public abstract String getBTreeName();

    /**
     * Locks the tree for the context's locker, waiting while another locker holds a conflicting lock.
     *
     * @param mode 1 read, 2 write
     */
    public void acquire(KernelContext kContext, int mode) throws BellaRiaException {
        Lock lock = Db.getLockManager().get(kContext.getLocker(), LockManager.LOCK_WAITING,
                LockManager.OBJECT_BTREE, id, mode);
        kContext.addLock(getBTreeName(), lock);
    }

    /**
     * Puts the context's latest lock on the tree; nothing when it holds none, so a release in a
     * finally block after a failed acquire is harmless.
     */
    public void release(KernelContext kContext) throws BellaRiaException {
        Lock lock = kContext.getLock(getBTreeName());
        if (lock != null) {
            Db.getLockManager().put(lock);
        }
    }
}
