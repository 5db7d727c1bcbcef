package com.evledor.tracker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.joshdholtz.sentry.Sentry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: an uncaught exception reaches CrashHandler, and the crash reporter once Sentry has started. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    private static void crash(final RuntimeException e) throws InterruptedException {
        Thread t = new Thread(new Runnable() {
            public void run() {
                throw e;
            }
        });
        t.start();
        t.join();
    }

    @Test
    public void uncaughtExceptionIsReported() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(TrackerApp.sentryStarted);
        RuntimeException after = new RuntimeException("after start");
        crash(after);
        assertTrue(Sentry.getCaptured().contains(after));

        // before Sentry has started it is only logged
        TrackerApp.sentryStarted = false;
        RuntimeException before = new RuntimeException("before start");
        crash(before);
        assertFalse(Sentry.getCaptured().contains(before));
    }
}
