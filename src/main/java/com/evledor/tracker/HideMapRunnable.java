/*
 * Runs on a thread named R-hide-map and asks MainActivity to show whichever fragment it picks as
 * appropriate.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.MainThreadCheck;

class HideMapRunnable implements Runnable {
    final MainActivity activity;

    HideMapRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("R-hide-map");
        MainThreadCheck.warnMainThreadDisabled();
        this.activity.showAppropriateFragment();
    }
}
