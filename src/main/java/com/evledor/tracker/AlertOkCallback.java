/*
 * Handles OK on the location-settings alert that AlertRunnable builds: it logs the choice and asks
 * the activity to show location settings, passing 0.
 */
package com.evledor.tracker;

import com.evledor.helper.AlertCallback;
import com.evledor.mobile.android.util.Logger;

class AlertOkCallback implements AlertCallback {
    final AlertRunnable alertTask;

    AlertOkCallback(AlertRunnable alertRunnable) {
        alertTask = alertRunnable;
    }

    @Override
    public void onAction() {
        Logger.logInfo(this.alertTask.activity.logTag, "alert:CALLBACK_LOCN_SETTINGS -- 'OK'");
        this.alertTask.activity.showLocationSettingsLater(0);
    }
}
