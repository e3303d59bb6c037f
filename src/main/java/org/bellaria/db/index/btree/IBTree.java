package org.bellaria.db.index.btree;

import org.bellaria.db.index.btree.bufmgr.PageBufferManager;

/**
 * Common interface of B+Tree implementations.
 * 
 */
public interface IBTree {

    /** Sets the uid of the BTree */
    public void setBtreeId(int btreeId);

    /** @return the uid of the BTree */
    public int getBtreeId();

    /** @return the name */
    public String getBTreeName();

    /** Sets the name */
    public void setBTreeName(String name);

    /**
     * The short tag identifying the kind of tree; the interface itself places no range on it.
     */
    public short getType();

    public BTreeSpec getBTreeSpec();
    
    public void setBTreeSpec(BTreeSpec spec);
    
    public boolean isReady();
    
    /**
     * Readiness is set from outside, so whoever calls this decides when the tree counts as ready.
     */
    public void setReady(boolean ready);
    
    public PageBufferManager getBuffer();

}
