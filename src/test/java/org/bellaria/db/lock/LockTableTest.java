/*
 * Tests the shared LockTable singleton directly: each test takes three lockers from lt.id() and
 * two document objects. Requests either use NOWAIT, which fails at once, or WAIT, run on pool
 * threads, and the tests read state from the XML dump. getLater returns only once the waiter shows
 * in the dump with status WAIT, or it has finished, or 5 s have passed, so later steps see it
 * queued. tearDown frees all three lockers so no test leaves locks behind. The last two tests
 * cover MR1WLock on its own.
 */
package org.bellaria.db.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bellaria.db.exception.BellaRiaException;
import org.junit.After;
import org.junit.Test;

public class LockTableTest {

    static final LockManager lt = LockTable.getInstance();
    static final int R = LockManager.LOCK_READ, W = LockManager.LOCK_WRITE;
    static final int NOWAIT = LockManager.LOCK_NOWAIT, WAIT = LockManager.LOCK_WAITING;
    static final byte T = LockManager.OBJECT_DOCUMENT;
    /**
     * Static so that each test instance gets new objects: the first gets 1 and 2, the next 3 and
     * 4.
     */
    static long nextObj = 1;

    final ExecutorService pool = Executors.newCachedThreadPool();
    final long o1 = nextObj++, o2 = nextObj++;
    final int a = lt.id(), b = lt.id(), c = lt.id();

    @After
    public void tearDown() throws Exception {
        lt.putAll(a);
        lt.putAll(b);
        lt.putAll(c);
        pool.shutdownNow();
    }

    Future<Lock> getLater(final int locker, final long obj, final int mode) throws Exception {
        Future<Lock> f = pool.submit(new Callable<Lock>() {
            public Lock call() throws Exception {
                return lt.get(locker, WAIT, T, obj, mode);
            }
        });
        long end = System.currentTimeMillis() + 5000;
        // The match needs the dump's exact layout: lockerid, mode and status on lines split by
        // line.separator.
        while (!lt.getDump().contains("<lockerid>" + locker + "</lockerid>" + System.getProperty("line.separator")
                + "<mode>" + (mode == R ? "READ" : "WRITE") + "</mode>" + System.getProperty("line.separator") + "<status>WAIT"))
            if (f.isDone() || System.currentTimeMillis() > end)
                break;
            else
                Thread.sleep(5);
        return f;
    }

    /**
     * Returns 0 if the request succeeded, else the error code of its BellaRiaException cause; a
     * timeout propagates.
     */
    static int code(Future<Lock> f) throws Exception {
        try {
            f.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return ((BellaRiaException) e.getCause()).getErrorCode();
        }
        return 0;
    }

    static int code(Callable<?> c) throws Exception {
        try {
            c.call();
        } catch (BellaRiaException e) {
            return e.getErrorCode();
        }
        return 0;
    }

    @Test
    public void readersShare() throws Exception {
        Lock la = lt.get(a, NOWAIT, T, o1, R);
        Lock lb = lt.get(b, NOWAIT, T, o1, R);
        // Two readers of one object share it but get separate Lock objects.
        assertTrue(la != lb);
        assertTrue(lt.getDump().contains("<READ>2</READ>"));
    }

    @Test
    public void writerWaitsForReaders() throws Exception {
        Lock la = lt.get(a, NOWAIT, T, o1, R);
        Lock lb = lt.get(b, NOWAIT, T, o1, R);
        Future<Lock> fc = getLater(c, o1, W);
        // With b still reading, c's write keeps waiting.
        lt.put(la);
        Thread.sleep(50);
        assertFalse(fc.isDone());
        lt.put(lb);
        Lock lc = fc.get(5, TimeUnit.SECONDS);
        assertEquals(W, lc.getMode());
        assertEquals(c, lc.getLockerId());
    }

    @Test
    public void nowaitAgainstWriteFails() throws Exception {
        lt.get(a, NOWAIT, T, o1, W);
        // A NOWAIT request that conflicts fails with 140008.
        assertEquals(140008, code(() -> lt.get(b, NOWAIT, T, o1, R)));
        // the same locker never conflicts with itself; the same mode is the same lock
        assertSame(lt.get(a, NOWAIT, T, o1, W), lt.get(a, NOWAIT, T, o1, W));
        assertEquals(0, code(() -> lt.get(a, NOWAIT, T, o1, R)));
    }

    @Test
    public void upgradeReadToWrite() throws Exception {
        Lock la = lt.get(a, NOWAIT, T, o1, R);
        Lock lb = lt.get(b, NOWAIT, T, o1, R);
        // The upgrade is refused while b also reads. The waiting upgrade finishes after b leaves
        // and returns la itself, now in write mode.
        assertEquals(140008, code(() -> lt.upgrade(la, NOWAIT, W)));
        Future<Lock> up = pool.submit(() -> lt.upgrade(la, WAIT, W));
        Thread.sleep(50);
        assertFalse(up.isDone());
        lt.put(lb);
        assertSame(la, up.get(5, TimeUnit.SECONDS));
        assertEquals(W, la.getMode());
        assertEquals(140008, code(() -> lt.get(b, NOWAIT, T, o1, R)));
        lt.put(la);
        assertEquals(0, code(() -> lt.get(b, NOWAIT, T, o1, W)));
    }

    @Test
    public void putAllFreesAndWakes() throws Exception {
        lt.get(a, NOWAIT, T, o1, W);
        lt.get(a, NOWAIT, T, o2, R);
        // putAll(a) frees o1 and o2, and both waiting readers of o1 are granted together.
        lt.get(a, NOWAIT, T, o2, R);
        Future<Lock> fb = getLater(b, o1, R);
        Future<Lock> fc = getLater(c, o1, R);
        lt.putAll(a);
        assertEquals(R, fb.get(5, TimeUnit.SECONDS).getMode());
        assertEquals(R, fc.get(5, TimeUnit.SECONDS).getMode());
        // A write on o2 by another locker succeeds, so o2 was freed too; that locker is freed
        // straight after.
        assertEquals(0, code(() -> lt.get(a + 1000000, NOWAIT, T, o2, W)));
        lt.putAll(a + 1000000);
    }

    @Test
    public void familyDoesNotConflict() throws Exception {
        // Linking a to b succeeds once and the reverse link is refused. The linked lockers' writes
        // do not conflict, while outsider c is still refused.
        assertTrue(lt.lock_addfamilyLocker(a, b));
        assertFalse(lt.lock_addfamilyLocker(b, a));
        lt.get(a, NOWAIT, T, o1, W);
        lt.get(b, NOWAIT, T, o1, W);
        lt.get(b, NOWAIT, T, o2, W);
        lt.get(a, NOWAIT, T, o2, W);
        assertEquals(140008, code(() -> lt.get(c, NOWAIT, T, o1, R)));
        // Freeing b from the family fails while b holds locks and succeeds after putAll(b); a then
        // returns false.
        assertFalse(lt.lock_freefamilylocker(b));
        lt.putAll(b);
        assertTrue(lt.lock_freefamilylocker(b));
        assertFalse(lt.lock_freefamilylocker(a));
        lt.putAll(a);
        // apart again: b's write now waits for a's
        lt.get(a, NOWAIT, T, o1, W);
        assertEquals(140008, code(() -> lt.get(b, NOWAIT, T, o1, W)));
    }

    @Test
    public void detectOldestOnRequest() throws Exception {
        // Detection is switched on for this test only and restored in finally.
        lt.setDetect(LockManager.LOCK_OLDEST);
        try {
            lt.get(a, NOWAIT, T, o1, W);
            lt.get(b, NOWAIT, T, o2, W);
            Future<Lock> fa = getLater(a, o2, W);
            // a waits for o2, held by b, and b waits for o1, held by a. a's request fails with
            // 140007, and b gets o1 once a's locks are freed.
            Future<Lock> fb = pool.submit(() -> lt.get(b, WAIT, T, o1, W));
            assertEquals(140007, code(fa));
            lt.putAll(a);
            assertEquals(W, fb.get(5, TimeUnit.SECONDS).getMode());
        } finally {
            lt.setDetect(LockManager.LOCK_NORUN);
        }
    }

    @Test
    public void dumpShowsHeldAndWaiting() throws Exception {
        lt.get(a, NOWAIT, T, o1, W);
        // lock_debug counts a's two held locks, including this LOCK_READALL one.
        lt.get(a, NOWAIT, T, o2, LockManager.LOCK_READALL);
        getLater(b, o1, R);
        String dump = lt.getDump();
        assertTrue(dump, dump.matches("(?s).*<holdlock>.*<lockerid>" + a + "</lockerid>\\s*<mode>WRITE</mode>\\s*<status>HELD.*</holdlock>.*"));
        assertTrue(dump, dump.matches("(?s).*<waitlock>.*<lockerid>" + b + "</lockerid>\\s*<mode>READ</mode>\\s*<status>WAIT.*</waitlock>.*"));
        String debug = lt.lock_debug();
        assertTrue(debug, debug.matches("(?s).*<id>" + a + "</id>.*<HELD>2</HELD>.*"));
        assertTrue(debug, debug.matches("(?s).*<id>" + b + "</id>.*<WAITING>1</WAITING>.*"));
    }

    @Test
    public void errorPaths() throws Exception {
        // Modes 8 and -1 give 140003, locker 0 gives 140002, and upgrading a released lock gives
        // 140006. No object or locker is left afterwards.
        assertEquals(140003, code(() -> lt.get(a, NOWAIT, T, o1, 8)));
        assertEquals(140003, code(() -> lt.get(a, NOWAIT, T, o1, -1)));
        assertEquals(140002, code(() -> lt.get(0, NOWAIT, T, o1, R)));
        assertEquals(140002, code(() -> { lt.putAll(0); return null; }));
        Lock la = lt.get(a, NOWAIT, T, o1, R);
        lt.put(la);
        assertEquals(140006, code(() -> lt.upgrade(la, NOWAIT, W)));
        assertFalse(lt.getDump().contains("<lockableobject>"));
        assertFalse(lt.lock_debug().contains("<locker>"));
    }

    // a thread waiting in l.getLock(mode); code[0] gets the error code it may end with
    static Thread waiting(final MR1WLock l, final int mode, final int[] code) throws Exception {
        // Spins until the thread is WAITING inside getLock. The thread is a daemon, so one left
        // blocked does not keep the JVM alive.
        Thread t = new Thread(() -> {
            try {
                l.getLock(mode);
            } catch (Exception e) {
                code[0] = ((BellaRiaException) e).getErrorCode();
            }
        });
        t.setDaemon(true);
        t.start();
        while (t.getState() != Thread.State.WAITING)
            Thread.sleep(5);
        return t;
    }

    @Test
    public void mr1wLockLetsEveryWaitingReaderInWhenTheWriterLeaves() throws Exception {
        final MR1WLock l = new MR1WLock();
        l.getLock(MR1WLock.WRITE);
        Thread[] readers = { waiting(l, MR1WLock.READ, new int[1]), waiting(l, MR1WLock.READ, new int[1]) };
        // Releasing the write lock lets both waiting readers finish.
        l.releaseLock(MR1WLock.WRITE);
        for (Thread r : readers) {
            r.join(5000);
            assertFalse(r.isAlive());
        }
    }

    @Test
    public void mr1wLockWaiterInterruptedGetsNoLock() throws Exception {
        final MR1WLock l = new MR1WLock();
        l.getLock(MR1WLock.READ);
        int[] code = new int[1];
        Thread w = waiting(l, MR1WLock.WRITE, code);
        // Interrupting the waiting writer ends its getLock with error 140014.
        w.interrupt();
        w.join(5000);
        assertEquals(140014, code[0]);
    }
}
