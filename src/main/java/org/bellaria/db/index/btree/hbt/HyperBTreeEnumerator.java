/*
 * Enumerates the tree's keys by inheriting everything from BTreeEnumerator; the constructor only
 * passes the tree, spec, page buffer and context through.
 */
package org.bellaria.db.index.btree.hbt;

import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.btree.BTreeEnumerator;
import org.bellaria.db.index.btree.BTreeSpec;
import org.bellaria.db.index.btree.IBTree;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;

public class HyperBTreeEnumerator extends BTreeEnumerator{

    public HyperBTreeEnumerator(IBTree bt, BTreeSpec btSpec, PageBufferManager buffer, KernelContext kContext) throws BellaRiaException {
        super(bt, btSpec, buffer, kContext);
    }
}
