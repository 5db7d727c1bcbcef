/*
 * Acts on a checked change only when a touch on the tracking switch has set mPendingTrackingUpdate
 * first. Changes made in code, with no touch before them, are ignored.
 */
package com.evledor.tracker;

import android.widget.CompoundButton;

import com.evledor.cycletracker.R;
import com.evledor.mobile.android.util.Logger;

/**
 * Handler for check events.
 *
 */
class TrackingSwitchCheckListener implements CompoundButton.OnCheckedChangeListener {

    final MainFragment mainFragment;

    TrackingSwitchCheckListener(MainFragment main) {
        this.mainFragment = main;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mainFragment.mPendingTrackingUpdate) {
            // The flag is reset before the id is checked, so one touch lets through at most one
            // change, even for an unknown view.
            mainFragment.mPendingTrackingUpdate = false;
            switch (buttonView.getId()) {
                case R.id.m_tracking_switch:
                    mainFragment.handleTrackingSwitchChange(isChecked);
                    break;

                default:
                    Logger.logWarning(MainFragment.TAG, "getTrackingSwitchSwipeListener - unknown view!");
            }
        }
    }
}
