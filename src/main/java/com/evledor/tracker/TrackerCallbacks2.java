/*
 * Contract the host activity must meet; the fragment and JsBridge cast getHost() to it, so any
 * other host fails with ClassCastException.
 */
package com.evledor.tracker;

interface TrackerCallbacks2
{
    void onTrackerReady();

    void onHomeClicked();

    void openLocationSettings();

    void setGpsEnabled(boolean doIt, String cb);

    /**
     * fragment may require task to run at some interval;
     * it provides Activity a target interval expressed in msecs
     *
     * @param newDelay the time between successive onTick calls
     */

    void onTick(long newDelay);

    void finish();
}
