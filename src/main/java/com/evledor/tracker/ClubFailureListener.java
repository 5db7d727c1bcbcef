/*
 * Alert callback that runs when the user dismisses the club-failure message. It only writes an
 * info log under the activity's log tag and changes no state.
 */
package com.evledor.tracker;

import com.evledor.helper.AlertCallback;
import com.evledor.mobile.android.util.Logger;

class ClubFailureListener implements AlertCallback {

    final MainActivity activity;
    
    ClubFailureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction() {

        Logger.logInfo(activity.logTag, "notifyUpdatesComplete -- User acknowledging club failure message");        
    }
    
} // end clubFailureListener
