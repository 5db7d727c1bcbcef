/*
 * Checks that settings written by AppSettings and by LocationService share the same preferences
 * and come back on a reload. Also checks AppSettings' static validity rules for device ids,
 * tracking ids and club ids.
 */
package com.evledor.cycletracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.PWSharedSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings saved to TrackerPrefsFile, the service's writes included, come back on a fresh load. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsComeBackAfterRestart() {
        AppSettings s = AppSettings.getInstance();
        s.setName("Ann Rider");
        s.setClubId(102);
        s.setRaceId(2002);
        s.setDivisionId(8);
        s.setTrackingId("T42");
        s.setTrackingRate(45000);
        PWSharedSettings.savePrefs();
        // the service writes the same file
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // The service overwrites the rate 45000 saved above. Reading back 20000 shows that both
        // writers share the file and the later write wins.
        service.setRate(20000);
        service.setRaceTimes(1700000000L, 1800000000L);
        service.saveTrackingEnabled(true);

        // in memory as a fresh start finds it: nothing loaded yet
        s.setName("");
        s.setClubId(-2);
        s.setRaceId(-1);
        s.setDivisionId(-1);
        s.setTrackingId("new");
        s.setTrackingRate(1);
        s.setRaceStartTime(-1);
        s.setRaceEndTime(0);
        s.setTrackingEnabled(false);
        // Clears the dirty and ready flags, so loadPrefs starts from the state a new process would
        // have.
        s.resetDirtyState();
        s.resetReady();
        PWSharedSettings.loadPrefs();

        assertEquals("Ann Rider", s.getName());
        assertEquals(102, s.getClubId());
        assertEquals(2002, s.getRaceId());
        assertEquals(8, s.getDivisionId());
        assertEquals("T42", s.getTrackingId());
        assertEquals(20000, s.getTrackingRate());
        assertEquals(1700000000L, s.getRaceStartTime());
        assertEquals(1800000000L, s.getRaceEndTime());
        assertTrue(s.isTrackingEnabled());
    }

    @Test
    public void validityRules() {
        assertTrue(AppSettings.isValidDeviceId("D1001"));
        assertFalse(AppSettings.isValidDeviceId("new"));
        assertFalse(AppSettings.isValidDeviceId(""));
        assertFalse(AppSettings.isValidDeviceId(null));
        // A device id made of 256 copies of x is rejected for its length.
        assertFalse(AppSettings.isValidDeviceId(new String(new char[256]).replace('\0', 'x')));

        AppSettings s = AppSettings.getInstance();
        String[] valid = {"T42", "A1"};
        // The valid ids are a letter followed by a positive number. T0 is zero, T has no number,
        // T-3 is negative, Tx is not a number, and 9999999999 is beyond the int range.
        String[] invalid = {"new", "T0", "T", "T-3", "Tx", "A9999999999", ""};
        for (String id : valid) {
            s.setTrackingId(id);
            assertTrue(id, AppSettings.isTrackingIdValid());
        }
        for (String id : invalid) {
            s.setTrackingId(id);
            assertFalse(id, AppSettings.isTrackingIdValid());
        }

        assertFalse(AppSettings.isClubIdValid(-2));
        assertTrue(AppSettings.isClubIdValid(101));
    }
}
