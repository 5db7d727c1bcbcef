package com.evledor.tracker;

import com.evledor.mobile.android.util.MainThreadCheck;

/**
 * Command to refresh display and click switch.
 *
 */
class RefreshAndClickRunnable implements Runnable {

    final MainFragment mainFragment;

    RefreshAndClickRunnable(MainFragment main) {
        this.mainFragment = main;
    }

    @Override
    public void run() {
        MainThreadCheck.warnMainThreadDisabled();

        // the tracking row may not have been created yet
        if (mainFragment.mTrackingRow != null) {

            // Redraw and layout are requested before the click, and performClick then fires the
            // row's click listener as a tap would.
            mainFragment.mTrackingRow.invalidate();
            mainFragment.mTrackingRow.requestLayout();
            mainFragment.mTrackingRow.performClick();

        }
    }
}
