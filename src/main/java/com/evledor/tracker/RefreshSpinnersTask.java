/*
 * Rebuilds the club data using ClubTracker's own pending flag and current list key, then asks the
 * main fragment, if there is one, to update its spinner adapters, with allSpinners choosing the
 * scope. The running thread is renamed first, and any exception is forwarded to LogHelper rather
 * than thrown.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.LogHelper;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

class RefreshSpinnersTask implements Runnable {
    final MainActivity activity;
    final boolean allSpinners;

    RefreshSpinnersTask(MainActivity activity, boolean allSpinners) {
        this.activity   = activity;
        this.allSpinners= allSpinners;
    }

    public void run() {
        try {
            Thread.currentThread().setName("T-refresh-Spinners");
            MainThreadCheck.warnMainThreadDisabled();

            Logger.logDebug(activity.logTag, "refreshSpinners -- allSpinners? "+allSpinners);
            ClubTracker.rebuildClubs(ClubTracker.isRebuildPending(), ClubTracker.currentClubListKey());
            if(null != MainActivity.mainFragment) MainActivity.mainFragment.postAdapterUpdate(allSpinners, "MainActivity.refreshSpinners");
        }
        catch(Exception xpt) {
            LogHelper.forwardDebug("T-refresh-Spinners", "Problem in T-refresh-Spinners", xpt);
        }
    }
}
