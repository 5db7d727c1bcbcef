/*
 * Makes the server answer the device registration with status 500, then starts the launcher and
 * waits for the alert that follows. The alert's exact text is checked, and the device id must
 * remain invalid.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.mobile.android.setn.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A registration the server refuses ends in the "problem registering" alert. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationErrorTest {

    @Test
    public void refusedRegistrationShowsAlert() throws Exception {
        // The failure is set before the activity is built, so the very first registration request
        // already gets the 500.
        TestSupport.server().fail("/register/device", 500);
        Robolectric.buildActivity(MainCycleActivity.class).setup();
        TestSupport.waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There was a problem registering with EvleDor. Please try again later.",
                shadowOf(alert).getMessage().toString());
        // A refused registration must not leave a valid device id behind.
        assertFalse(AppSettings.isDeviceIdValid());
    }
}
