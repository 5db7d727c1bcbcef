package com.evledor.tracker;

import android.support.v4.app.DialogFragment;

/**
 * Listener to attach or detach a racer.
 */
public interface RacerListener
{
    void attachRacer(DialogFragment racer);
    void detachRacer(DialogFragment racer);
}
