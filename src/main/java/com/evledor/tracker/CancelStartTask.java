/*
 * Undoes a pending start when the user cancels the race dialog. The dialog is dismissed, the busy
 * flag set when it was shown is cleared, and, when the main fragment exists, its tracking switch
 * is turned back off. Exceptions are only logged.
 */
package com.evledor.tracker;

import android.support.v4.app.DialogFragment;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

/**
* Runnable that cleans up after the user has canceled tracking.
*/
class CancelStartTask implements Runnable {

    final MainActivity activity;
    final DialogFragment racer;

    CancelStartTask(MainActivity activity, DialogFragment racer) {
        this.activity = activity;
        this.racer    = racer;
    }

    public void run() {
        try {
            MainThreadCheck.warnMainThreadDisabled();
            Logger.logInfo("R-cancelled-start-race", "Cancelled racing...");
            racer.dismiss();
            activity.setBusy(false);
            if (null != MainActivity.mainFragment)
                MainActivity.mainFragment.setTrackingOff();
        }
        catch(Exception xpt) {
            Logger.logInfo("R-cancelled-start-race", "problem in attemptTracking", xpt);
        }
    }
}
