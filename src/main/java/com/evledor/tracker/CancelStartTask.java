package com.evledor.tracker;

import android.support.v4.app.q;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.ThreadGuard;

/**
* Runnable that cleans up after the user has canceled tracking.
*/
class CancelStartTask implements Runnable {

    final MainActivity activity;
    final q racer;

    CancelStartTask(MainActivity activity, q racer) {
        this.activity = activity;
        this.racer    = racer;
    }

    public void run() {
        try {
            ThreadGuard.check();
            Logger.info("R-cancelled-start-race", "Cancelled racing...");
            racer.a();
            activity.setBusy(false);
            if (null != MainActivity.mainFragment)
                MainActivity.mainFragment.setTrackingOff();
        }
        catch(Exception xpt) {
            Logger.info("R-cancelled-start-race", "problem in attemptTracking", xpt);
        }
    }
}
