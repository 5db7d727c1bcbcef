/*
 * Prepares the activity once the location service is running. It marks the connection, sets a
 * 30000 ms (30 s) update rate, pushes the stored tracking flag and tracking id from AppSettings to
 * the activity, and finally asks for a service summary, which arrives later rather than being
 * returned here.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.setn.AppSettings;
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
        Logger.logInfo(WebActivity.TAG, "Interacting with service...");

        // the service has been started: it may now send its callbacks and alerts to this activity
        activity.setConnectionStatus(true);
        activity.setRate(30000L);

        // synchronize tracking status
        AppSettings e = AppSettings.getInstance();
        boolean trackingEnabled = e.isTrackingEnabled();
        String trackingId = e.getTrackingId();
        activity.setTrackingEnabled(trackingEnabled, trackingId);
        activity.requestServiceSummary();
        Logger.logInfo(WebActivity.TAG, "*** Service Summary should appear soon");
    }
}
