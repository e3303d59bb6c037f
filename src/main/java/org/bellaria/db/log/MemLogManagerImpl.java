/*
 * Keeps an in-memory change log for each transaction in a Hashtable from transaction id to a Link.
 * Each Link is a doubly linked list with the newest record at its head. Records are added while
 * the transaction is NORMAL. preCommit applies the new values oldest-first through memFlush and
 * marks the list PRE_COMMIT. commit then drops the log, and it requires preCommit to have run
 * first. rollback applies the old values newest-first through memUndo and drops the log.
 */
package org.bellaria.db.log;

import java.util.Hashtable;

import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.InMemIndex;
import org.bellaria.db.index.Key;

/**
 *
 * Description: Log manager (only for memory IDBIndex)implements roll forward and
 * roll backward recovery methods
 *
 */
public class MemLogManagerImpl extends MemLogManager {

    /**
     * Link states. NORMAL accepts new records, and PRE_COMMIT means the new values have been
     * flushed.
     */
    final static short NORMAL= 0;
    final static short PRE_COMMIT= 1;
    final static short ROLLBACK= 2;

    /**
     * Limits how many transactions can hold a log at the same time, not how many records one
     * transaction can hold.
     */
    private int maxCount= DEFAULT_MAX_TXN_COUNT;
    private Hashtable txnsLog= null;

    public MemLogManagerImpl() {
        txnsLog= new Hashtable();
    }

    public void setMaxTxnCount(int count) {
        this.maxCount= count;
    }

    private void cleanMemoryLog(int txnId) {
        Integer id= new Integer(txnId);
        txnsLog.remove(id);
    }

    public void addMemoryLog(int txnId, InMemIndex idx, short mode, KernelContext kContext, Key key, Object newObj,
            Object oldObj) throws BellaRiaException {
        // The constructor takes the old value before the new one, the reverse of this method's
        // parameter order.
        MemLogRecord record= new MemLogRecord(idx, key, mode, kContext, oldObj, newObj);
        Integer id= new Integer(txnId);
        Link lk= (Link) txnsLog.get(id);

        if (null == lk) {
            // The limit is checked only when a new transaction would get a log. With maxCount
            // 10000 and 10000 logs held, the 10001st transaction gets error 160005.
            if (txnsLog.size() >= maxCount)
                throw new BellaRiaException(160005);

            lk= new Link();
            txnsLog.put(id, lk);
        }

        // Records that arrive once the list has left NORMAL are not stored.
        if (lk.status == NORMAL)
            lk.insertHead(record);
    }

    public void preCommit(int txnId) throws BellaRiaException {
        Integer id= new Integer(txnId);
        Link lk= (Link) txnsLog.get(id);

        // A transaction with no log, or one already pre-committed, is not flushed again, so
        // repeated calls do nothing.
        if (null == lk || lk.status == PRE_COMMIT)
            return;

        // flush from the oldest record to the newest
        for (MemLogRecord record= lk.tail; null != record; record= record.pre) {
            // Walking from the tail through pre visits records in the order they were added.
            record.getIDBIndex().memFlush(record.getMode(), record.getKernelContext(), record.getKey(),
                    record.getNewValue());
        }

        lk.status= PRE_COMMIT;
    }

    public void commit(int txnId) throws BellaRiaException {
        Integer id= new Integer(txnId);
        Link lk= (Link) txnsLog.get(id);

        if (null == lk)
            return;

        // A transaction that has a log but was never pre-committed cannot commit. A transaction
        // with no log returns without error.
        if (lk.status != PRE_COMMIT)
            throw new BellaRiaException(160004);

        cleanMemoryLog(txnId);
    }

    public void rollback(int txnId) throws BellaRiaException {
        Integer id= new Integer(txnId);
        Link lk= (Link) txnsLog.get(id);

        if (null == lk)
            return;

        lk.status= ROLLBACK;
        // Walking from the head through next undoes the newest change first, reversing the changes
        // in the opposite order to how they were made.
        for (MemLogRecord record= lk.head; null != record; record= record.next) {
            // undo operation
            record.getIDBIndex().memUndo(record.getMode(), record.getKernelContext(), record.getKey(),
                    record.getOldValue());
        }

        cleanMemoryLog(txnId);
    }

    class Link {
        short status= NORMAL;
        MemLogRecord head= null;
        MemLogRecord tail= null;

        /**
         * The new record becomes the head. After adding A and then B, head is B, tail is A, B.next
         * is A and A.pre is B.
         */
        void insertHead(MemLogRecord record) {
            if (head == null)
                head= tail= record;
            else {
                record.next= head;
                head.pre= record;
                head= record;
            }
        }
    }
}
