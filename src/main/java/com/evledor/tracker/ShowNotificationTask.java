/*
 * Runnable that follows the same sequence as the flagged variant but always passes false to
 * sendTrackingMessage: rename the thread, run the MainThreadCheck hook, show the message, then
 * send. A throw from showHandlerMessage skips the send and is only logged at debug level.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

class ShowNotificationTask implements Runnable {

    final MainActivity activity;
    final String message;
    final String threadName;
    
    ShowNotificationTask(MainActivity activity, String message) {
        
        this.activity = activity;
        this.message = message;
        this.threadName = "R-Main-showNotification#1";
    }
    
    @Override
    public void run() {
        
        Thread.currentThread().setName(threadName);

        MainThreadCheck.warnMainThreadDisabled();

        try {
            
            activity.showHandlerMessage(message);
            activity.sendTrackingMessage(false);
                
        } catch (Exception ex) {
           
            Logger.logDebug(threadName, "Problem in showNotification#1", ex);
            
        }
        
    } // end R-Main-showNotification#1
    
}
