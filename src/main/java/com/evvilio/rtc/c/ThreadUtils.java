/*
 * Waits a bounded time for another thread to finish without losing the caller's interrupt status,
 * and checks that calls come from a single owning thread.
 */
package com.evvilio.rtc.c;

import android.os.SystemClock;
import android.support.annotation.Nullable;

public class ThreadUtils {

    /**
     * Returns true when the thread has died and false if it is still alive once the time is spent;
     * with millis of zero or less it never joins.
     */
    public static boolean awaitTermination(Thread thread, long millis) {
        long startTime = SystemClock.elapsedRealtime();
        long remainingTime = millis;
        boolean interrupted = false;
        while (remainingTime > 0) {
            try {
                thread.join(remainingTime);
            } catch (InterruptedException iex) {
                // Time left is measured from the fixed start, so an interrupt shortens the wait
                // instead of restarting it; at zero or below the loop ends, so join(0), which
                // waits forever, is never called.
                remainingTime = millis - (SystemClock.elapsedRealtime() - startTime);
                interrupted = true;
                continue;
            }
            break;
        }
        if (interrupted) {
            // Restores the interrupt flag that join cleared when it threw, so callers still see
            // it.
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    public static class ThreadChecker {
        @Nullable
        private Thread thread = Thread.currentThread();

        public void check() {
            if (this.thread == null) {
                this.thread = Thread.currentThread();
            }
            if (Thread.currentThread() != this.thread) {
                throw new IllegalStateException("Wrong thread");
            }
        }
    }
}
