package com.evledor.tracker;

import android.support.v4.app.q;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.ThreadGuard;

/**
* Runnable that starts the racer when called.
*/
class AttemptStartTask implements Runnable {

    final MainActivity activity;
    final q racer;

    AttemptStartTask(MainActivity activity, q racer) {
        this.activity    = activity;
        this.racer       = racer;
    }

    public void run() {
        try {
            ThreadGuard.check();

            Logger.info("R-attempt-start-race", "Going racing...");
            racer.a();
            activity.setBusy(false);
            activity.showTrackingStatus("Tracking Starting...");
            Logger.info("R-attempt-start-race", "Requesting track be started...");
            activity.requestStart();
        }
        catch(Exception xpt) {
            Logger.info("R-attempt-start-race", "problem in attemptTracking", xpt);
        }
    }
}
