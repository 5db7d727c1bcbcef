/*
 * Alert callback for the registration-failure message. When the user acknowledges it, an info line
 * is logged and the activity is finished, so dismissing this alert always closes the activity.
 */
package com.evledor.tracker;

import com.evledor.helper.AlertCallback;
import com.evledor.mobile.android.util.Logger;

class RegistrationFailureListener implements AlertCallback {

    final MainActivity activity;
    
    RegistrationFailureListener(MainActivity activity) {
        this.activity = activity;
    }

    
    @Override
    public void onAction() {

        Logger.logInfo(activity.logTag, "notifyUpdatesComplete -- Registration failure; calling finish()");
        activity.finish();       
    }
    
} // end regFailListener
