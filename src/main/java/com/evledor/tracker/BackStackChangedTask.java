/*
 * Runs on the thread it is posted to and asks the listener's activity to resume its fragment after
 * a back-stack change; runtime and checked exceptions are logged under one tag and go no further.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

class BackStackChangedTask implements Runnable {
    final BackStackListener l;

    BackStackChangedTask(BackStackListener l) {
        this.l = l;
    }

    public void run() {
        try {
            MainThreadCheck.warnMainThreadDisabled();
            l.activity.resumeFragment();
        }
        catch(RuntimeException xpt) {
            Logger.logDebug("MA-resume-frag", "problem in onBackStackChanged", xpt);
        }
        catch(Exception xpt) {
            Logger.logDebug("MA-resume-frag", "problem in onBackStackChanged", xpt);
        }
    }
}
