/*
 * Passes a message and a flag to the activity's updateTrackingState on whichever thread runs it,
 * after renaming that thread; exceptions are logged under the thread name and not rethrown.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

class ShowNotificationFlagTask implements Runnable {
    final MainActivity activity;
    final String message;
    final boolean flag;
    final String threadName;

    ShowNotificationFlagTask(MainActivity a, String message, boolean flag) {
        this.activity   = a;
        this.message    = message;
        this.flag       = flag;
        this.threadName = "R-Main-showTrackingNotification#2";
    }

    public void run() {
        Thread.currentThread().setName(threadName);
        MainThreadCheck.warnMainThreadDisabled();
        try {
            activity.updateTrackingState(message, flag);
        }
        catch (Exception xpt){
            Logger.logDebug(threadName, "Problem in showTrackingNotification", xpt);
        }
    }
}
