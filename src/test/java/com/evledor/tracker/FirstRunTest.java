package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.cycletracker.R;
import com.evledor.mobile.android.setn.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2 and J3: the first run registers the device and downloads the clubs into the spinners. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstRunRegistersAndFillsSpinners() throws Exception {
        MainCycleActivity activity = TestSupport.firstRun();

        String id = AppSettings.getInstance().getDeviceId(false);
        assertTrue(TestSupport.server().isDevice(id));
        assertTrue(AppSettings.getInstance().getUserAgent().endsWith(" " + id));

        Spinner clubs = activity.findViewById(R.id.m_club_spinner);
        assertEquals("Harbour Wheelers", clubs.getAdapter().getItem(0));
        assertEquals("Valley Riders", clubs.getAdapter().getItem(1));
        assertEquals(ClubTracker.getPrivateClubLabel(), clubs.getAdapter().getItem(2));
        Spinner races = activity.findViewById(R.id.m_race_spinner);
        assertEquals(2, races.getAdapter().getCount());
        assertEquals("Harbour Crit", races.getAdapter().getItem(0));
        Spinner divs = activity.findViewById(R.id.m_division_spinner);
        assertEquals("A Grade", divs.getAdapter().getItem(0));
        assertEquals(101, ClubTracker.getCurrentClubId());
    }
}
