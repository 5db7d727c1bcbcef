/*
 * Logs a tracking notification through the activity: with simple set, only the message goes to
 * logMessage; otherwise title and message go to logVerbose. The running thread takes the same name
 * that ShowNotificationFlagTask uses, and failures are only logged under that name.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

class ShowNotificationChoiceTask implements Runnable {
    final MainActivity activity;
    final boolean simple;
    final String message;
    final String title;
    final String threadName;

    ShowNotificationChoiceTask(MainActivity a, boolean simple, String message, String title) {
        this.activity   = a;
        this.simple     = simple;
        this.message    = message;
        this.title      = title;
        this.threadName = "R-Main-showTrackingNotification#2";
    }

    public void run() {
        Thread.currentThread().setName(threadName);
        MainThreadCheck.warnMainThreadDisabled();
        try {
            if(simple) activity.logMessage(message);
            else       activity.logVerbose(title, message);
        }
        catch(Exception xpt) {
            Logger.logDebug(threadName, "Problem in showTrackingNotification", xpt);
        }
    }
}
