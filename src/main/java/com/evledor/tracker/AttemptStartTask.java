/*
 * Closes the race dialog and begins tracking once the user confirms. The dialog is dismissed and
 * the busy flag cleared before startTracking is called, so both happen even if startTracking
 * throws; any exception is only logged at info level.
 */
package com.evledor.tracker;

import android.support.v4.app.DialogFragment;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

/**
* Runnable that starts the racer when called.
*/
class AttemptStartTask implements Runnable {

    final MainActivity activity;
    final DialogFragment racer;

    AttemptStartTask(MainActivity activity, DialogFragment racer) {
        this.activity    = activity;
        this.racer       = racer;
    }

    public void run() {
        try {
            MainThreadCheck.warnMainThreadDisabled();

            Logger.logInfo("R-attempt-start-race", "Going racing...");
            racer.dismiss();
            activity.setBusy(false);
            activity.showStatusText("Tracking Starting...");
            Logger.logInfo("R-attempt-start-race", "Requesting track be started...");
            activity.startTracking();
        }
        catch(Exception xpt) {
            Logger.logInfo("R-attempt-start-race", "problem in attemptTracking", xpt);
        }
    }
}
