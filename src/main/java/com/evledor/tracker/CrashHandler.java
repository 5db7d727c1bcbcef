/*
 * Logs every uncaught exception and forwards it to Sentry once TrackerApp reports Sentry as
 * started. It then hands the exception to whichever default handler existed when this object was
 * built. Because previous is read at construction, the instance must be created before it is
 * installed as the default handler; otherwise previous would point to itself and the call would
 * recurse.
 */
package com.evledor.tracker;

import com.joshdholtz.sentry.Sentry;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.StringUtils;

class CrashHandler implements Thread.UncaughtExceptionHandler
{
    final TrackerApp app;
    // the handler installed before this one; on a device it ends the process
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    CrashHandler(TrackerApp app)
    {
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // Falls back to the short debug log when the stack trace text is null or empty.
        String errMsg = StringUtils.stackTraceToString(e);
        if (errMsg != null && errMsg.length() > 0)
            Logger.logUnconditional("Uncaught", errMsg, e);
        else
            Logger.logDebug("Uncaught", e);

        // Send to Sentry only once it has been initialized
        if (!TrackerApp.sentryStarted)
            Logger.logDebug("Uncaught", "Uncaught exception before Sentry is initialized. Unable to send. D'oh!");
        else
        {
            try
            {
                Sentry.captureException(e);
            } catch (Exception ex2)
            {
                Logger.logDebug("Uncaught", "problem in uncaughtException; unable to send to Sentry", ex2);
            }
        }

        if (previous != null)
            previous.uncaughtException(t, e);
    }
}
