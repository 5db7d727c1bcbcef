/*
 * Handler that, on any message, shows the fixed label as the main fragment's tracking state and,
 * when persist is set, also saves it as the tracking text in AppSettings. The save happens even
 * while no main fragment exists.
 */
package com.evledor.tracker;

import android.os.Handler;
import android.os.Message;

import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.util.MainThreadCheck;

/**
* Handler that updates the label, optionally storing it in the settings
*/
class LabelMessageHandler extends Handler {
    final MainActivity activity;
    final String label;
    final boolean persist;

    LabelMessageHandler(MainActivity activity, String label, boolean persist) {
        this.activity = activity;
        this.label = label;
        this.persist = persist;
    }

    @Override public void handleMessage(Message m) {
        MainThreadCheck.warnMainThreadDisabled();
        if(null != MainActivity.mainFragment) MainActivity.mainFragment.updateTrackingState(label);
        if(persist) AppSettings.getInstance().setTrackingText(label);
    }
}
