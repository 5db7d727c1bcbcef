/*
 * Handles a request to switch tracking on or off, comparing it first with the stored setting so
 * that repeating the current state does nothing. Switching on is gated: a non-empty name, then a
 * current club, race and division must all be set, and the first missing one stops the request and
 * turns the fragment's switch back off. Passing all checks clears the status text and only shows
 * the enter-race dialog rather than starting tracking here. Switching off calls stopTrackingByUser
 * directly.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

/**
 * Task that turns tracking on or off.
 */
class ChangeTrackingTask implements Runnable {
    final MainActivity activity;
    final boolean enabled;

    ChangeTrackingTask(MainActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    public void run() {
        try {
            MainThreadCheck.warnMainThreadDisabled();

            AppSettings e = AppSettings.getInstance();
            if (e.isTrackingEnabled() == enabled) {
                Logger.logInfo(activity.logTag, "changeTrackingEnabled -- state remained the same. Exiting...");
                if (null != MainActivity.mainFragment) {
                }
            } else {
                // make sure the name has been defined before going tracking.
                if (enabled) {
                    String name = e.getName();
                    if (name == null || name.length() == 0) {
                        // The title is the race label followed by " Settings"; for example, a
                        // label of "Race" gives "Race Settings".
                        String title = String.format("%s Settings", ClubTracker.getRaceLabel());
                        activity.showNotification("Missing required value; please enter a Name.", title);
                        if (null != MainActivity.mainFragment) {
                            MainActivity.mainFragment.setTrackingOff();
                            // Besides resetting the switch, focus moves to the name field and the
                            // menu is shown and enabled, so the missing name can be entered at
                            // once.
                            MainActivity.mainFragment.setNameFieldFocus(true);
                            MainActivity.mainFragment.showMenuAndEnable();
                        }
                        return;
                    }
                }

                if (enabled) {
                    // Club, race and division are checked in that order and only the first missing
                    // one is reported; with no race and no division set, the status reads "Race
                    // not set, tracking cancelled.".
                    if (ClubTracker.getCurrentClub() == null) {
                        activity.showStatusText("Club not set, tracking cancelled.");
                        if (null != MainActivity.mainFragment)
                            MainActivity.mainFragment.setTrackingOff();
                        return;
                    }
                    if (ClubTracker.getCurrentRace() == null) {
                        activity.showStatusText("Race not set, tracking cancelled.");
                        if (null != MainActivity.mainFragment)
                            MainActivity.mainFragment.setTrackingOff();
                        return;
                    }
                    if (ClubTracker.getCurrentDiv() == null) {
                        activity.showStatusText("Division not set, tracking cancelled.");
                        if (null != MainActivity.mainFragment)
                            MainActivity.mainFragment.setTrackingOff();
                        return;
                    }
                }

                // This point is reached only when every check passed or tracking is being turned
                // off, so any earlier "not set" status is cleared.
                activity.showStatusText("");

                if (enabled)
                    activity.showEnterRaceDialog();
                else {
                    Logger.logInfo(activity.logTag, "changeTrackingEnabled -- requesting track be stopped...");
                    activity.stopTrackingByUser();
                }
            }
        }
        catch(RuntimeException xpt) {
            Logger.logDebug("MA-tracking-update", "problem updating tracking status", xpt);
        }
        catch(Exception xpt) {
            Logger.logDebug("MA-tracking-update", "problem updating tracking status", xpt);
        }
    }
}
