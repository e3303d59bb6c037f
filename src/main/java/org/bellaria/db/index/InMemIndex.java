package org.bellaria.db.index;

import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;

/**
 * An index kept in memory. Its changes are logged with MemLogManager.addMemoryLog and are
 * flushed into it when the transaction commits, or undone when it aborts.
 */
public interface InMemIndex {

    /** Apply a logged change on commit, oldest first. */
    void memFlush(short mode, KernelContext kContext, Key key, Object newValue) throws BellaRiaException;

    /** Undo a logged change on abort, newest first. */
    void memUndo(short mode, KernelContext kContext, Key key, Object oldValue) throws BellaRiaException;
}
