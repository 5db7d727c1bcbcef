/*
 * Invalidates the activity's options menu so that it is rebuilt, renaming the running thread first
 * and logging before and after. Any exception is logged and swallowed, so a failed refresh leaves
 * the old menu in place.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;

/**
 * Runnable to invalidate the menu.
 */
class MenuRefreshTask implements Runnable {
    final TrackerFragmentActivityBase activity;
    MenuRefreshTask(TrackerFragmentActivityBase activity) { this.activity = activity; }
    public void run() {
        Thread.currentThread().setName("R-FragActivBase-refreshMenu");
        try {
            Logger.logInfo("R-FragActivBase-refreshMenu",
                activity.getTag() + "Updating menu state -- for refreshMenuForActivity");
            activity.supportInvalidateOptionsMenu();
            Logger.logInfo("R-FragActivBase-refreshMenu", " - refresh successful");
        }
        catch(Exception xpt) { Logger.logDebug("R-FragActivBase-refreshMenu", "Problem refreshing menu", xpt); }
    }
}
