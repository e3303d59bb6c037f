/*
 * A lock owner: its id, the chain of locks it has taken (linked through Lock.locker_links), and
 * references to related lockers in a master, parent and child family. toString lists each lock and
 * then counts those locks by status.
 */
package org.bellaria.db.lock;

public class Locker {
	
	int id;
	
	Lock locks;
	
	Locker childList;
	
	Locker masterLocker;
	
	Locker parentLocker;
	
	int dd_id;
	
	Locker childLocker;
	
	Locker links;
	
	Locker(int id){
		this.id = id;
	}
	
	/**
	 * Clears the id and every link, so no lock or related locker stays referenced.
	 */
	void reset(){
		this.id = 0;
		this.locks = null;
		this.childList = null;
		this.masterLocker = null;
		this.parentLocker = null;
		// dd_id goes back to LOCK_INVALID, which is -1, not to 0 as id does.
		this.dd_id = Lock.LOCK_INVALID;
		this.childLocker = null;
		this.links = null;
	}
	
	void setChildList(Locker childList) {
		this.childList = childList;
	}
	
	void setMasterLocker(Locker masterLocker) {
		this.masterLocker = masterLocker;
	}
	
	
	void setParentLocker(Locker parentLocker) {
		this.parentLocker = parentLocker;
	}
	
	void setChildLocker(Locker childLocker) {
		this.childLocker = childLocker;
	}
	
	
	public String toString(){
		StringBuffer sbuf = new StringBuffer();
		String lineSep = System.getProperty("line.separator");
		sbuf.append("<locker>").append(lineSep)
		.append("<id>").append(this.id).append("</id>").append(lineSep);
		
		// Seven slots match the status codes LSTAT_FREE (0) through LSTAT_WAITING (6), and each
		// lock's status is the index.
		final int arraySize = 7;
		int [] count = new int[arraySize];
		if (locks != null){
			Lock lk = locks;
			do {
				sbuf.append(lk);
				// For example, two held locks and one waiting lock yield HELD 2 and WAITING 1 in
				// the lockcount section.
				count[lk.status]++;
				lk = lk.locker_links;
			} while (lk != null);
		}
		
		sbuf.append("<lockcount>").append(lineSep);
		for (int i=0;i<count.length;i++){
			if (count[i] >0){
				switch (i){
				case Lock.LSTAT_FREE:
					sbuf.append("<FREE>").append(count[i]).append("</FREE>");
					break;
				case Lock.LSTAT_ABORTED:
					sbuf.append("<ABORTED>").append(count[i]).append("</ABORTED>");
					break;
				case Lock.LSTAT_ERR:
					sbuf.append("<ERROR>").append(count[i]).append("</ERROR>");
					break;
				case Lock.LSTAT_HELD:
					sbuf.append("<HELD>").append(count[i]).append("</HELD>");
					break;
				case Lock.LSTAT_NOGRANT:
					sbuf.append("<NOGRANT>").append(count[i]).append("</NOGRANT>");
					break;
				case Lock.LSTAT_PENDING:
					sbuf.append("<PENDING>").append(count[i]).append("</PENDING>");
					break;
				case Lock.LSTAT_WAITING:
					sbuf.append("<WAITING>").append(count[i]).append("</WAITING>");
					break;
				default:
					sbuf.append("<UNKNOWN>").append(count[i]).append("</UNKNOWN>");
					break;
				}
				sbuf.append(lineSep);
			}
		}
		
		sbuf.append("</lockcount>").append(lineSep);
		
		sbuf.append("</locker>").append(lineSep);
		return sbuf.toString();
	}
}
