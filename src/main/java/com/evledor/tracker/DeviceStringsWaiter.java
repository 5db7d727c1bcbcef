/*
 * Background thread that polls TrackerApp.frontmostActivitySet every 200 ms and then calls
 * TrackerApp.requestDeviceId. An interrupt ends the wait early, but the request is still made.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.Logger;

/**
 * Helper thread to wait until device strings set.
 */
final class DeviceStringsWaiter extends Thread
{
    @Override
    public void run()
    {
        try
        {
            Logger.logInfo("T-waitForDeviceStrings", "Waiting...");
            while (!TrackerApp.frontmostActivitySet)
                sleep(200);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        Logger.logInfo("T-waitForDeviceStrings", "Waiting... complete");
        TrackerApp.requestDeviceId();
    }
}
