/*
 * Records the given text as the fragment's pending state and shows it in the status view. It then
 * invalidates the status view's parent and requests a new layout, so the change is drawn at once.
 */
package com.evledor.tracker;

import android.view.ViewGroup;
import com.evledor.mobile.android.util.Logger;

/*
 * Updates the text of the MainFragment's status view.
 *
 */
class UpdateStateTextRunnable implements Runnable {

    final MainFragment mainFragment;
    final String text;


    UpdateStateTextRunnable(MainFragment main, String txt) {
        this.mainFragment = main;
        this.text = txt;
    }

    @Override
    public void run() {
        mainFragment.mPendingState = text;
        mainFragment.mStatus.setText(text);
        Logger.logInfo(MainFragment.TAG,"updateState -- updating text to: '" + text + "'");

        // force the parent to redraw
        ViewGroup parent = (ViewGroup) mainFragment.mStatus.getParent();
        parent.invalidate();
        parent.requestLayout();
    }
}
