package com.evledor.tracker;

import com.evledor.mobile.android.setn.TrackerSettings;
import com.evledor.mobile.android.util.Logger;

/**
 * Async task to interface with the location service.
 */
class ServiceInitTask implements Runnable {
    final WebActivity activity;

    ServiceInitTask(WebActivity activity) {
        this.activity = activity;
    }

    public void run() {
        Thread.currentThread().setName("R-init-service");
        Logger.info(WebActivity.TAG, "Interacting with service...");

        activity.waitForService(30000L);

        // synchronize tracking status
        TrackerSettings e = TrackerSettings.getInstance();
        boolean trackingEnabled = e.isTrackingEnabled();
        String trackingId = e.getTrackingId();
        activity.setGpsEnabled(trackingEnabled, trackingId);
        activity.finishServiceInit();
        Logger.info(WebActivity.TAG, "*** Service Summary should appear soon");
    }
}
