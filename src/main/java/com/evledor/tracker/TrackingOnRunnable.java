package com.evledor.tracker;

import android.view.ViewGroup;
import com.evledor.mobile.android.util.Logger;

/*
 * Class used to update UI to On position.
 *
 */
class TrackingOnRunnable implements Runnable {

    final MainFragment mainFragment;

    TrackingOnRunnable(MainFragment main) {
        this.mainFragment = main;
    }

    @Override
    public void run() {
        try {
            // An already checked switch goes through setCheckedAnimated with false, and
            // an unchecked one through plain setChecked(true).
            if (mainFragment.mTrackingSwitch.isChecked()) {
                mainFragment.mTrackingSwitch.setCheckedAnimated(true, false);
            } else {
                mainFragment.mTrackingSwitch.setChecked(true);
            }
            // force the container to redraw
            ViewGroup parent = (ViewGroup) mainFragment.mTrackingSwitch.getParent();
            parent.invalidate();
            parent.requestLayout();
        } catch (Exception e) {
            // Any exception, including a failed ViewGroup cast on the parent, is logged and
            // dropped.
            Logger.logDebug(MainFragment.TAG, "problem in setTrackingOn", e);
        }
    }
}
