/*
 * Repeatedly calls the service's send pass on a worker thread, sleeping between passes, until the
 * service's volatile running flag is cleared.
 */
package com.evledor.cycletracker;

import com.evledor.mobile.android.util.Logger;

class SampleSendLoop implements Runnable {

  final LocationService service;

  SampleSendLoop(LocationService service) {
    this.service = service;
  }

  @Override
  public void run() {
    while (service.running) {
      service.sendQueuedSamples();

      try {
        // Waits the retry delay (30000 ms by default) until a send has succeeded, then the update
        // rate instead.
        long delay = service.retryDelayMillis;

        if (service.lastSendSucceeded)
          delay = service.updateRateMillis;

        Thread.sleep(delay);
      } catch (InterruptedException e) {
        // stop
        service.running = false;

        Logger.logWarning("CycleService", "workerThread exiting!");
      }
    }
  }

}
