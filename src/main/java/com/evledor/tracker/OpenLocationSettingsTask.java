/*
 * Runnable that renames its thread, calls the MainThreadCheck warning hook, and then asks the
 * activity to open the location settings immediately.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.MainThreadCheck;

class OpenLocationSettingsTask implements Runnable {

    final MainActivity activity;
    
    OpenLocationSettingsTask(MainActivity theActivity) {
        
        activity = theActivity;
    }
    
    @Override
    public void run() {

        Thread.currentThread().setName("R-open-locn-settings");

        MainThreadCheck.warnMainThreadDisabled();

        activity.openLocationSettingsNow();
                    
    }

} // end R-open-locn-settings
