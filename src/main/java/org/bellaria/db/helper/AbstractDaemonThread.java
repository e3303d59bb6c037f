package org.bellaria.db.helper;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;

/**
 * A named background thread. run() registers it with DaemonThreadManager under its name, calls
 * runningBody() while it is not finished and checkPreconditions() holds, and unregisters it at
 * the end. A second thread with a name already registered logs the error and ends at once.
 */
public abstract class AbstractDaemonThread extends Thread {
	private static final Logger logger = Logger.getLogger(AbstractDaemonThread.class);

	private volatile boolean finish = false;

	public AbstractDaemonThread(String name) {
		super(name);
		setDaemon(true);
	}

	/** Checked before each pass; false ends the thread. */
	protected abstract boolean checkPreconditions();

	/** One pass of the thread's work. */
	protected abstract void runningBody();

	public void run() {
		try {
			DaemonThreadManager.getInstance().register(this);
		} catch (BellaRiaException e) {
			logger.error(e);
			return;
		}
		try {
			while (!finish && checkPreconditions()) {
				runningBody();
			}
		} finally {
			DaemonThreadManager.getInstance().unregister(getName());
		}
	}

	/** Asks the thread to end after the current pass. */
	public void setFinish() {
		finish = true;
	}

	protected boolean isFinished() {
		return finish;
	}

	/**
	 * Sets finish and interrupts the thread, then waits up to waitMillis for it to end; 0 does not
	 * wait.
	 * @return true if the thread has ended
	 */
	public boolean shutdown(long waitMillis) {
		setFinish();
		interrupt();
		if (waitMillis > 0) {
			try {
				join(waitMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return !isAlive();
	}
}
