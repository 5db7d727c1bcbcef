/*
 * Reacts to back-stack changes by posting a BackStackChangedTask to the activity's UI thread. The
 * shared lock is held only while posting, not while the task runs.
 */
package com.evledor.tracker;

import android.support.v4.app.FragmentManager;

/**
 * Listener to respond to events in the back stack.
 */
class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    final MainActivity activity;
    public void onBackStackChanged() {
        synchronized(MainActivity.sharedLock) {
            BackStackChangedTask runnable = new BackStackChangedTask(this);
            activity.runOnUiThread(runnable);
        }
    }

    BackStackListener(MainActivity activity) {
        this.activity = activity;
    }
}
