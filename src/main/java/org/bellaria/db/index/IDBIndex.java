package org.bellaria.db.index;

import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;

/**
 * An index kept in a file of its own.
 */
public interface IDBIndex {

	public void open(String dataSource, KernelContext kContext) throws BellaRiaException;

	/**
	 * Copies the index into a file of the same name in the directory dir.
	 */
	public IDBIndex clone(String dir, KernelContext kContext) throws BellaRiaException;

	public void close() throws BellaRiaException;
}
