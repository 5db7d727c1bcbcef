package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.ThreadGuard;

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
        ThreadGuard.check();
        try {
            if(simple) activity.showSimpleMessage(message);
            else       activity.showTitledMessage(title, message);
        }
        catch(Exception xpt) {
            Logger.error(threadName, "Problem in showTrackingNotification", xpt);
        }
    }
}
