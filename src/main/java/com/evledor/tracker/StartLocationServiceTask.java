/*
 * Waits until MainActivity.resumed is set, sleeping one second between checks and logging each
 * check, then starts the location service with doStartService(false). It blocks whichever thread
 * runs it for the whole wait.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;

class StartLocationServiceTask implements Runnable {
    final MainActivity activity;

    StartLocationServiceTask(MainActivity c) {
        activity = c;
    }

    public void run() {
        Logger.logInfo("R-start-service", "startLocationService -- starting. mGUISetup: "+MainActivity.resumed);

        // wait until the GUI has been set up
        while (!MainActivity.resumed) {
            try {
                Logger.logInfo("R-start-service", "startLocationService -- sleeping for a bit...");
                // An interrupt only cuts this sleep short; the loop keeps waiting for resumed.
                Thread.sleep(1000L);
            }
            catch (InterruptedException xpt) { /* nothing to do */ }
        }
        Logger.logInfo("R-start-service", "startLocationService -- Done sleeping!");
        activity.doStartService(false);
    }
}
