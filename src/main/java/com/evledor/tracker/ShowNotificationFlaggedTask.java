/*
 * Runnable that renames its thread, calls the MainThreadCheck hook, shows the message through the
 * activity's handler, and then sends a tracking message carrying the given flag. Both calls run in
 * order inside one try block, so if showing the message throws, the tracking message is never sent
 * and only a debug log records it.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

class ShowNotificationFlaggedTask implements Runnable {

    final MainActivity activity;
    final String message;
    final boolean flag;
    final String threadName;
    
    ShowNotificationFlaggedTask(MainActivity activity, String message, boolean flag) {
        
        this.activity = activity;
        this.message = message;
        this.flag = flag;
        this.threadName = "R-Main-showNotification";
    }
    
    @Override
    public void run() {
        
        Thread.currentThread().setName(threadName);

        MainThreadCheck.warnMainThreadDisabled();

        try {
            
            activity.showHandlerMessage(message);
            activity.sendTrackingMessage(flag);
                
        } catch (Exception ex) {
           
            Logger.logDebug(threadName, "Problem in showNotification#2", ex);
            
        }
        
    } // end R-Main-showNotification
    
}
