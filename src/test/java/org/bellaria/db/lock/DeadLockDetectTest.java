/*
 * Tests tree locks taken through LockableBTree and a KernelContext, and the kernel's deadlock
 * detector, in a test home whose configuration sets DetectInterval=1. Each tree is an anonymous
 * LockableBTree with a fixed name and id. A second context's request runs on a pool thread through
 * acquireLater.
 */
package org.bellaria.db.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bellaria.db.Db;
import org.bellaria.db.KernelContext;
import org.bellaria.db.TestHome;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.LockableBTree;
import org.junit.Test;

/** Tree locks through KernelContext, and the kernel's deadlock detector, in a fresh home. */
public class DeadLockDetectTest {
    static {
        TestHome.make("DetectInterval=1\n");
    }

    final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * The instance initializer sets the inherited id; each test uses ids of its own.
     */
    static LockableBTree tree(final String name, final int treeId) {
        return new LockableBTree() {
            {
                id = treeId;
            }

            public String getBTreeName() {
                return name;
            }
        };
    }

    Future<Object> acquireLater(final LockableBTree t, final KernelContext kc, final int mode) throws Exception {
        Future<Object> f = pool.submit(() -> {
            t.acquire(kc, mode);
            return null;
        });
        // Gives the request 200 ms to start waiting; this is a timing assumption, not a check.
        Thread.sleep(200);
        return f;
    }

    @Test
    public void treeReaderWaitsForWriter() throws Exception {
        LockableBTree t = tree("t1", 1001);
        KernelContext k1 = new KernelContext(), k2 = new KernelContext();
        t.acquire(k1, 2);
        // k1 holds the tree twice, so k2 gets in only after the second release.
        t.acquire(k1, 1);
        Future<Object> f = acquireLater(t, k2, 1);
        t.release(k1);
        Thread.sleep(100);
        assertFalse(f.isDone());
        t.release(k1);
        f.get(5, TimeUnit.SECONDS);
        t.release(k2);
        t.release(k2);
        // Once every acquire has been released, the dump shows no locked object.
        assertFalse(Db.getLockManager().getDump().contains("<lockableobject>"));
    }

    @Test
    public void detectorPartsCrossedTrees() throws Exception {
        LockableBTree ta = tree("ta", 1002), tb = tree("tb", 1003);
        KernelContext k1 = new KernelContext(), k2 = new KernelContext();
        ta.acquire(k1, 2);
        tb.acquire(k2, 2);
        // k1 holds ta and waits for tb, while k2 holds tb and waits for ta. The detector fails
        // k2's request with 140007 and leaves k1 waiting until tb is freed.
        Future<Object> f1 = acquireLater(tb, k1, 2);
        Future<Object> f2 = acquireLater(ta, k2, 2);
        try {
            f2.get(5, TimeUnit.SECONDS);
            fail("the younger locker is the victim");
        } catch (ExecutionException e) {
            assertEquals(140007, ((BellaRiaException) e.getCause()).getErrorCode());
        }
        assertFalse(f1.isDone());
        tb.release(k2);
        f1.get(5, TimeUnit.SECONDS);
        // Frees k1's locks through its locker id.
        Db.getLockManager().putAll(k1.getLocker());
    }
}
