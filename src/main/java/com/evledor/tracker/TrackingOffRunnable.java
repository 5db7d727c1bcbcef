package com.evledor.tracker;

import android.view.ViewGroup;
import com.evledor.mobile.android.util.Logger;

/*
 * Class used to update UI to Off position.
 *
 */
class TrackingOffRunnable implements Runnable {

    final MainFragment mainFragment;

    TrackingOffRunnable(MainFragment main) {
        this.mainFragment = main;
    }

    @Override
    public void run() {
        try {
            // Which setter runs depends on the current state: a checked switch takes
            // setCheckedAnimated with false, an unchecked one plain setChecked.
            if (mainFragment.mTrackingSwitch.isChecked()) {
                mainFragment.mTrackingSwitch.setCheckedAnimated(false, false);
            } else {
                mainFragment.mTrackingSwitch.setChecked(false);
            }
            // force the container to redraw
            ViewGroup parent = (ViewGroup) mainFragment.mTrackingSwitch.getParent();
            parent.invalidate();
            parent.requestLayout();
        } catch (Exception e) {
            // Any exception, including a failed ViewGroup cast on the parent, is only logged.
            Logger.logDebug(MainFragment.TAG, "problem in setTrackingOff", e);
        }
    }
}
