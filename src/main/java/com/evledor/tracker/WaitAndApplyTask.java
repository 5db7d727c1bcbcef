/*
 * Blocks its thread, polling every 200 ms, until the activity reports its clubs loaded, then
 * refreshes the UI, requests data for the club given by value, and finally clears
 * activity.serviceThread. Interrupts do not end the wait.
 */
package com.evledor.tracker;

class WaitAndApplyTask implements Runnable {
    final MainActivity activity;
    final int value;

    WaitAndApplyTask(MainActivity c, int value) {
        activity = c;
        this.value = value;
    }

    public void run() {
        // wait until the clubs have been loaded
        while (!activity.isClubsLoaded()) {
            try {
                Thread.sleep(200L);
            }
            catch(InterruptedException xpt) {
            }
        }
        activity.refreshUi();
        activity.requestSingleClubData(value);
        activity.serviceThread = null;
    }
}
