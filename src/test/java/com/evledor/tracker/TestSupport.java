package com.evledor.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Spinner;
import android.widget.TextView;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.cycletracker.R;
import com.evledor.mobile.android.datastore.DataManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ServerStandIn;

/** Starts the server stand-in and lets the app's threads and main looper run until a condition holds. */
final class TestSupport {

    static ServerStandIn server() throws Exception {
        return ServerStandIn.start();
    }

    /** Starts the launcher and lets the first run finish: registered, clubs listed, first club refreshed. */
    static MainCycleActivity firstRun() throws Exception {
        server();
        ActivityController<MainCycleActivity> controller = Robolectric.buildActivity(MainCycleActivity.class).create().start();
        final MainCycleActivity activity = controller.get();
        final List<String> shown = new ArrayList<String>();
        ((TextView) activity.findViewById(R.id.m_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                shown.add(s.toString().trim());
            }
        });
        controller.postCreate(null).resume().visible();
        final Spinner clubs = activity.findViewById(R.id.m_club_spinner);
        waitFor("club list", () -> clubs.getAdapter() != null && clubs.getAdapter().getCount() == 3);
        waitFor("status", () -> shown.contains("Events Updated"));
        waitFor("first club refresh", () -> DataManager.getTimestamp("Club-101") > 0 && ((MainActivity) activity).serviceThread == null);
        settle();
        return activity;
    }

    /** Runs the main looper until nothing is due within two seconds. */
    static void settle() throws Exception {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        waitFor("main looper to settle", () -> main.isIdle() && (main.getNextScheduledTaskTime().toMillis() == 0
                || main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis() > 2000));
    }

    /**
     * Runs the main looper one task at a time (so that a state the next task replaces is seen too),
     * lets virtual time move on to tasks due within two seconds, and waits for the app's other threads.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            long next = main.getNextScheduledTaskTime().toMillis();
            if (!main.isIdle()) {
                main.runOneTask();
            } else if (next != 0 && next - SystemClock.uptimeMillis() <= 2000) {
                main.runToNextTask();
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            } else {
                Thread.sleep(20);
            }
        }
    }
}
