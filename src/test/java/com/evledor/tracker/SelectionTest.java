/*
 * Walks the chain of dependent spinners after a first run. Choosing the second club refills the
 * races and refreshes that club from the server. Choosing a race refills the divisions, and
 * choosing a division sets the division id. All three ids end up together in the user info string.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.cycletracker.R;
import com.evledor.mobile.android.datastore.DataManager;
import com.evledor.mobile.android.setn.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choosing a club, race or division sets the current ids and refills the dependent spinners. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {

    @Test
    public void choosingClubRaceAndDivision() throws Exception {
        MainCycleActivity activity = TestSupport.firstRun();
        final Spinner clubs = activity.findViewById(R.id.m_club_spinner);
        final Spinner races = activity.findViewById(R.id.m_race_spinner);
        final Spinner divs = activity.findViewById(R.id.m_division_spinner);

        // False selects without animation. The selection listener still runs on the main looper,
        // which waitFor steps.
        clubs.setSelection(1, false);
        TestSupport.waitFor("Valley races", () -> "Valley Loop".equals(races.getAdapter().getItem(0)));
        assertEquals(102, AppSettings.getInstance().getClubId());
        // the club's own current race is chosen, not its first
        TestSupport.waitFor("the club's current race", () -> AppSettings.getInstance().getRaceId() == 2002);
        // the club change refreshes that club from the server
        TestSupport.waitFor("Club-102 refresh", () -> DataManager.getTimestamp("Club-102") > 0);

        // The club change's remaining queued tasks are run out first, so their effects cannot be
        // mistaken for those of the race choice below.
        TestSupport.settle();
        races.setSelection(0, false);
        // Position 0 of Valley's races is Valley Loop, id 2001, while the club's current race was
        // 2002.
        TestSupport.waitFor("race id", () -> AppSettings.getInstance().getRaceId() == 2001);
        TestSupport.waitFor("Valley Loop divisions", () -> "Elite".equals(divs.getAdapter().getItem(0)));

        TestSupport.settle();
        divs.setSelection(1, false);
        TestSupport.waitFor("division id", () -> AppSettings.getInstance().getDivisionId() == 6);
        // The user info string carries the club, race and division ids joined by commas between
        // colons: here 102, 2001 and 6.
        assertTrue(ClubTracker.getUserInfoString().contains(":102,2001,6:"));
    }
}
