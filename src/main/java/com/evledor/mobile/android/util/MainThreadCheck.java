package com.evledor.mobile.android.util;

/**
 * Simple wrapper class to ensure warnings in Logs reminding
 * us to re-enable checks...
 */
public class MainThreadCheck {
    /**
     * The counter is static and not synchronised, so it counts per process.
     */
    private static int warningCount = 0;

    /*
     * Logs a warning that the main thread check is disabled, at most 5 times.
     */
    public static void warnMainThreadDisabled() {
        final int MAX_WARNINGS = 5;
        // At most five warnings: the first four report 4, 3, 2 and 1 remaining, and the fifth
        // carries the last-warning text.
        if (MAX_WARNINGS > warningCount) {
            ++warningCount;
            final int numRemaining = MAX_WARNINGS - warningCount;

            String msg = null;
            if (numRemaining > 0) {
                msg = "WARNING: checkOnMainThread -- " +
                    "check is DISABLED. You'll only see this " +
                    "warning (" + numRemaining + ") more times!";
            }
            else {
                msg = "WARNING: checkOnMainThread -- " +
                    "check is DISABLED. <<< Last warning message.";
            }

            Logger.logWarning("ThreadPre", msg);
        }
    }
}
