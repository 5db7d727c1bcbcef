package com.evledor.tracker;

import android.support.v4.app.q;

/**
 * Listener to attach or detach a racer.
 */
public interface RacerListener
{
    void attachRacer(q racer);
    void detachRacer(q racer);
}
