package com.evledor.tracker;

import android.support.v4.app.z;

/**
 * Listener to respond to events in the back stack.
 */
class BackStackListener implements z {
    final MainActivity activity;
    public void a() {
        synchronized(MainActivity.sharedLock) {
            BackStackChangedTask runnable = new BackStackChangedTask(this);
            activity.runOnUiThread(runnable);
        }
    }

    BackStackListener(MainActivity activity) {
        this.activity = activity;
    }
}
