package com.evledor.tracker;

import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.util.Logger;

/**
 * Test calls to the tracker service.
 *
 */
class ServiceInteractionRunnable implements Runnable {

    final MapActivity activity;

    ServiceInteractionRunnable(MapActivity act) {
        this.activity = act;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("R-test-service");

        Logger.logInfo("R-test-service", "Interacting with service...");

        // The service has been started: it may now send its callbacks and alerts to this activity.
        activity.setConnectionStatus(true);

        // A fixed tick value of 30000 is sent before the settings are read.
        activity.onTick(30000L);

        AppSettings settings = AppSettings.getInstance();
        // Tracking state and id come from the AppSettings singleton, so the service gets whatever
        // is stored at this moment.
        boolean isEnabled = settings.isTrackingEnabled();
        String raceId = settings.getTrackingId();
        activity.setGpsEnabled(isEnabled, raceId);

        // request a summary from the service
        activity.requestServiceSummary();

        Logger.logInfo("R-test-service", "*** Service Summary should appear soon");
    }
}
