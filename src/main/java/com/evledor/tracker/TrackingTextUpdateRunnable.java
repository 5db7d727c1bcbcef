/*
 * Sets the tracking status view to the text captured when TrackingTextRunnable created this
 * runnable. It then posts a RefreshAndClickRunnable on the same view, so the tracking row is
 * redrawn and clicked after the new text is in place.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;

/**
 * Update text runnable -- instance created by TrackingTextRunnable
 *
 */
class TrackingTextUpdateRunnable implements Runnable {

    final TrackingTextRunnable trackingTextRunnable;
    final String text;

    TrackingTextUpdateRunnable(TrackingTextRunnable r, String t) {
        this.trackingTextRunnable = r;
        this.text = t;
    }

    @Override
    public void run() {
        trackingTextRunnable.mainFragment.mTrackingStatus.setText(text);
        Logger.logInfo("R-MainFrag-updateTrackingText", "updated text to: " + text);

        // refresh the tracking row
        trackingTextRunnable.mainFragment.mTrackingStatus.post(new RefreshAndClickRunnable(trackingTextRunnable.mainFragment));
    }
}
