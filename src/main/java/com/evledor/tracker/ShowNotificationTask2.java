/*
 * Hands a message to the activity's updateTrackingMessage after renaming the running thread to a
 * "#1" name, distinct from the "#2" used by the other notification tasks; exceptions are only
 * logged.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

class ShowNotificationTask2 implements Runnable {
    final MainActivity activity;
    final String message;
    final String threadName;

    ShowNotificationTask2(MainActivity a, String message) {
        this.activity   = a;
        this.message    = message;
        this.threadName = "R-Main-showTrackingNotification#1";
    }

    public void run() {
        Thread.currentThread().setName(threadName);
        MainThreadCheck.warnMainThreadDisabled();
        try {
            activity.updateTrackingMessage(message);
        }
        catch(Exception xpt) {
            Logger.logDebug(threadName, "Problem in showTrackingNotification", xpt);
        }
    }
}
