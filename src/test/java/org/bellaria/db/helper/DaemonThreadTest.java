/*
 * Exercises AbstractDaemonThread through Ticker and DaemonThreadManager. A started thread
 * registers under its name, and a second thread with a taken name ends without running a pass. The
 * manager can stop threads one at a time or all together. The tests also cover a loop ended by
 * setFinish or by failed preconditions, and shutdown(0) returning false without waiting for a busy
 * thread.
 */
package org.bellaria.db.helper;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DaemonThreadTest {

	/** Counts its passes; each pass sleeps until interrupted, or for pause ms. */
	static class Ticker extends AbstractDaemonThread {
		final AtomicInteger passes = new AtomicInteger();
		volatile boolean ready = true;
		final long pause;

		Ticker(String name, long pause) {
			super(name);
			this.pause = pause;
		}

		protected boolean checkPreconditions() {
			return ready;
		}

		protected void runningBody() {
			passes.incrementAndGet();
			try {
				// An interrupt from a shutdown cuts this sleep short, which is how shutdownAll can
				// stop two 60-second tickers within five seconds.
				sleep(pause);
			} catch (InterruptedException e) {
			}
		}
	}

	private static final DaemonThreadManager manager = DaemonThreadManager.getInstance();

	private static Ticker started(String name, long pause) throws InterruptedException {
		Ticker t = new Ticker(name, pause);
		t.start();
		// Registration happens on the new thread after start, so this polls up to 500 times at 10
		// ms, five seconds in all, before asserting.
		for (int i = 0; i < 500 && manager.getThread(name) == null; i++)
			Thread.sleep(10);
		assertSame(t, manager.getThread(name));
		return t;
	}

	@Test
	public void managerFindsAndStopsItsThreads() throws Exception {
		Ticker a = started("a", 60000);
		// The name "a" is taken, so twin must end with zero passes and the manager must still
		// return a for that name.
		Ticker twin = new Ticker("a", 60000);
		twin.start();
		twin.join(5000);
		assertFalse(twin.isAlive());
		assertEquals(0, twin.passes.get());
		assertSame(a, manager.getThread("a"));

		manager.shutdown("a");
		assertFalse(a.isAlive());
		assertNull(manager.getThread("a"));

		Ticker b = started("b", 60000), c = started("c", 60000);
		long t0 = System.currentTimeMillis();
		manager.shutdownAll();
		assertTrue(System.currentTimeMillis() - t0 < 5000);
		assertFalse(b.isAlive() || c.isAlive());
		assertNull(manager.getThread("b"));
	}

	@Test
	public void finishAndPreconditionsEndTheLoop() throws Exception {
		Ticker idle = new Ticker("idle", 10);
		idle.ready = false;
		idle.start();
		idle.join(5000);
		assertFalse(idle.isAlive());
		assertEquals(0, idle.passes.get());

		Ticker t = started("t", 20);
		while (t.passes.get() < 2)
			Thread.sleep(5);
		t.setFinish();
		t.join(5000);
		assertFalse(t.isAlive());
		assertNull(manager.getThread("t"));

		// shutdown(0) signals a busy thread and returns without waiting for it
		CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
		AbstractDaemonThread busy = new AbstractDaemonThread("busy") {
			protected boolean checkPreconditions() {
				return true;
			}

			protected void runningBody() {
				entered.countDown();
				// The pass spins instead of sleeping, so an interrupt does not end it and
				// shutdown(0) finds the thread still running until release is counted down.
				while (release.getCount() > 0)
					Thread.onSpinWait();
			}
		};
		busy.start();
		entered.await();
		assertFalse(busy.shutdown(0));
		release.countDown();
		busy.join(5000);
		assertFalse(busy.isAlive());
	}
}
