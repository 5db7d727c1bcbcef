/*
 * Drives the path where GPS exists but is switched off. The test names the rider, opens the
 * control page once and goes back, turns GPS off, then starts and connects the service. Entering a
 * race then brings up the service's alert twice: the first time it is answered with Cancel, the
 * second with OK. Each answer needs a fresh alert, so gpsAlert enters the race again every time.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.cycletracker.R;
import com.evledor.mobile.android.setn.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** GPS present but off: the service's alert; Cancel fails tracking, OK opens the location settings. */
@RunWith(RobolectricTestRunner.class)
public class GpsOffTest {

    private static AlertDialog gpsAlert(MainCycleActivity activity) throws Exception {
        TestSupport.enterRace(activity);
        // Matched on the message's opening words, since the enter-race dialog or an earlier alert
        // could otherwise be the latest dialog.
        TestSupport.waitFor("GPS alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("GPS is disabled."));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void gpsOffAlert() throws Exception {
        final MainCycleActivity activity = TestSupport.firstRun();
        TestSupport.enterName(activity, "Ann Rider");
        // the service's alerts are shown once the control page exists
        TestSupport.tap(activity.findViewById(R.id.m_nav_right_stack));
        TestSupport.waitFor("control page", () -> MainActivity.controlFragment != null && MainActivity.controlFragment.isVisible());
        // Back returns to the main screen, whose tracking switch enterRace taps.
        activity.onBackPressed();
        TestSupport.settle();
        // GPS is switched off before the service is started and configured.
        TestSupport.gps(false);
        TestSupport.startedService();
        TestSupport.waitFor("service connected", () -> ((MainActivity) activity).isConnected());
        TestSupport.settle();   // the activity configures the service once it is connected

        // The negative button is Cancel, after which the stored tracking text must read "Tracking
        // Failed.".
        gpsAlert(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor("Tracking Failed.", () -> "Tracking Failed.".equals(AppSettings.getInstance().getTrackingText()));

        gpsAlert(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK must start an activity from this activity, and that activity's action must be the
        // location settings screen.
        TestSupport.waitFor("location settings", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
