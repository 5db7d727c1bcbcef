/*
 * Marks a touch on the tracking switch by setting mPendingTrackingUpdate, which the check listener
 * needs before it acts on the next checked change.
 */
package com.evledor.tracker;

import android.view.MotionEvent;
import android.view.View;

import com.evledor.cycletracker.R;
import com.evledor.mobile.android.util.Logger;

/**
 * Handler for touch events.
 *
 */
class TrackingSwitchTouchListener implements View.OnTouchListener {

    final MainFragment mainFragment;

    TrackingSwitchTouchListener(MainFragment main) {
        this.mainFragment = main;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.m_tracking_switch:
                mainFragment.mPendingTrackingUpdate = true;
                break;

            default:
                Logger.logWarning(MainFragment.TAG, "getTrackingSwitchTouchListener - unknown view!");
        }

        // Returning false leaves the touch unconsumed, so the switch still handles it and can fire
        // its check listener.
        return false;   // allow others to process the event
    }
}
