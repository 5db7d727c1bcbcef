/*
 * Alert callback for the unable-to-start-tracking message. Acknowledging it only writes an info
 * log under the activity's log tag and leaves the activity running.
 */
package com.evledor.tracker;

import com.evledor.helper.AlertCallback;
import com.evledor.mobile.android.util.Logger;

class TrackingFailureListener  implements AlertCallback {

    final MainActivity activity;
    
    TrackingFailureListener(MainActivity activity) {
        
        this.activity = activity;
    }

    @Override
    public void onAction() {
       
        Logger.logInfo(activity.logTag, "unableToStartTracking -- User acknowledging tracking failure message");
        
    }

} // end TrackingFailureListener
