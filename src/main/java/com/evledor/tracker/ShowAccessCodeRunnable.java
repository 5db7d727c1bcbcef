/*
 * Shows the access code dialog on the parent activity's fragment manager. It first looks the
 * dialog up by its tag, so an existing instance is reused rather than a second one created. Any
 * exception in the lookup, cast or show is caught and logged instead of reaching the code that
 * posted this runnable.
 */
package com.evledor.tracker;

import android.app.FragmentManager;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

/**
 * Command to show Access Code dialog.
 */
class ShowAccessCodeRunnable implements Runnable {

    final MainFragment mainFragment;

    ShowAccessCodeRunnable(MainFragment main) {
        this.mainFragment = main;
    }

    @Override
    public void run() {
        // reuse an already existing dialog with the same tag, if any
        final String tag = AccessCodeFragment.TAG;

        MainThreadCheck.warnMainThreadDisabled();

        try {
            FragmentManager fm = mainFragment.mParentActivity.getFragmentManager();
            AccessCodeFragment accessDialog = (AccessCodeFragment) fm.findFragmentByTag(tag);
            if (accessDialog == null) {
                accessDialog = AccessCodeFragment.newInstance(mainFragment);
            }

            accessDialog.show(fm, tag);
        } catch (Exception e) {
            Logger.logInfo("R-show-access-dialog", "problem showing access code dialog", e);
        }
    }
}
