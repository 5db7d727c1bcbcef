/*
 * Installs a recording default handler before the app starts, as the platform would, then throws
 * on new threads. While Sentry is started, CrashHandler sends the exception to Sentry and then
 * passes it to that earlier handler. With sentryStarted false, nothing reaches Sentry.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.joshdholtz.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An uncaught exception reaches CrashHandler, the crash reporter once Sentry has started, and the platform's handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CrashTest.PlatformApp.class)
public class CrashTest {

    /** The app as the platform starts it: its own uncaught-exception handler, which ends the process, is already in place. */
    public static class PlatformApp extends TrackerApp {
        static final List<Throwable> ended = new ArrayList<Throwable>();

        static {
            // The static block runs when the class loads, before the app's onCreate. CrashHandler
            // therefore finds this handler already installed and passes exceptions on to it.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> ended.add(e));
        }
    }

    private static void crash(final RuntimeException e) throws InterruptedException {
        Thread t = new Thread(new Runnable() {
            public void run() {
                throw e;
            }
        });
        t.start();
        // The uncaught handler runs on the dying thread before the thread ends, so join guarantees
        // it has finished before the assertions.
        t.join();
    }

    @Test
    public void uncaughtExceptionIsReported() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(TrackerApp.sentryStarted);
        RuntimeException after = new RuntimeException("after start");
        crash(after);
        assertTrue(Sentry.getCaptured().contains(after));
        // then handed on to the platform's handler
        assertTrue(PlatformApp.ended.contains(after));

        // before Sentry has started it is only logged
        TrackerApp.sentryStarted = false;
        RuntimeException before = new RuntimeException("before start");
        crash(before);
        assertFalse(Sentry.getCaptured().contains(before));
    }
}
