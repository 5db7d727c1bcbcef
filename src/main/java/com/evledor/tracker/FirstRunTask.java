/*
 * Start-up runnable that names its thread, refreshes the activity's UI, and then opens the main
 * screen if the activity reports ready, or runs the activity's reset check if not. Any exception
 * is forwarded to the debug log, including one from refreshUi, which skips the ready branch
 * entirely.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.LogHelper;

class FirstRunTask implements Runnable {

    final MainActivity activity;
    
    FirstRunTask(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        try {                
            Thread.currentThread().setName("T-firstRun");

            activity.refreshUi();

            // configured or not?
            if (activity.isReady()) {
                activity.openMainScreen();
            } else {
                activity.checkReset();
            }
            
        } catch (Exception ex) {
            
            LogHelper.forwardDebug("T-firstRun", "Problem in T-firstRun", ex);                                
            
        }
    }
    
} // end T-firstRun
