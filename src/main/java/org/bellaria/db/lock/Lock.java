/*
 * One lock request made by a locker on a lockable object, holding its mode, status and reference
 * count. Each lock sits on two chains at once: locker_links links the locks of one locker, and
 * links links the holders or waiters of one object. A waiting thread blocks in lock() until
 * another thread calls unlock(), and reset returns every field to the free state the constructor
 * also starts from.
 */
package org.bellaria.db.lock;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.exception.ErrorCode;

public class Lock {
	
	int lockerId;
	
	
	LockableObject object;
	
	/**
	 * Holds a LockManager.LOCK_* mode, or LOCK_INVALID while free.
	 */
	int mode;
	
	int refCount;
 	
	int status; 
	
	/**
	 * Next lock owned by the same locker; Locker.toString walks this chain.
	 */
	Lock locker_links;
	
	/**
	 * Next lock on the same object's holder or waiter list; LockableObject.toString walks this
	 * chain.
	 */
	Lock links;

	/**
	 * Set by unlock and read by lock under this object's monitor; because it stays set, an unlock
	 * that runs before lock is not lost.
	 */
	private boolean bNotified;
	
	private boolean keepLockAutoCommit;
	
	public String ThreadName;

	public static final int LSTAT_FREE      = 0;
	public static final int LSTAT_ABORTED   = 1;
	public static final int LSTAT_ERR       = 2;
	public static final int LSTAT_HELD      = 3;
	public static final int LSTAT_NOGRANT   = 4;
	public static final int LSTAT_PENDING   = 5;
	public static final int LSTAT_WAITING   = 6;

	public static final int LOCK_INVALID = -1;
	
	
	  private static final Logger logger =
	                  Logger.getLogger(Lock.class);

	public Lock() {
		reset();
	}
	
	public void reset(){
		this.lockerId = 0;
		this.object = null;
		this.mode = Lock.LOCK_INVALID;
		this.refCount = 0;
		this.status = Lock.LSTAT_FREE;
		this.locker_links = null;
		this.links = null;
		
		// Clearing the flag means the next lock() call blocks until a fresh unlock().
		this.bNotified = false;
		
		this.keepLockAutoCommit = false;
		
		ThreadName = null;
	}

	
	public void setKeepLockAutoCommit(boolean flag) {
		this.keepLockAutoCommit = flag;
	}
	
	public boolean getKeepLockAutoCommit() {
		return keepLockAutoCommit;
	}
	
	synchronized void lock() throws BellaRiaException {
		try {
			// The loop rechecks the flag, so a spurious wakeup cannot return before unlock has
			// run.
			while(!this.bNotified)
				wait();
			return ;
		}catch (InterruptedException e){
			String errMessage = new StringBuffer()
				.append("The waiting lock is interrupted")
				.append(e.getMessage()).toString();
			logger.error(errMessage);
			// Interruption surfaces to callers as BellaRiaException 140014.
			throw new BellaRiaException(ErrorCode.LOCK_INTERRUPTED, errMessage);
		}
	}
	
	synchronized void unlock() {
		this.bNotified = true;
		notify();
	}
	
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		String mode, status;
		switch (this.mode){
		case LockManager.LOCK_NG:
			mode = "NG";
			break;
		case LockManager.LOCK_READ:
			mode = "READ";
			break;
		case LockManager.LOCK_WRITE:
			mode = "WRITE";
			break;
		case LockManager.LOCK_WAIT:
			mode = "WAIT";
			break;
		case LockManager.LOCK_IWRITE:
			mode = "IWRITE";
			break;
		case LockManager.LOCK_IREAD:
			mode = "IREAD";
			break;
		case LockManager.LOCK_IWR:
			mode = "IWR";
			break;
		// LOCK_READALL (7), LOCK_INVALID and any other unlisted mode print as UNKNOWN.
		default:
			mode = "UNKNOWN";
			break;
		}
		switch (this.status){
		case LSTAT_FREE:
			status = "FREE";
			break;
		case LSTAT_ABORTED:
			status = "ABORT";
			break;
		case LSTAT_ERR:
			status = "ERROR";
			break;
		case LSTAT_HELD:
			status = "HELD";
			break;
		case LSTAT_NOGRANT:
			status = "NONE";
			break;
		case LSTAT_PENDING:
			status = "PENDING";
			break;
		case LSTAT_WAITING:
			status = "WAIT";
			break;
		default:
			status = "UNKNOWN";
			break;
		}
		
		String lineSep = System.getProperty("line.separator");
		sbuf.append("<lock>").append(lineSep)
		.append("<lockerid>").append(this.lockerId).append("</lockerid>").append(lineSep)
		.append("<mode>").append(mode).append("</mode>").append(lineSep)
		.append("<status>").append(status).append("</status>").append(lineSep)
		.append("<Thread>").append(this.ThreadName).append("</Thread>").append(lineSep)
		.append("<refcount>").append(this.refCount).append("</refcount>").append(lineSep);
		// The nested IdObject renders itself with its own tags.
		if (object != null && object.lockObject != null){
			sbuf.append(object.lockObject);
		}else{
			sbuf.append("<object>null</object>").append(lineSep);
		}
		sbuf.append("</lock>").append(lineSep);
		return sbuf.toString();
	}
	
	public int getRefCount() {
		return refCount;
	}
	public int getLockerId() {
		return lockerId;
	}
	public byte getLockObjectType() {
		if (object != null && object.lockObject != null){
			return object.lockObject.getType();
		}
		// With no object attached this yields LOCK_INVALID as the byte -1, outside the type codes
		// 0 to 10.
		return LOCK_INVALID;
	}
	
	public Object getLockObject() {
		if (object != null && object.lockObject != null){
			return object.lockObject.getObject();
		}
		return null;
	}
	
	public long getLockID() {
		if (object != null && object.lockObject != null){
			return object.lockObject.getId();
		}
		return LOCK_INVALID;
	}
	
	
	public int getMode() {
		return mode;
	}
}
