/*
 * Declares the operations of a duplicate-key tree: removal by key and value, by document, or by
 * key and document; lookup of one key through an iterator; range lookups of values or keys; and
 * key enumeration, each taking the caller's KernelContext.
 */
package org.bellaria.db.index;

import java.util.ArrayList;
import java.util.Enumeration;

import org.bellaria.db.KernelContext;
import org.bellaria.db.api.DuplicatedKeyIterator;
import org.bellaria.db.exception.BellaRiaException;

/**
 * A B+Tree that keeps several values under one key.
 */
public interface IDuplicatedKeyBTree {

	public boolean delete(Key key, Object value, KernelContext kContext) throws BellaRiaException;

	public int delete(int docId, KernelContext kContext) throws BellaRiaException;

	public int delete(Key key, int docId, KernelContext kContext) throws BellaRiaException;

	/**
	 * Close the returned iterator when done with it, so that it gives back what it holds.
	 */
	public DuplicatedKeyIterator lookup(Key key, KernelContext kContext) throws BellaRiaException;

	public ArrayList rangeLookup(Key minKey, Key maxKey, boolean includeMinKey, boolean includeMaxKey,
			KernelContext kContext) throws BellaRiaException;

	public ArrayList rangeLookup(Key minKey, Key maxKey, KernelContext kContext) throws BellaRiaException;

	public ArrayList rangeLookupKeys(Key minKey, Key maxKey, boolean includeMinKey, boolean includeMaxKey,
			KernelContext kContext) throws BellaRiaException;

	public Enumeration keys(KernelContext kContext);
}
