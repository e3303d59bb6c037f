/*
 * Keeps one process-wide registry of daemon threads keyed by name, and stops them one at a time or
 * all together. Registering, removing and looking up threads all hold the instance lock. Both
 * shutdown paths copy what they need out of the map under the lock, then wait outside it, so a
 * slow thread does not block other callers. shutdownAll calls shutdown(0) on every thread, then
 * joins each one for up to WAITTIME, warns about any still alive, and empties the map.
 */
package org.bellaria.db.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;

public class DaemonThreadManager {

	/**
	 * Created lazily by the synchronized getInstance, so only one instance is ever made.
	 */
	private static DaemonThreadManager ourInstance;
	private HashMap threads;
	/**
	 * Milliseconds passed to join and shutdown; the 10s in the warnings matches this value.
	 */
	public static final int WAITTIME = 10000;
	private static final Logger logger;
	static {
		logger = Logger.getLogger(DaemonThreadManager.class);
	}

	public synchronized static DaemonThreadManager getInstance() {
		if (ourInstance == null)
			ourInstance = new DaemonThreadManager();
		return ourInstance;

	}


	private DaemonThreadManager() {
		threads = new HashMap();
	}

	/**
	 * Names must be unique; a duplicate throws BellaRiaException 100028 and leaves the map
	 * unchanged.
	 */
	synchronized void register(AbstractDaemonThread thread)throws BellaRiaException {
		if (threads.containsKey(thread.getName())) {
			logger.warn("There is already a daemon thead named " + thread.getName());
			throw new BellaRiaException(100028);
		} else {
			threads.put(thread.getName(), thread);
			return;
		}
	}

	synchronized void unregister(String name) {
		threads.remove(name);
	}

	public synchronized AbstractDaemonThread getThread(String name) {
		return (AbstractDaemonThread)threads.get(name);
	}

	public void shutdown(String name) 
	{

		AbstractDaemonThread thread;
		synchronized (this) {
			thread = (AbstractDaemonThread)threads.get(name);
		}
		if (thread != null) {
			// A false result means the thread did not stop within WAITTIME; it stays registered.
			boolean success = thread.shutdown(WAITTIME); 
			if (!success)
				logger.warn("Daemon thread " + name + " has not been stopped in 10s.");
		}
	}

	public void shutdownAll() 
	{
		logger.debug("Close all daemon threads.");
		
		// The size read outside the lock only presizes the list; the contents are copied under the
		// lock.
		List threadslist = new ArrayList(threads.size()); 
		synchronized (this) {
			threadslist.addAll(threads.values());
		}
		for (int i = 0; i < threadslist.size(); i++) 
		{
			AbstractDaemonThread thread = (AbstractDaemonThread)threadslist.get(i);
			// Every thread is asked to stop before any join, so the joins that follow overlap
			// rather than add up.
			thread.shutdown(0L);
		}

		for (int i = 0; i < threadslist.size(); i++) 
		{
			AbstractDaemonThread thread = (AbstractDaemonThread)threadslist.get(i);
			try {
				thread.join(WAITTIME);
			} catch (InterruptedException e) {
				// The caller sees the interrupt; the joins left then return at once.
				Thread.currentThread().interrupt();
			}
			if (thread.isAlive()) {
				logger.warn("Daemon thread " + thread.getName() + " has not been stopped in 10s.");
			}
		}

		synchronized (this) {
			// This also drops any thread registered after the copy above, which was never shut
			// down.
			threads.clear();
		}
	}
}
