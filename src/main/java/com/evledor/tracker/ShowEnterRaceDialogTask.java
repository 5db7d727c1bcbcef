/*
 * Shows the enter-race dialog, reusing a fragment already registered under its tag rather than
 * adding a second one, and only logs while there is no main fragment. The activity is marked busy
 * before showing; AttemptStartTask and CancelStartTask clear that flag after dismissing the
 * dialog.
 */
package com.evledor.tracker;

import android.support.v4.app.FragmentManager;

import com.evledor.mobile.android.util.Logger;

/**
 * Task to show the enter race dialog.
 */
class ShowEnterRaceDialogTask implements Runnable {
    final MainActivity activity;

    ShowEnterRaceDialogTask(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        String TAG = EnterRaceDialogFragment.TAG;
        try {
            if(null == MainActivity.mainFragment)
                Logger.logInfo("R-enter-race-dialog", "showEnterRaceDialog -- mMainFragment is null!");
            else {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                EnterRaceDialogFragment dialog =
                    (EnterRaceDialogFragment)fragmentManager.findFragmentByTag(TAG);
                if(null == dialog) dialog = EnterRaceDialogFragment.newInstance();

                Logger.logInfo("R-enter-race-dialog", "about to show dialog...");
                activity.setBusy(null != dialog);
                dialog.show(fragmentManager, TAG);
            }
        }
        catch(Exception xpt) {
            Logger.logInfo("R-enter-race-dialog", "problem in showEnterRaceDialog", xpt);
        }
    }
}
