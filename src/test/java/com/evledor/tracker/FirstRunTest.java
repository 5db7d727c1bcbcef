/*
 * Checks a complete first start: registration with the server, the device id in the user agent,
 * the three spinners filled from the club list, and the status text ending on "Events Updated".
 * refreshAnsweredBeforeTextsRun must run before firstRun. It changes how every AsyncTask executes,
 * so each task runs on the thread that starts it and then queues a check on the main looper. The
 * status assertion depends on that order of answers.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.cycletracker.R;
import com.evledor.mobile.android.setn.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The first run registers the device and downloads the clubs into the spinners. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * The app's requests run to their answer on the thread that starts them. Once the club list is
     * loaded, the main looper waits for the club refresh's thread, so that the refresh's answer
     * arrives before the main looper runs the "Updating Events..." text queued before it.
     */
    private static void refreshAnsweredBeforeTextsRun() {
        // Posts go to the paused main looper that TestSupport.waitFor steps one task at a time, so
        // the check runs between the app's own queued tasks.
        final Handler main = new Handler(Looper.getMainLooper());
        final Runnable hold = new Runnable() {
            // Set after the single join, so that the copies of this check queued by later tasks
            // return at once.
            boolean held;
            public void run() {
                // The activity is reached through the static mainFragment. Until that fragment
                // exists and the clubs are loaded, the check does nothing and waits for the next
                // task to post it again.
                MainActivity app = MainActivity.mainFragment == null ? null : (MainActivity) MainActivity.mainFragment.getActivity();
                if (held || app == null || !app.isClubsLoaded()) return;
                Thread refresh = app.serviceThread;
                if (refresh == null) {
                    main.post(this);    // look again once its thread has started
                    return;
                }
                held = true;
                try {
                    // Blocks the main looper for up to 20 s of real time. If the thread is still
                    // running after that, the test carries on from here. An interrupt becomes a
                    // test failure.
                    refresh.join(20000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        // Replaces the executor for every paused AsyncTask. The task's work runs right here rather
        // than on a pool, and the check is then queued behind whatever the task itself posted.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            task.run();
            main.post(hold);
        });
    }

    @Test
    public void firstRunRegistersAndFillsSpinners() throws Exception {
        // The override only affects tasks executed after it, so it has to come before firstRun.
        refreshAnsweredBeforeTextsRun();
        MainCycleActivity activity = TestSupport.firstRun();
        assertEquals("Events Updated", ((TextView) activity.findViewById(R.id.m_status)).getText().toString());

        // The same id must be known to the server and must end the user agent, after a space.
        String id = AppSettings.getInstance().getDeviceId(false);
        assertTrue(TestSupport.server().isDevice(id));
        assertTrue(AppSettings.getInstance().getUserAgent().endsWith(" " + id));

        Spinner clubs = activity.findViewById(R.id.m_club_spinner);
        assertEquals("Harbour Wheelers", clubs.getAdapter().getItem(0));
        assertEquals("Valley Riders", clubs.getAdapter().getItem(1));
        // The third entry is the private-club label, which follows the two clubs the server lists.
        assertEquals(ClubTracker.getPrivateClubLabel(), clubs.getAdapter().getItem(2));
        Spinner races = activity.findViewById(R.id.m_race_spinner);
        assertEquals(2, races.getAdapter().getCount());
        assertEquals("Harbour Crit", races.getAdapter().getItem(0));
        Spinner divs = activity.findViewById(R.id.m_division_spinner);
        assertEquals("A Grade", divs.getAdapter().getItem(0));
        // 101 belongs to Harbour Wheelers, the first listed club, which the first run makes
        // current.
        assertEquals(101, ClubTracker.getCurrentClubId());
    }
}
