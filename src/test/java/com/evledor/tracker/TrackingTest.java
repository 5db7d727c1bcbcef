/*
 * Runs the tracking switch through each of its states with GPS on and the service started and
 * connected. With no name the switch is refused and turned back off. Cancel in the enter-race
 * dialog leaves tracking disabled. Enter sends the set-tracker request, stores its answer and
 * starts the GPS requests. A second tap stops tracking and removes the requests. Each step waits
 * on settings, toasts or location requests rather than on a fixed delay.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.CompoundButton;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.cycletracker.R;
import com.evledor.mobile.android.setn.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

/** The tracking switch, the enter-race dialog, the set-tracker request and the service. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void switchTurnsTrackingOnAndOff() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before anything starts, the opposite of what GpsOffTest sets up.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final MainCycleActivity activity = TestSupport.firstRun();
        TestSupport.startedService();
        TestSupport.waitFor("service connected", () -> ((MainActivity) activity).isConnected());
        TestSupport.settle();   // the activity configures the service once it is connected

        // no name yet: refused
        TestSupport.tap(activity.findViewById(R.id.m_tracking_switch));
        // The refusal appears as a toast naming the missing Name. The switch must then be
        // unchecked again.
        TestSupport.waitFor("name refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("Missing required value; please enter a Name."));
        TestSupport.waitFor("switch off", () -> !((CompoundButton) activity.findViewById(R.id.m_tracking_switch)).isChecked());

        // Cancel in the enter-race dialog turns the switch back off
        TestSupport.enterName(activity, "Ann Rider");
        TestSupport.tap(activity.findViewById(R.id.m_tracking_switch));
        TestSupport.waitFor("enter-race dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // er_cancel is the dialog's Cancel button, clicked directly.
        ShadowDialog.getLatestDialog().findViewById(R.id.er_cancel).performClick();
        TestSupport.waitFor("switch off after cancel", () -> !((CompoundButton) activity.findViewById(R.id.m_tracking_switch)).isChecked());
        assertFalse(AppSettings.getInstance().isTrackingEnabled());

        // Enter: the set-tracker request, the answer stored, the service told
        TestSupport.enterRace(activity);
        TestSupport.waitFor("Tracking Started.", () -> "Tracking Started.".equals(AppSettings.getInstance().getTrackingText()));
        TestSupport.waitFor("service tracking", () -> TestSupport.gpsRequested());
        AppSettings settings = AppSettings.getInstance();
        // The server files the tracker under the tracking id the app stored. Its name and club
        // must match the entered name and the current club, 101.
        ServerStandIn.Tracker tracker = TestSupport.server().getTracker(settings.getTrackingId());
        assertEquals("Ann Rider", tracker.name);
        assertEquals(101, tracker.clubId);
        // The rate and race end time must be held in the settings as exactly these values after
        // the answer.
        assertEquals(30000, settings.getTrackingRate());
        assertEquals(4102444800L, settings.getRaceEndTime());
        assertTrue(((CompoundButton) activity.findViewById(R.id.m_tracking_switch)).isChecked());

        // off
        TestSupport.tap(activity.findViewById(R.id.m_tracking_switch));
        // A second tap on the checked switch turns tracking off.
        TestSupport.waitFor("Tracking Stopped.", () -> "Tracking Stopped.".equals(AppSettings.getInstance().getTrackingText()));
        // The service has stopped once no GPS request remains registered.
        TestSupport.waitFor("service stopped", () -> !TestSupport.gpsRequested());
        assertFalse(settings.isTrackingEnabled());
    }
}
