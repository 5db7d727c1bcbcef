/*
 * Renames the running thread, then rebuilds the club spinner through the fragment's
 * updateClubAdapter. Success is logged, and any exception is caught and logged, so a failed
 * refresh does not propagate to the caller.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

/**
 * Runnable to refresh the club spinner.
 */
class UpdateClubSpinnerRunnable implements Runnable {

    final MainFragment mainFragment;

    UpdateClubSpinnerRunnable(MainFragment main) {
        this.mainFragment = main;
    }

    @Override
    public void run() {
        // The new name stays on whichever thread runs this, including a looper thread it is posted
        // to.
        Thread.currentThread().setName("R-MainFrag-updateClubSpinner");

        MainThreadCheck.warnMainThreadDisabled();


        try {
            Logger.logInfo(MainFragment.TAG, "updateClubSpinner -- called by 'updateClubSpinner'");
            mainFragment.updateClubAdapter();
            Logger.logInfo("R-MainFrag-updateClubSpinner", " - update successful");
        } catch(Exception e) {
            Logger.logDebug("R-MainFrag-updateClubSpinner", "Problem updating spinner", e);
        }

    }
}
