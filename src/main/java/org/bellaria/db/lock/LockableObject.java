/*
 * Per-object lock state: the identifying IdObject plus the locks holding it and the locks waiting
 * on it, both lists chained through Lock.links. toString dumps per-mode tallies and each lock,
 * first for holders and then for waiters.
 */
package org.bellaria.db.lock;

public class LockableObject {
	IdObject lockObject;
	/**
	 * Next object on a chain of lockable objects; dd_links forms a second, separate chain.
	 */
	LockableObject links;
	
	LockableObject dd_links;
	
	Lock waiters;
	
	Lock holders;
	
	LockableObject(IdObject object){
		this.lockObject = object;
	}
	
	/**
	 * Drops every reference, so the record no longer points at its locks or its neighbours.
	 */
	void free() {
		lockObject = null;
		dd_links = null;
		waiters = null;
		holders = null;
		links = null;
	}
	
	
	public String toString() {
		// Eight slots cover the mode values 0 through 7, LOCK_NG to LOCK_READALL.
		final int arraySize = 8;
		int [] count = new int[arraySize];
		StringBuffer sbuf = new StringBuffer();
		String lineSep = System.getProperty("line.separator");
		sbuf.append("<lockableobject>").append(lineSep);
		sbuf.append(lockObject);
		sbuf.append("<holdlockcount>").append(lineSep);
		if (holders != null) {
			Lock lk = holders;
			// This do-while is reached only when holders is non-null, so the first pass never sees
			// a null lock.
			do {
				// Tallies by mode index; count has eight slots, one for each of modes 0..7.
				count[lk.mode]++;
				lk = lk.links;
			} while (lk != null);
		}
		sbuf.append(printCount(count));
		sbuf.append("</holdlockcount>").append(lineSep);

		sbuf.append("<holdlock>").append(lineSep);
		if (holders != null) {
			Lock lk = holders;
			do {
				sbuf.append(lk);
				lk = lk.links;
			} while (lk != null);
		}
		// Repeats the holder tallies after the list, since count is not cleared until the loop
		// below.
		sbuf.append(printCount(count));
		sbuf.append("</holdlock>").append(lineSep);
		
		// Cleared so the waiter tallies do not include the holder counts.
		for (int i=0;i<arraySize;i++){
			count[i] = 0;
		}
		sbuf.append("<waitlockcount>").append(lineSep);
		if (waiters != null) {
			Lock lk = waiters;
			do {
				count[lk.mode]++;
				lk = lk.links;
			} while (lk != null);
		}
		sbuf.append(printCount(count));
		sbuf.append("</waitlockcount>").append(lineSep);
		
		sbuf.append("<waitlock>").append(lineSep);
		if (waiters != null) {
			Lock lk = waiters;
			do {
				sbuf.append(lk);
				lk = lk.links;
			} while (lk != null);
		}
		sbuf.append(printCount(count));
		sbuf.append("</waitlock>").append(lineSep);
		
		sbuf.append("</lockableobject>").append(lineSep);
		
		return sbuf.toString();
	}
	
	/**
	 * Emits one tag per mode with a nonzero count and nothing for zero counts; for example, counts
	 * {0,2,1,0,...} give a READ 2 line and then a WRITE 1 line. Slot 7, LOCK_READALL, prints as
	 * UNKNOWN.
	 */
	private String printCount(int [] count){
		StringBuffer sbuf = new StringBuffer();
		String lineSep = System.getProperty("line.separator");
		for (int i=0;i<count.length;i++){
			if (count[i] > 0) {
				switch (i){
				case LockManager.LOCK_NG:
					sbuf.append("<NG>").append(count[i]).append("</NG>");
					break;
				case LockManager.LOCK_READ:
					sbuf.append("<READ>").append(count[i]).append("</READ>");
					break;
				case LockManager.LOCK_WRITE:
					sbuf.append("<WRITE>").append(count[i]).append("</WRITE>");
					break;
				case LockManager.LOCK_WAIT:
					sbuf.append("<WAIT>").append(count[i]).append("</WAIT>");
					break;
				case LockManager.LOCK_IWRITE:
					sbuf.append("<IWRITE>").append(count[i]).append("</IWRITE>");
					break;
				case LockManager.LOCK_IREAD:
					sbuf.append("<IREAD>").append(count[i]).append("</IREAD>");
					break;
				case LockManager.LOCK_IWR:
					sbuf.append("<IWR>").append(count[i]).append("</IWR>");
					break;
				default:
					sbuf.append("<UNKNOWN>").append(count[i]).append("</UNKNOWN>");
					break;					
				}
				sbuf.append(lineSep);
			}			
		}
		return sbuf.toString();
	}
	
}
