/*
 * Drives a running LocationService through three rules in one sequence. First, a too-short rate is
 * raised to 15 seconds and GPS fixes are requested at that rate. Second, a sample whose upload
 * fails stays queued until a later send succeeds. Third, a fix before the race start is not
 * recorded, and a fix after the race end turns tracking off.
 */
package com.evledor.cycletracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;

import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.tracker.ClubTracker;
import com.evledor.tracker.TestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

/** The service's rules: the rate's lower bound, a failed upload kept queued, the race start and end. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceRulesTest {

    @Test
    public void rateFailedUploadAndRaceEnd() throws Exception {
        LocationManager lm = TestSupport.gps(true);
        MainCycleActivity activity = TestSupport.firstRun();
        TestSupport.enterName(activity, "Ann Rider");
        LocationService service = TestSupport.startTracking(activity);
        ServerStandIn server = TestSupport.server();
        ServerStandIn.Tracker tracker = server.getTracker(AppSettings.getInstance().getTrackingId());

        // setRate clamps to 15 s and re-requests fixes at that rate
        service.setRate(5000);
        assertEquals(15000, service.updateRateMillis);
        assertEquals(15000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // a failed upload keeps the sample for the next pass
        long now = System.currentTimeMillis();
        // Only the /tk/ path answers 500, so the first send fails and the tracker still has zero
        // samples. After clearFailures the same queued sample goes through, giving one.
        server.fail("/tk/", 500);
        shadowOf(lm).simulateLocation(TestSupport.fix(now, 1.0, 2.0));
        TestSupport.settle();
        service.sendQueuedSamples();
        assertEquals(0, tracker.samples.size());
        server.clearFailures();
        service.sendQueuedSamples();
        assertEquals(1, tracker.samples.size());

        // before the race start, a fix is not recorded
        service.setRaceTimes(now / 1000 + 3600, now / 1000 + 7200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));   // the device sends fixes at most at the rate
        shadowOf(lm).simulateLocation(TestSupport.fix(now + 60000, 1.0, 2.0));
        TestSupport.settle();
        service.sendQueuedSamples();
        assertEquals(1, tracker.samples.size());

        // after the race end, a fix disables tracking and the activity shows "... finished."
        service.setRaceTimes(1000, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        shadowOf(lm).simulateLocation(TestSupport.fix(now + 120000, 1.0, 2.0));
        TestSupport.waitFor("race finished", () -> (ClubTracker.getRaceLabel() + " finished.")
                .equals(AppSettings.getInstance().getTrackingText()));
        assertFalse(service.trackingEnabled);
        // Ending the race also withdraws the GPS request, not just the enabled flag.
        assertFalse(TestSupport.gpsRequested());
    }
}
