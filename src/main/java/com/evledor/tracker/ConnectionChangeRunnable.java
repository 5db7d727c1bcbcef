/*
 * Reacts to a change in network connectivity for MainActivity on a named worker thread. It rereads
 * the connection state from the activity and reconfigures the service when connected. Once
 * settings are loaded and the main fragment exists, it enables that fragment's menu items, applies
 * the menu state and refreshes the tracking box.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

class ConnectionChangeRunnable implements Runnable {
    final MainActivity activity;
    final boolean connected;

    ConnectionChangeRunnable(MainActivity mainActivity, boolean connected) {
        this.activity = mainActivity;
        this.connected = connected;
    }

    @Override
    public void run() {
        final String MTHD = "reportConnectionChange";
        Thread.currentThread().setName("R-config-service");
        MainThreadCheck.warnMainThreadDisabled();

        // The live state from the activity decides whether the service is configured, while
        // applyMenuState below uses the value passed to the constructor.
        boolean connected = this.activity.isConnected();
        if (connected) {
            Logger.logVerbose("R-config-service", MTHD + " -- configuring service.");
            this.activity.doConfigureService(); /* configure service */
        }

        Logger.logInfo("R-config-service",
                       MTHD + " -- connected: " + connected + " ; raceInProgress? " + this.activity.isInProgress());

        // connection change //
        boolean isLoaded = this.activity.isSettingsLoaded();
        if (MainActivity.mainFragment != null && isLoaded) {
            // 1. inform main fragment //
            MainActivity.mainFragment.enableMenuItems(isLoaded);

            MainActivity.mainFragment.applyMenuState(this.connected);
            //----------------------------
            // 2. do an update ...
            MainActivity.mainFragment.updateTrackingBox("MainActivity." + MTHD);

        }
    }
}
