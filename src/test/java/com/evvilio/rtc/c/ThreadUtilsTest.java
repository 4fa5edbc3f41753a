/*
 * Checks two ThreadUtils helpers: awaitTermination() reporting whether a thread ended within the
 * wait, and ThreadChecker throwing when checked from another thread.
 */
package com.evvilio.rtc.c;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    @Test
    public void awaitTerminationTellsWhetherTheThreadEndedInTime() throws Exception {
        Thread quick = new Thread(() -> { });
        quick.start();
        // A thread with an empty body ends well within 5000 ms.
        assertTrue(ThreadUtils.awaitTermination(quick, 5000));

        // The latch keeps the thread blocked through the 50 ms wait; afterwards it is released and
        // joined, so it does not outlive the test.
        CountDownLatch release = new CountDownLatch(1);
        Thread stuck = new Thread(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        stuck.start();
        assertFalse(ThreadUtils.awaitTermination(stuck, 50));
        release.countDown();
        stuck.join();
    }

    @Test
    public void threadCheckerThrowsOnAnotherThread() throws Exception {
        ThreadUtils.ThreadChecker checker = new ThreadUtils.ThreadChecker();
        checker.check();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // The exception is caught in the other thread and handed back through the reference, since
        // a throw there would not fail the test.
        Thread other = new Thread(() -> {
            try {
                checker.check();
            } catch (IllegalStateException e) {
                thrown.set(e);
            }
        });
        other.start();
        other.join();
        assertTrue(thrown.get() instanceof IllegalStateException);
    }
}
