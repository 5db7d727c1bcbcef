/*
 * Runnable that configures the fragment's menu bar only when the club spinner exists and has no
 * entries yet. A spinner holding at least one item is left untouched, and any failure is logged
 * under the fragment's tag.
 */
package com.evledor.tracker;

import android.widget.SpinnerAdapter;

import com.evledor.mobile.android.util.Logger;

class RunOnShowTask implements Runnable {
    
    final MainFragment fragment;
    final String threadName;
    
    RunOnShowTask(MainFragment fragment) {
        this.fragment = fragment;
        this.threadName = "R-MainFrag-runOnShowAfterOnResume";
    }

    @Override
    public void run() {

        try {

            if (fragment.mClubSpinner != null) {
                SpinnerAdapter adapter = fragment.mClubSpinner.getAdapter();
                // A null adapter counts as zero items, so it also leads to configureMenuBar.
                int count = (adapter==null)?0:adapter.getCount();
                if (count == 0) {
                    Logger.logInfo(threadName, "runOnShowAfterOnResume -- calling onShow");
                    fragment.configureMenuBar();
                } 
            }

        } catch (Exception ex) { 
            Logger.logInfo(MainFragment.TAG, "problem in runOnShowAfterOnResume", ex);
        }

    } // end runOnShowAfterOnResume

} // end RunOnShowTask
