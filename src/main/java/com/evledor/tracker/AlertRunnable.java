/*
 * Shows an alert for MainActivity, choosing how from the two static fragments and the callback
 * name given at construction. When both fragments exist and the main fragment is ready, it uses
 * the native Alerter. There, the name showLocationSettingsButton gets OK and Cancel handlers, a
 * null name gets a plain message, and any other name is only logged. When the main fragment is not
 * ready, the control fragment shows the text instead.
 */
package com.evledor.tracker;

import com.evledor.helper.AlertCallback;
import com.evledor.helper.Alerter;
import com.evledor.mobile.android.util.DeviceUtils;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;
import com.evledor.mobile.android.util.NoMessageException;

class AlertRunnable implements Runnable {
    final MainActivity activity;
    final String callbackName;
    final String title;
    final String message;

    /**
     * The url argument is kept as the callback name that run() matches against, and it may be
     * null.
     */
    AlertRunnable(final MainActivity activity, final String url, final String title, final String message) {
        this.activity = activity;
        this.callbackName = url;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        final String MTHD = "alert";
        Thread.currentThread().setName("R-alert");
        MainThreadCheck.warnMainThreadDisabled();

        // Both fragments must be set, because the ready branch uses mainFragment and the not-ready
        // branch uses controlFragment; without them nothing is shown.
        if ((MainActivity.controlFragment != null) && (MainActivity.mainFragment != null)) {
            boolean ready = ((MainActivity.mainFragment != null) ? MainActivity.mainFragment.isReady() : false);

            if (ready) {
                Logger.logInfo(this.activity.logTag, MTHD + " -- using native alert...");

                if (this.callbackName != null) {
                    if ("showLocationSettingsButton".equals(this.callbackName)) {
                        // Each handler holds this runnable so it can reach the activity and its
                        // log tag.
                        AlertCallback okCallback = new AlertOkCallback(this);
                        AlertCallback cancelCallback = new AlertCancelCallback(this);
                        Alerter.show(this.activity,
                                     this.title,
                                     this.message,
                                     okCallback,
                                     cancelCallback);
                    }
                    else {
                        String sMsg = MTHD + " -- unknown callback: '" + this.callbackName + "'";
                        Logger.logWarning(this.activity.logTag, sMsg);
                        // An unknown name is only logged, unless DeviceUtils.isNotSupported() is
                        // true, in which case it is raised as a NoMessageException.
                        if (DeviceUtils.isNotSupported()) {
                            throw new NoMessageException(sMsg);
                        }
                    }
                }
                else {
                    // no callback name: just display the message to the user //
                    boolean reportingError = true;
                    Alerter.show(this.activity, this.title, this.message, reportingError, null /*no callback*/);
                }
            }
            else {
                // native alert not possible, so show the message in the control fragment //
                MainActivity.controlFragment.showAlert(this.title, this.message);
            }
        }
        else {
            Logger.logDebug(this.activity.logTag, MTHD + " -- fragments not initalized. Can't do anything!");
        }
    }

} /* end class */
