package org.bellaria.db.lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.exception.ErrorCode;

/**
 * The lock manager. It keeps the lockable objects, each with its chains of holders and waiters,
 * and the lockers, each with the chain of its locks. A request that has to wait does so outside
 * the table's monitor, in Lock.lock(), until a put grants it or detect aborts it.
 */
public class LockTable implements LockManager {

	private static LockTable instance;

	private static final Logger logger = Logger.getLogger(LockTable.class);

	/**
	 * Default conflicts, [held][requested]: the multiple-granularity matrix, with IREAD as IS,
	 * IWRITE as IX, READ and READALL as S, IWR as SIX and WRITE as X. NG and WAIT conflict with
	 * nothing.
	 */
	private static final byte[][] DEFAULT_CONFLICTS = {
		/*          NG R  W  WT IW IR IWR RA */
		/* NG  */ { 0, 0, 0, 0, 0, 0, 0, 0 },
		/* R   */ { 0, 0, 1, 0, 1, 0, 1, 0 },
		/* W   */ { 0, 1, 1, 0, 1, 1, 1, 1 },
		/* WT  */ { 0, 0, 0, 0, 0, 0, 0, 0 },
		/* IW  */ { 0, 1, 1, 0, 0, 0, 1, 1 },
		/* IR  */ { 0, 0, 1, 0, 0, 0, 0, 0 },
		/* IWR */ { 0, 1, 1, 0, 1, 0, 1, 1 },
		/* RA  */ { 0, 0, 1, 0, 1, 0, 1, 0 } };

	private byte[][] conflicts = DEFAULT_CONFLICTS;

	/** Policy run each time a request has to wait; LOCK_NORUN leaves it to detect(). */
	private int detect = LOCK_NORUN;

	/** Limits on lockers, locks and objects; 0 means no limit. */
	private int maxLockers, maxLocks, maxObjects;

	private int nLocks;

	/**
	 * Last locker id handed out. Locker ids count up from 1 and transaction ids up from
	 * Integer.MIN_VALUE, so the two never meet in practice.
	 */
	private int lastId;

	/** IdObject to LockableObject. */
	private HashMap objects = new HashMap();

	/** Integer id to Locker. */
	private HashMap lockers = new HashMap();

	private Random random = new Random();

	private LockTable() {
	}

	public static synchronized LockManager getInstance() {
		if (instance == null)
			instance = new LockTable();
		return instance;
	}

	public synchronized void setConflicts(byte[][] conflicts) {
		this.conflicts = conflicts;
	}

	public synchronized void setDetect(int detect) {
		this.detect = detect;
	}

	public synchronized void setMaxLockers(int limit) {
		maxLockers = limit;
	}

	public synchronized void setMaxLocks(int limit) {
		maxLocks = limit;
	}

	public synchronized void setMaxObjects(int limit) {
		maxObjects = limit;
	}

	public synchronized int id() {
		return ++lastId;
	}

	public Lock get(int lockerId, int flags, byte objectType, Object lockObj, int mode) throws BellaRiaException {
		if (lockObj == null)
			throw new BellaRiaException(ErrorCode.LOCK_NULL_OBJECT);
		return get(lockerId, flags, new IdObject(objectType, lockObj), mode);
	}

	public Lock get(int lockerId, int flags, byte objectType, long id, int mode) throws BellaRiaException {
		return get(lockerId, flags, new IdObject(objectType, id), mode);
	}

	private Lock get(int lockerId, int flags, IdObject obj, int mode) throws BellaRiaException {
		Lock lk;
		synchronized (this) {
			Locker locker = locker(lockerId, true);
			LockableObject lo = (LockableObject) objects.get(obj);
			try {
				if (lo == null) {
					if (maxObjects > 0 && objects.size() >= maxObjects)
						throw new BellaRiaException(ErrorCode.LOCK_NO_LOCKABLEOBJECT, "More than " + maxObjects + " objects.");
					objects.put(obj, lo = new LockableObject(obj));
				}
				lk = request(locker, lo, flags, mode);
			} finally {
				tidy(locker);
				if (lo != null)
					tidy(lo);
			}
		}
		return await(lk);
	}

	/**
	 * Upgrades a held lock to mode: a request of its locker in the new mode, which waits only for
	 * other lockers, and once granted is folded into the lock.
	 */
	public Lock upgrade(Lock lock, int flags, int mode) throws BellaRiaException {
		Lock lk;
		synchronized (this) {
			if (lock == null || lock.status != Lock.LSTAT_HELD)
				throw new BellaRiaException(ErrorCode.LOCK_NO_UPGRADE, "Only a held lock can be upgraded.");
			lk = request(locker(lock.lockerId, false), lock.object, flags, mode);
		}
		await(lk);
		synchronized (this) {
			lock.mode = mode;
			put(lk);
		}
		return lock;
	}

	public synchronized void put(Lock lock) {
		if (lock.status == Lock.LSTAT_HELD && --lock.refCount == 0)
			free(lock, Lock.LSTAT_FREE);
	}

	/**
	 * Frees every lock of the locker and aborts its waiting requests.
	 */
	public synchronized void putAll(int lockerId) throws BellaRiaException {
		if (lockerId == 0)
			throw new BellaRiaException(ErrorCode.LOCK_NO_LOCKER, "Locker 0 is no locker.");
		Locker locker = locker(lockerId, false);
		while (locker != null && locker.locks != null)
			free(locker.locks, locker.locks.status == Lock.LSTAT_HELD ? Lock.LSTAT_FREE : Lock.LSTAT_ABORTED);
	}

	/**
	 * Makes childId a child of parentId; a locker and its ancestors never conflict. False if the
	 * child has a parent already or is the parent or one of its ancestors.
	 */
	public synchronized boolean lock_addfamilyLocker(int parentId, int childId) {
		Locker parent, child;
		try {
			parent = locker(parentId, true);
			child = locker(childId, true);
		} catch (BellaRiaException e) {
			return false;
		}
		if (child.parentLocker != null || family(parent, child)) {
			tidy(parent);
			tidy(child);
			return false;
		}
		// The children of a locker are chained from childList through childLocker.
		child.setParentLocker(parent);
		child.setChildLocker(parent.childList);
		parent.setChildList(child);
		return true;
	}

	/**
	 * Takes a locker that holds no locks out of its family and drops it.
	 */
	public synchronized boolean lock_freefamilylocker(int lockerId) {
		Locker l = (Locker) lockers.get(Integer.valueOf(lockerId));
		if (l == null || l.locks != null)
			return false;
		Locker parent = l.parentLocker;
		if (parent != null) {
			if (parent.childList == l)
				parent.childList = l.childLocker;
			for (Locker c = parent.childList; c != null; c = c.childLocker)
				if (c.childLocker == l)
					c.childLocker = l.childLocker;
			l.parentLocker = null;
			tidy(parent);
		}
		for (Locker c = l.childList, next; c != null; c = next) {
			next = c.childLocker;
			c.parentLocker = null;
			c.childLocker = null;
			tidy(c);
		}
		l.childList = null;
		tidy(l);
		return true;
	}

	/**
	 * Finds the cycles of lockers that wait for one another and aborts one waiter of each, picked by
	 * the policy: the oldest or youngest locker (by id, so a locker of no transaction counts as
	 * younger than every transaction), a random one, or by default the policy of setDetect, else
	 * the youngest. The victim's get fails with 140007.
	 */
	public synchronized void detect(int flags, int policy) {
		if (policy != LOCK_OLDEST && policy != LOCK_RANDOM && policy != LOCK_YOUNGEST)
			policy = detect > LOCK_DEFAULT ? detect : LOCK_YOUNGEST;
		List cycle;
		while ((cycle = cycle()) != null) {
			Locker victim = (Locker) cycle.get(policy == LOCK_RANDOM ? random.nextInt(cycle.size()) : 0);
			for (int i = 0; policy != LOCK_RANDOM && i < cycle.size(); i++) {
				Locker l = (Locker) cycle.get(i);
				if (policy == LOCK_OLDEST ? l.id < victim.id : l.id > victim.id)
					victim = l;
			}
			logger.warn("Deadlock among " + cycle.size() + " lockers, locker " + victim.id + " aborted.");
			for (Lock lk = victim.locks, next; lk != null; lk = next) {
				next = lk.locker_links;
				if (lk.status == Lock.LSTAT_WAITING)
					free(lk, Lock.LSTAT_ABORTED);
			}
		}
	}

	/**
	 * The lockers with their locks.
	 */
	public synchronized String lock_debug() {
		String lineSep = System.getProperty("line.separator");
		StringBuffer sbuf = new StringBuffer("<lockers>").append(lineSep);
		for (Iterator it = lockers.values().iterator(); it.hasNext();)
			sbuf.append(it.next());
		return sbuf.append("</lockers>").append(lineSep).toString();
	}

	/**
	 * The locked objects with what is held and waited for on each.
	 */
	public synchronized String getDump() {
		String lineSep = System.getProperty("line.separator");
		StringBuffer sbuf = new StringBuffer("<locktable>").append(lineSep);
		for (Iterator it = objects.values().iterator(); it.hasNext();)
			sbuf.append(it.next());
		return sbuf.append("</locktable>").append(lineSep).toString();
	}

	/**
	 * Grants the request at once when no holder of another family conflicts with it, else queues
	 * it as a waiter, or fails with 140008 under LOCK_NOWAIT. A locker asking again for a mode it
	 * holds gets the same lock with one more reference.
	 */
	private Lock request(Locker locker, LockableObject lo, int flags, int mode) throws BellaRiaException {
		if (mode < 0 || mode >= conflicts.length)
			throw new BellaRiaException(ErrorCode.LOCK_ERROR_MODE, "Lock mode " + mode);
		for (Lock h = lo.holders; h != null; h = h.links)
			if (h.lockerId == locker.id && h.mode == mode) {
				h.refCount++;
				return h;
			}
		boolean wait = blocked(locker, lo, mode);
		if (wait && (flags & LOCK_NOWAIT) != 0)
			throw new BellaRiaException(ErrorCode.LOCK_NO_GRANT, "Locker " + locker.id + " mode " + mode);
		if (maxLocks > 0 && nLocks >= maxLocks)
			throw new BellaRiaException(ErrorCode.LOCK_NO_LOCK, "More than " + maxLocks + " locks.");
		Lock lk = new Lock();
		lk.lockerId = locker.id;
		lk.object = lo;
		lk.mode = mode;
		lk.refCount = 1;
		lk.ThreadName = Thread.currentThread().getName();
		lk.locker_links = locker.locks;
		locker.locks = lk;
		nLocks++;
		if (wait) {
			lk.status = Lock.LSTAT_WAITING;
			if (lo.waiters == null) {
				lo.waiters = lk;
			} else {
				Lock w = lo.waiters;
				while (w.links != null)
					w = w.links;
				w.links = lk;
			}
			if (detect != LOCK_NORUN)
				detect(LOCK_NORUN, detect);
		} else {
			lk.status = Lock.LSTAT_HELD;
			lk.links = lo.holders;
			lo.holders = lk;
			lk.unlock();
		}
		return lk;
	}

	/**
	 * Waits until the request is granted; 140007 if it was aborted.
	 */
	private Lock await(Lock lk) throws BellaRiaException {
		try {
			lk.lock();
		} catch (BellaRiaException e) {
			synchronized (this) {
				if (lk.status == Lock.LSTAT_WAITING)
					free(lk, Lock.LSTAT_ABORTED);
				else
					put(lk);
			}
			throw e;
		}
		if (lk.status != Lock.LSTAT_HELD)
			throw new BellaRiaException(ErrorCode.LOCK_DEAD_LOCK, "Locker " + lk.lockerId + " was chosen to break a deadlock.");
		return lk;
	}

	/**
	 * Takes a lock off its object's and its locker's chains, then grants the waiters that no
	 * longer conflict. An aborted waiter is woken.
	 */
	private void free(Lock lk, int status) {
		LockableObject lo = lk.object;
		if (lk.status == Lock.LSTAT_HELD)
			lo.holders = unlink(lo.holders, lk);
		else
			lo.waiters = unlink(lo.waiters, lk);
		Locker locker = locker(lk.lockerId);
		if (locker.locks == lk) {
			locker.locks = lk.locker_links;
		} else {
			Lock p = locker.locks;
			while (p.locker_links != lk)
				p = p.locker_links;
			p.locker_links = lk.locker_links;
		}
		lk.links = null;
		lk.locker_links = null;
		lk.status = status;
		nLocks--;
		if (status == Lock.LSTAT_ABORTED)
			lk.unlock();
		for (Lock w = lo.waiters, next; w != null; w = next) {
			next = w.links;
			if (!blocked(locker(w.lockerId), lo, w.mode)) {
				lo.waiters = unlink(lo.waiters, w);
				w.status = Lock.LSTAT_HELD;
				w.links = lo.holders;
				lo.holders = w;
				w.unlock();
			}
		}
		tidy(lo);
		tidy(locker);
	}

	private static Lock unlink(Lock chain, Lock lk) {
		if (chain == lk)
			return lk.links;
		Lock p = chain;
		while (p.links != lk)
			p = p.links;
		p.links = lk.links;
		return chain;
	}

	private boolean blocked(Locker locker, LockableObject lo, int mode) {
		for (Lock h = lo.holders; h != null; h = h.links)
			if (blocks(h, locker, mode))
				return true;
		return false;
	}

	private boolean blocks(Lock held, Locker locker, int mode) {
		return (conflicts[held.mode][mode] & LOCK_CONFLICT) != 0 && !family(locker, locker(held.lockerId));
	}

	/** Whether a and b are the same locker or one is an ancestor of the other. */
	private static boolean family(Locker a, Locker b) {
		for (Locker l = a; l != null; l = l.parentLocker)
			if (l == b)
				return true;
		for (Locker l = b.parentLocker; l != null; l = l.parentLocker)
			if (l == a)
				return true;
		return false;
	}

	/**
	 * A cycle in the graph of lockers waiting for lockers, or null. Locker.dd_id marks the search:
	 * 0 not seen, 1 on the path, 2 done.
	 */
	private List cycle() {
		HashMap edges = new HashMap();
		for (Iterator it = objects.values().iterator(); it.hasNext();) {
			LockableObject lo = (LockableObject) it.next();
			for (Lock w = lo.waiters; w != null; w = w.links) {
				Locker from = locker(w.lockerId);
				for (Lock h = lo.holders; h != null; h = h.links)
					if (blocks(h, from, w.mode)) {
						List to = (List) edges.get(from);
						if (to == null)
							edges.put(from, to = new ArrayList());
						to.add(locker(h.lockerId));
					}
			}
		}
		for (Iterator it = lockers.values().iterator(); it.hasNext();)
			((Locker) it.next()).dd_id = 0;
		for (Iterator it = edges.keySet().iterator(); it.hasNext();) {
			List c = visit((Locker) it.next(), edges, new ArrayList());
			if (c != null)
				return c;
		}
		return null;
	}

	private static List visit(Locker l, HashMap edges, List path) {
		if (l.dd_id == 1)
			return new ArrayList(path.subList(path.indexOf(l), path.size()));
		if (l.dd_id == 2)
			return null;
		l.dd_id = 1;
		path.add(l);
		List to = (List) edges.get(l);
		for (int i = 0; to != null && i < to.size(); i++) {
			List c = visit((Locker) to.get(i), edges, path);
			if (c != null)
				return c;
		}
		path.remove(path.size() - 1);
		l.dd_id = 2;
		return null;
	}

	private Locker locker(int id) {
		return (Locker) lockers.get(Integer.valueOf(id));
	}

	private Locker locker(int id, boolean create) throws BellaRiaException {
		Locker l = locker(id);
		if (l == null && create) {
			if (id == 0 || maxLockers > 0 && lockers.size() >= maxLockers)
				throw new BellaRiaException(ErrorCode.LOCK_NO_LOCKER, "No locker for id " + id);
			lockers.put(Integer.valueOf(id), l = new Locker(id));
		}
		return l;
	}

	/** Drops a locker that holds no locks and has no family. */
	private void tidy(Locker l) {
		if (l.locks == null && l.parentLocker == null && l.childList == null && lockers.remove(Integer.valueOf(l.id)) != null)
			l.reset();
	}

	/** Drops an object that nobody holds or waits for. */
	private void tidy(LockableObject lo) {
		if (lo.holders == null && lo.waiters == null && objects.remove(lo.lockObject) != null)
			lo.free();
	}
}
