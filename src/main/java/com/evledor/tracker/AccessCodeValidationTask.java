package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.ThreadGuard;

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
            ThreadGuard.check();

            if (code != null && code.length() > 0) {
                if(ClubTracker.isValidAccessCode(code)) {
                    Logger.info(activity.tag2, "validateAccessCode -- code is valid, rebuild club list");
                    activity.rebuildClubList(true);
                }
                else
                    Logger.debug(activity.tag2, "validateAccessCode -- code is invalid. Ignoring...");
            }
            else
                Logger.warn(activity.tag2, "validateAccessCode -- code is null or empty");
        }
        catch(RuntimeException xpt) {
            Logger.error("MA-validate-access-code", "problem in validateAccessCode", xpt);
        }
        catch(Exception xpt) {
            Logger.error("MA-validate-access-code", "problem in validateAccessCode", xpt);
        }
    }
}
