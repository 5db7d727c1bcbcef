package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.ThreadGuard;

class BackStackChangedTask implements Runnable {
    final BackStackListener l;

    BackStackChangedTask(BackStackListener l) {
        this.l = l;
    }

    public void run() {
        try {
            ThreadGuard.check();
            l.activity.resumeFragment();
        }
        catch(RuntimeException xpt) {
            Logger.error("MA-resume-frag", "problem in onBackStackChanged", xpt);
        }
        catch(Exception xpt) {
            Logger.error("MA-resume-frag", "problem in onBackStackChanged", xpt);
        }
    }
}
