/*
 * Contract for confirming or cancelling race tracking, with each call carrying the dialog fragment
 * involved.
 */
package com.evledor.tracker;

import android.support.v4.app.DialogFragment;

/**
 * Told when the user confirms or cancels starting to track a race.
 */
public interface RacerListener
{
    void attemptTracking(DialogFragment racer);
    void cancelTracking(DialogFragment racer);
}
