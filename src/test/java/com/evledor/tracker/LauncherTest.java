/*
 * Starts MainCycleActivity through its whole setup lifecycle under TrackerApp and checks that the
 * main screen's views are inflated and the version text is visible. It then recreates the
 * activity, as a rotation would, and sends a connection-change broadcast. Only the new instance
 * may record the connection, which shows the destroyed one stopped listening.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.cycletracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher starts under TrackerApp and shows the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TrackerApp);
        // setup() runs create, start, postCreate, resume and visible in one step.
        // TestSupport.firstRun instead pauses between start and postCreate.
        ActivityController<MainCycleActivity> controller = Robolectric.buildActivity(MainCycleActivity.class).setup();
        MainCycleActivity activity = controller.get();

        TextView version = activity.findViewById(R.id.m_version);
        assertNotNull(version);
        assertEquals(View.VISIBLE, version.getVisibility());
        assertNotNull(activity.findViewById(R.id.m_name));
        assertNotNull(activity.findViewById(R.id.m_club_spinner));
        assertNotNull(activity.findViewById(R.id.m_race_spinner));
        assertNotNull(activity.findViewById(R.id.m_division_spinner));
        assertNotNull(activity.findViewById(R.id.m_tracking_switch));

        // destroyed without finish (rotation): the old activity no longer hears the service
        controller.recreate();
        // The action and the extra key are spelled exactly as the app's receiver listens for them.
        // A state of true marks the listener as connected.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.evledor.cyclettracker.action.reportConnectionChange")
                .putExtra("reportConnectionChange.state", true));
        // LocalBroadcastManager delivers on the main looper, so the looper is run to idle before
        // either instance is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((MainActivity) controller.get()).isConnected());
        assertFalse(((MainActivity) activity).isConnected());
    }
}
