/*
 * Enters a name and confirms it with Done. It then blanks the name in memory and reloads the
 * stored preferences, expecting the name to come back. A new activity must also show the name in
 * its name field.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.cycletracker.R;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.PWSharedSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A name confirmed with Done is saved and is there again after a fresh load. */
@RunWith(RobolectricTestRunner.class)
public class NameTest {

    @Test
    public void confirmedNameIsKept() throws Exception {
        MainCycleActivity activity = TestSupport.firstRun();
        TestSupport.enterName(activity, "Ann Rider");

        // as a fresh start: settings not loaded in memory, read again from the prefs file
        AppSettings.getInstance().setName("");
        AppSettings.getInstance().clearChangedKeys();
        AppSettings.getInstance().resetReady();
        PWSharedSettings.loadPrefs();
        assertEquals("Ann Rider", AppSettings.getInstance().getName());

        // A newly set-up activity must fill its name field from the settings.
        MainCycleActivity again = Robolectric.buildActivity(MainCycleActivity.class).setup().get();
        assertEquals("Ann Rider", ((EditText) again.findViewById(R.id.m_name)).getText().toString());
    }
}
