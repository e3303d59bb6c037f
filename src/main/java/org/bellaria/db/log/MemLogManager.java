package org.bellaria.db.log;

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
public abstract class MemLogManager {
    public static final int BELLARIA = 0;
    /**
     * Default limit on how many transactions may hold memory logs at once.
     */
    public static final int DEFAULT_MAX_TXN_COUNT= 10000;

    public abstract void setMaxTxnCount(int txnCount);

    public abstract void addMemoryLog(int txnId, InMemIndex dbIndex, short mode, KernelContext kContext,
                                      Key key, Object newOid, Object oldOid) throws BellaRiaException;

    public abstract void preCommit(int txnId) throws BellaRiaException;

    public abstract void commit(int txnId) throws BellaRiaException;

    public abstract void rollback(int txnId) throws BellaRiaException;

    private static MemLogManager memLogMgr= null;

    /**
     * Only BELLARIA is accepted; other engine types get null. The first call creates the shared
     * instance, and later calls return that same instance.
     */
    public static synchronized MemLogManager getInstance(int engineType) {
        switch (engineType) {
            case BELLARIA:
                if (memLogMgr != null) {
                    return memLogMgr;
                } else {
                    memLogMgr= new MemLogManagerImpl();
                    return memLogMgr;
                }
            default:
                return null;
        }
    }
}
