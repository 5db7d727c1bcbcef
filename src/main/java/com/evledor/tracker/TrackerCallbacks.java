package com.evledor.tracker;

/**
 * Callbacks for tracking state and UI updates.
 *
 */
interface TrackerCallbacks {

    void onTrackingStarted();

    void onTrackingStopped();

    /**
     * The name says percent, but this interface sets no range.
     */
    void showProgress(int percent);

    void showMessage(String msg);

    void showStatus(String status);

    void onTick(long ticks);

    void setInteractive(boolean enabled);

    void onReset();
}
