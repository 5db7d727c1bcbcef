/*
 * Follows one GPS fix from the location manager through the service's queue to the server, then
 * checks what the answer changes in the settings and the log. It then shows that destroying the
 * service stops GPS and that a newly created service tracks again.
 */
package com.evledor.cycletracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.tracker.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.ServerStandIn;

/** GPS fixes become samples that the send loop uploads; the answer reaches the activity. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void fixesAreUploaded() throws Exception {
        LocationManager lm = TestSupport.gps(true);
        MainCycleActivity activity = TestSupport.firstRun();
        TestSupport.enterName(activity, "Ann Rider");
        LocationService service = TestSupport.startTracking(activity);
        AppSettings settings = AppSettings.getInstance();
        ServerStandIn.Tracker tracker = TestSupport.server().getTracker(settings.getTrackingId());

        shadowOf(lm).simulateLocation(TestSupport.fix(1500000000000L, 12.5, -45.25));
        TestSupport.settle();
        // The local rate is set to 45000 before sending, so the 30000 awaited below can only come
        // from the server's answer.
        settings.setTrackingRate(45000);
        service.sendQueuedSamples();

        // The fix at 1500000000000 ms, latitude 12.5 and longitude -45.25 becomes 1500000000
        // seconds, then +1250000 and -04525000. Each degree value is multiplied by 100000 and
        // signed, with the latitude padded to seven digits and the longitude to eight.
        assertEquals("[1500000000+1250000-04525000]", tracker.samples.toString());
        TestSupport.waitFor("gpsSuccess", () -> settings.getTrackingText().startsWith("Last position sent at "));
        // the answer's rate is applied
        TestSupport.waitFor("rate from the answer", () -> settings.getTrackingRate() == 30000);
        TestSupport.waitFor("service summary", () -> ShadowLog.getLogsForTag("CycleService").stream()
                .anyMatch(l -> l.msg.contains("serviceSummary -- Status: enabled and active")));
        assertTrue(TestSupport.gpsRequested());

        // destroyed, the service stops the GPS; restarted during the race, it tracks again
        service.onDestroy();
        assertFalse(TestSupport.gpsRequested());
        LocationService restarted = Robolectric.buildService(LocationService.class).create().get();
        assertTrue(restarted.trackingEnabled);
        assertTrue(TestSupport.gpsRequested());
    }
}
