/*
 * Makes the server's data path answer 500 before the main activity starts, then checks the alert
 * that follows. It also checks that device registration still succeeded and that the control page
 * stays closed while no club or race is chosen.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.cycletracker.R;
import com.evledor.mobile.android.setn.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A club download that fails ends in the "Cannot connect" alert; with no club the control page is refused. */
@RunWith(RobolectricTestRunner.class)
public class ClubDownloadErrorTest {

    @Test
    public void failedClubDownloadShowsAlert() throws Exception {
        // Only /smartPhone/data/ fails, which is why the device id is still valid below.
        TestSupport.server().fail("/smartPhone/data/", 500);
        MainCycleActivity activity = Robolectric.buildActivity(MainCycleActivity.class).setup().get();
        TestSupport.waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot connect to EvleDor.", shadowOf(alert).getTitle().toString());
        assertEquals("There was a problem getting or updating club information.", shadowOf(alert).getMessage().toString());
        // the device did register: only the club download failed
        assertEquals(true, AppSettings.isDeviceIdValid());
        // with no club and race, the control page is refused
        activity.findViewById(R.id.m_nav_right_stack).performClick();
        assertEquals(true, ShadowToast.getTextOfLatestToast().contains("Please select a club and race before viewing."));
        // The control page is refused before its fragment is ever made, so the fragment stays
        // null.
        assertEquals(null, MainActivity.controlFragment);
    }
}
