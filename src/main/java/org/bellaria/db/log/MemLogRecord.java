/*
 * Holds one logged change to an in-memory index: the index, the key, the mode, the kernel context,
 * and the value before and after the change. The public pre and next fields let the owner chain
 * records into a doubly linked list.
 */
package org.bellaria.db.log;

import org.bellaria.db.KernelContext;
import org.bellaria.db.index.InMemIndex;
import org.bellaria.db.index.Key;

/**
 *
 * Log record for the memory IDBIndex
 *
 */

public class MemLogRecord {

    private short mode;
    private Key key;
    private InMemIndex index;
    private Object oldValue;
    private Object newValue;
    private KernelContext kContext;
    /**
     * Both links start null. The list owner sets them when linking records in, and this class
     * never reads them.
     */
    public MemLogRecord pre;
    public MemLogRecord next;

    /**
     * The old value is taken before the new one. The getters return exactly what was passed in.
     */
    public MemLogRecord(InMemIndex index, Key key, short mode, KernelContext kContext, Object oldValue, Object newValue) {
        this.index= index;
        this.mode= mode;
        this.key= key;
        this.oldValue= oldValue;
        this.newValue= newValue;

        pre= null;
        next= null;
        this.kContext= kContext;
    }

    public InMemIndex getIDBIndex() {
        return this.index;
    }

    public Key getKey() {
        return this.key;
    }

    public short getMode() {
        return this.mode;
    }

    public Object getOldValue() {
        return this.oldValue;
    }

    public Object getNewValue() {
        return this.newValue;
    }

    public KernelContext getKernelContext() {
        return this.kContext;
    }
}
