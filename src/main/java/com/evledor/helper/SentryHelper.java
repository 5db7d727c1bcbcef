/*
 * Starts the Sentry client with the application context at most once per process. The synchronized
 * method and the started flag keep repeated or concurrent calls from starting it twice.
 */
package com.evledor.helper;

import android.content.Context;

import com.evledor.mobile.android.util.Logger;
import com.joshdholtz.sentry.Sentry;

/**
 * Starts the crash-report client once per process.
 */
public class SentryHelper {

    private static boolean started;

    /** Never throws: a failure is only logged, and the next call tries again. */
    public static synchronized void initSentry(Context context) {
        if (started) {
            return;
        }
        try {
            Sentry.init(context.getApplicationContext());
            started = true;
        }
        catch (Exception e) {
            Logger.logDebug("SentryHelper", "problem starting Sentry", e);
        }
    }
}
