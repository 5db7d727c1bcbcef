/*
 * Background thread that calls show() on a toast about once a second until the measured elapsed
 * time exceeds durationMs; an interrupt ends the loop early.
 */
package com.evledor.mobile.android.util;

import android.widget.Toast;

final class ToastTimer extends Thread {
    long elapsedMs = 0;

    final long durationMs;
    final Toast toast;

    ToastTimer(String tag, long durationMs, Toast toast) {
        super(tag);

        this.durationMs = durationMs;
        this.toast = toast;
    }

    @Override
    public void run() {
        try {
            while (elapsedMs <= durationMs) {
                long startTimeMillis = System.currentTimeMillis();
                toast.show();
                sleep(1000);
                // Measured time is added, so a 2500 ms duration shows the toast three times: at
                // about 0, 1000 and 2000 ms.
                elapsedMs += (System.currentTimeMillis() - startTimeMillis);
            }
        }
        catch (InterruptedException ie) {
            Logger.logVerbose("BetterToast", "BetterToast.showFor - threw Interrupted exception");
        }
    }
}
