package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.mobile.android.setn.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A club download that fails ends in the "Cannot connect" alert. */
@RunWith(RobolectricTestRunner.class)
public class ClubDownloadErrorTest {

    @Test
    public void failedClubDownloadShowsAlert() throws Exception {
        TestSupport.server().fail("/smartPhone/data/", 500);
        Robolectric.buildActivity(MainCycleActivity.class).setup();
        TestSupport.waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot connect to EvleDor.", shadowOf(alert).getTitle().toString());
        assertEquals("There was a problem getting or updating club information.", shadowOf(alert).getMessage().toString());
        // the device did register: only the club download failed
        assertEquals(true, AppSettings.isDeviceIdValid());
    }
}
