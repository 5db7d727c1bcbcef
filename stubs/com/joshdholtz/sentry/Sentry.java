/*
 * STAND-IN for the Sentry crash-report client (not served by Maven Central). Only the members the
 * app calls. It sends nothing: it keeps what it is sent, in memory, for the process's lifetime.
 */
package com.joshdholtz.sentry;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Sentry {

    private static Context context;
    private static final List<Throwable> captured = new ArrayList<Throwable>();

    public static void init(Context ctx) {
        context = ctx;
    }

    public static synchronized void captureException(Throwable t) {
        if (context == null) {
            throw new IllegalStateException("Sentry.init was not called");
        }
        captured.add(t);
    }

    /** What has been sent so far. */
    public static synchronized List<Throwable> getCaptured() {
        return new ArrayList<Throwable>(captured);
    }
}
