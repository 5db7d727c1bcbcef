/*
 * Copies the fragment's mTrackingStateText into the mTrackingStatus view when the two differ. It
 * logs and skips when either is null or when the text already matches. Otherwise it posts a
 * TrackingTextUpdateRunnable to the view, which sets the text and then refreshes and clicks the
 * tracking row. Exceptions are logged rather than thrown.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;

/**
 * Update text in the main view for the racer tracking state.
 *
 */
class TrackingTextRunnable implements Runnable {

    final MainFragment mainFragment;

    TrackingTextRunnable(MainFragment main) {
        this.mainFragment = main;
    }

    @Override
    public void run() {
        MainThreadCheck.warnMainThreadDisabled();

        Thread.currentThread().setName("R-MainFrag-updateTrackingText");


        try {
            if (mainFragment.mTrackingStateText == null) {
                Logger.logWarning("R-MainFrag-updateTrackingText", "text can't be null! Skipping...");
            } else if (mainFragment.mTrackingStatus == null) {
                Logger.logWarning("R-MainFrag-updateTrackingText", "mTrackingStatus is null! Skipping...");
            } else {
                String text = mainFragment.mTrackingStatus.getText().toString();
                String updatedText = mainFragment.mTrackingStateText;
                // The changed flag is true unless the view's current text equals the new text. If
                // the view shows "On" and the state text is "On", changed is false and nothing is
                // posted.
                boolean changed = !(text != null && text.equals(updatedText));

                if (changed) {
                    if (mainFragment.getHandler() != null)
                        mainFragment.mTrackingStatus.post(new TrackingTextUpdateRunnable(this, updatedText));
                    else
                        Logger.logWarning("R-MainFrag-updateTrackingText", "TrackingTextRunnable -- handler was null!");
                } else {
                    Logger.logInfo("R-MainFrag-updateTrackingText", "TrackingTextRunnable -- text already set to: " + updatedText);
                }
            }
        } catch (Exception e) {
            Logger.logDebug("R-MainFrag-updateTrackingText", "Problem in TrackingTextRunnables", e);
        }
    }
}
