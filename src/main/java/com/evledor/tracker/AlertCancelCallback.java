/*
 * Handles Cancel on the location-settings alert that AlertRunnable builds: it logs the choice and
 * calls the activity's callbackTrackingFailed with false.
 */
package com.evledor.tracker;

import com.evledor.helper.AlertCallback;
import com.evledor.mobile.android.util.Logger;

class AlertCancelCallback implements AlertCallback {
    final AlertRunnable alertTask;

    AlertCancelCallback(AlertRunnable alertRunnable) {
        alertTask = alertRunnable;
    }

    @Override
    public void onAction() {
        Logger.logInfo(this.alertTask.activity.logTag, "alert:CALLBACK_LOCN_SETTINGS -- 'Cancel'");
        alertTask.activity.callbackTrackingFailed(false);
    }
}
