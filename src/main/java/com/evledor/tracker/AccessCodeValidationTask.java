/*
 * Checks an access code on whichever thread runs it and, when ClubTracker accepts it, asks the
 * activity to refresh its spinners with true so the club list is rebuilt. A null or empty code is
 * never passed to ClubTracker and only logs a warning. Any exception is caught and logged, so a
 * failed check leaves the club list as it was.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

/**
 * Task to validate an access code; a valid code causes the club list to be rebuilt.
 */
class AccessCodeValidationTask implements Runnable {
    final MainActivity activity;
    final String code;

    AccessCodeValidationTask(MainActivity a, String code) {
        this.activity = a;
        this.code = code;
    }

    public void run() {
        try {
            MainThreadCheck.warnMainThreadDisabled();

            if (code != null && code.length() > 0) {
                if(ClubTracker.validateAccessCode(code)) {
                    Logger.logInfo(activity.logTag, "validateAccessCode -- code is valid, rebuild club list");
                    activity.refreshSpinners(true);
                }
                else
                    Logger.logDebug(activity.logTag, "validateAccessCode -- code is invalid. Ignoring...");
            }
            else
                Logger.logWarning(activity.logTag, "validateAccessCode -- code is null or empty");
        }
        catch(RuntimeException xpt) {
            // Runtime and checked exceptions are logged identically under the same tag, and
            // neither reaches the caller.
            Logger.logDebug("MA-validate-access-code", "problem in validateAccessCode", xpt);
        }
        catch(Exception xpt) {
            Logger.logDebug("MA-validate-access-code", "problem in validateAccessCode", xpt);
        }
    }
}
