/*
 * Static helpers that read and write whole B-tree pages of a given file through the Storage object
 * taken from the PageBufferManager singleton when the class is first loaded. Reads return fresh
 * page-sized buffers, and writes pass caller buffers straight to that storage.
 */
package org.bellaria.db.index.btree.bufmgr;

import java.util.ArrayList;
import java.util.List;

import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.btree.BTreeSpec;

/**
 * Storage proxy provides low-level reading and writing of
 * pages from and to storage.
 */

public final class StorageProxy {
    private static Storage storage = null;

    private StorageProxy() {
    }

    static {
	storage = PageBufferManager.getInstance().getStorage();
    }

    /**
     * Reads len pages starting at index off of the page-number list, in list order, returning null
     * instead of reading when the path, the list or the storage is missing.
     */
    public static List readPages(String btreepath,
	    List pages,
	    int off,
	    int len)
	    throws BellaRiaException {
	if (pages == null || btreepath == null || btreepath.length() == 0) {
	    return null;
	}
	if (storage == null) {
	    return null;
	}

	ArrayList datum = new ArrayList(len);
	for (int i = 0; i < len; i++) {
	    byte[] page = new byte[BTreeSpec.PAGE_SIZE];
	    storage.readPage(btreepath, (PageNumber)pages.get(off+i), page);
	    datum.add(page);
	}
	return datum;
    }

    public static List readPages(String btreepath,
	    List pages) throws BellaRiaException {
	return StorageProxy.readPages(btreepath, pages, 0, pages.size());
    }

    public static void writePages(String btreepath,
	    List pages,
	    List pagedatum)
	    throws BellaRiaException {
	StorageProxy.writePages(btreepath, pages, 0, pagedatum, 0, pages.size());
    }

    public static void writePages(String btreepath,
	    List pages,
	    int poff,
	    List pagedatum,
	    int doff,
	    int len)
	  throws BellaRiaException {
	if (btreepath == null || btreepath.length() == 0) return;
	if (pages == null || pagedatum == null) return;
	// Invalid input ends the call silently with nothing written: both lists must have equal size
	// of at least len.
	if (! (pages.size() == pagedatum.size() && pages.size() >= len && pagedatum.size() >= len)) return;

	for (int i = 0; i < len; i++) {
	    storage.writePage(btreepath, (PageNumber)pages.get(poff+i), (byte[])pagedatum.get(doff+i));
	}
    }
}
