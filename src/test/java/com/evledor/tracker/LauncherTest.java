package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.cycletracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the launcher starts under TrackerApp and shows the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TrackerApp);
        MainCycleActivity activity = Robolectric.buildActivity(MainCycleActivity.class).setup().get();

        TextView version = activity.findViewById(R.id.m_version);
        assertNotNull(version);
        assertEquals(View.VISIBLE, version.getVisibility());
        assertNotNull(activity.findViewById(R.id.m_name));
        assertNotNull(activity.findViewById(R.id.m_club_spinner));
        assertNotNull(activity.findViewById(R.id.m_race_spinner));
        assertNotNull(activity.findViewById(R.id.m_division_spinner));
        assertNotNull(activity.findViewById(R.id.m_tracking_switch));
    }
}
