/*
 * Contract for a lock manager: lockers acquire, upgrade and release locks on typed objects,
 * release all of a locker's locks at once, link lockers into parent-child families, and run
 * deadlock detection under a chosen policy. The constants define those policies, the lock modes,
 * the wait options, the object type codes and the bit flags that callers pass through these
 * methods.
 */
package org.bellaria.db.lock;

import org.bellaria.db.exception.BellaRiaException;


public interface LockManager {
	
	public static final int LOCK_NORUN         = 0;
	public static final int LOCK_DEFAULT       = 1;
	public static final int LOCK_OLDEST        = 2;
	public static final int LOCK_RANDOM        = 3;
	public static final int LOCK_YOUNGEST      = 4;
	
	/**
	 * Modes 0 through 7 double as array indexes in LockableObject.toString, which keeps one count
	 * slot per mode.
	 */
	public static final int LOCK_NG = 0;
	public static final int LOCK_READ = 1;
	public static final int LOCK_WRITE = 2;
	public static final int LOCK_WAIT = 3;
	public static final int LOCK_IWRITE = 4;
	public static final int LOCK_IREAD = 5;
	public static final int LOCK_IWR = 6;
	public static final int LOCK_READALL = 7;
	
	
	public static final int LOCK_WAITING            = 0;
	public static final int LOCK_NOWAIT             = 1;
	public static final int LOCK_UPGRADE            = 4;
	
	
	/**
	 * Type codes that IdObject.toString prints by name; other values print as numbers.
	 */
	public static final byte OBJECT_OBJECT          = 0;
	public static final byte OBJECT_BTREE           = 1;
	public static final byte OBJECT_COLLECTION      = 2;
	public static final byte OBJECT_DOCUMENT        = 3;
	public static final byte OBJECT_XMLNODE       	= 4;
	public static final byte OBJECT_IN_MEMROY	    = 5;
	public static final byte OBJECT_COL_READLALL	= 6;
	public static final byte OBJECT_COL_BACKUP		= 7;
	public static final byte OBJECT_UDI				= 8;
	public static final byte OBJECT_FTI				= 9;
	public static final byte OBJECT_CAI				= 10; 

	/**
	 * Distinct powers of two, so they can be ORed together without overlapping.
	 */
	public static final int LOCK_FREE			    = 0x02;
	public static final int LOCK_IGNOREDEL			= 0x04;
	public static final int LOCK_NOPROMOTE			= 0x08;
	public static final int LOCK_UNLINK			    = 0x10;
	public static final int LOCK_NOWAITERS			= 0x20;
	
	public static final int LOCK_CONFLICT = 0x01;	
	
	
	public void setConflicts(byte [][] conflicts);
    
    public void setDetect(int detect);
    
    public void setMaxLockers(int limit);
    
    public void setMaxLocks(int limit);
   
    public void setMaxObjects(int limit);

    /**
     * DeadLockDetect calls this with LOCK_NORUN as flags and LOCK_YOUNGEST as policy.
     */
    public void detect(int flags,int policy);
    
	public Lock get(int lockerId, int flags, byte objectType, Object lockObj, int mode) throws BellaRiaException;
	
	/**
	 * Names the target by a numeric id instead of by an object.
	 */
	public Lock get(int lockerId, int flags, byte objectType, long id, int mode) throws BellaRiaException;

	public Lock upgrade(Lock lock,int flags, int mode) throws BellaRiaException;
	
	
	public void put(Lock lock);
	
	public void putAll(int lockerId) throws BellaRiaException;
	
	
	public int id();
	
    public boolean lock_addfamilyLocker(int parentId,int childId);
    
    public boolean lock_freefamilylocker(int lockerId);
	
	
	public String lock_debug();
	
	public String getDump();
}
