/*
 * Helpers shared by the tests. server() starts the server. firstRun builds the launcher while
 * LocationService is already hosted, and startedService later hands that same service the intent
 * the activity started it with. Almost every helper ends in waitFor, which steps the paused main
 * looper one task at a time, moves virtual time to tasks due soon, and sleeps while background
 * threads work. It fails after 20 s of real time. settle is waitFor with the condition that
 * nothing is due within two seconds.
 */
package com.evledor.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evledor.cycletracker.LocationService;
import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.cycletracker.R;
import com.evledor.mobile.android.datastore.DataManager;
import com.evledor.mobile.android.setn.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ServerStandIn;

/** Starts the server stand-in and lets the app's threads and main looper run until a condition holds. */
public final class TestSupport {

    /**
     * Every test calls this before building an activity, and calls it again to reach the running
     * server for its checks.
     */
    public static ServerStandIn server() throws Exception {
        return ServerStandIn.start();
    }

    /** Starts the launcher and lets the first run finish: registered, clubs listed, first club refreshed. */
    public static MainCycleActivity firstRun() throws Exception {
        server();
        // the service is up before the activity starts it and, 3 s later, connects to it
        hosted = Robolectric.buildService(LocationService.class).create();
        // Stopping after start lets the status watcher attach before postCreate and resume, so the
        // earliest status texts are recorded too.
        ActivityController<MainCycleActivity> controller = Robolectric.buildActivity(MainCycleActivity.class).create().start();
        final MainCycleActivity activity = controller.get();
        final List<String> shown = watch((TextView) activity.findViewById(R.id.m_status));
        controller.postCreate(null).resume().visible();
        final Spinner clubs = activity.findViewById(R.id.m_club_spinner);
        // Three entries: the two listed clubs and the private-club label.
        waitFor("club list", () -> clubs.getAdapter() != null && clubs.getAdapter().getCount() == 3);
        waitFor("status", () -> shown.contains("Events Updated"));
        // A null serviceThread means no request thread is still running, so the refresh of
        // Club-101 has both stored its timestamp and ended.
        waitFor("first club refresh", () -> DataManager.getTimestamp("Club-101") > 0 && ((MainActivity) activity).serviceThread == null);
        settle();
        return activity;
    }

    /** Every text the view shows from now on, in order. */
    public static List<String> watch(TextView view) {
        // Texts are trimmed before they are stored, so a status shown with surrounding spaces
        // still matches an exact string.
        final List<String> shown = new ArrayList<String>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                shown.add(s.toString().trim());
            }
        });
        return shown;
    }

    /** A finger's tap: down and up on the view's centre. */
    public static void tap(View view) {
        // Coordinates are relative to the view, so its centre is half its width and half its
        // height. The up event comes 50 ms after the down, so the pair reads as a short tap.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Types the rider's name and confirms it with Done. */
    public static void enterName(Activity activity, final String name) throws Exception {
        EditText field = activity.findViewById(R.id.m_name);
        field.setText(name);
        // Done runs the field's editor action as the keyboard would. The name then has to reach
        // AppSettings before this returns.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("name", () -> name.equals(AppSettings.getInstance().getName()));
    }

    /**
     * Set only by firstRun, and static, so it can outlive the test that set it. startedService
     * therefore checks its application before reusing it.
     */
    private static ServiceController<LocationService> hosted;

    /** The location service as the host runs it (created if not yet up) with the intent the activity started it with. */
    public static LocationService startedService() throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that was found.
        // getNextStartedService takes that intent off Robolectric's queue.
        waitFor("service start", () -> (started[0] = app.getNextStartedService()) != null);
        // A service left from an earlier test belongs to another application instance and is not
        // reused.
        if (hosted != null && hosted.get().getApplication() == RuntimeEnvironment.getApplication()) {
            // withIntent attaches the activity's intent. startCommand then passes flags 0 and
            // start id 1.
            return hosted.withIntent(started[0]).startCommand(0, 1).get();
        }
        // With no hosted service, one is built from the intent, created and started here.
        return Robolectric.buildService(LocationService.class, started[0]).create().startCommand(0, 1).get();
    }

    /** Taps the tracking switch on and presses Enter in the enter-race dialog. */
    public static void enterRace(Activity activity) throws Exception {
        tap(activity.findViewById(R.id.m_tracking_switch));
        waitFor("enter-race dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The Enter button is clicked directly, because it sits in the dialog's own window rather
        // than the activity's.
        ShadowDialog.getLatestDialog().findViewById(R.id.er_enter_race).performClick();
    }

    /** Turns tracking on through the switch and the enter-race dialog, with the service running. */
    public static LocationService startTracking(final MainCycleActivity activity) throws Exception {
        LocationService service = startedService();
        waitFor("service connected", () -> ((MainActivity) activity).isConnected());
        settle();   // the activity configures the service once it is connected
        enterRace(activity);
        // Tracking counts as on only when the service has asked for GPS fixes and a tracking id is
        // held.
        waitFor("tracking on", () -> gpsRequested() && AppSettings.isTrackingIdValid());
        return service;
    }

    /** The device's GPS provider, switched on or off. */
    public static LocationManager gps(boolean enabled) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's enabled flag changes; other providers are left as they were.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        return lm;
    }

    /** A GPS fix. */
    public static Location fix(long timeMillis, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(timeMillis);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Elapsed realtime is read from the test clock, so the fix carries the current virtual
        // time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Whether the service has asked the device for GPS fixes. */
    public static boolean gpsRequested() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Any GPS request still registered counts. An empty list means none were made or all have
        // been removed.
        return !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
    }

    /** WebActivity's own check, which starts the subscription manager when tracking isn't paid for. */
    public static boolean checkAuthorised(WebActivity web) {
        // Gives tests in this package a way to call WebActivity's own checkAuthorised.
        return web.checkAuthorised();
    }

    /** The activity the caller just started for a result, created as the host would create it. */
    public static Activity startedForResult(Activity caller, int requestCode) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(caller).peekNextStartedActivityForResult();
        // Only the next pending start is looked at, so earlier starts must be consumed before a
        // later one can be found.
        if (started == null || started.requestCode != requestCode) {
            throw new AssertionError("no activity started for result with request code " + requestCode);
        }
        // The class named by the intent's component is built with that same intent, so the extras
        // the caller set reach it.
        Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Lets the callee run until it finishes, then hands its result to the caller's onActivityResult. */
    public static void returnResult(Activity caller, final Activity callee) throws Exception {
        waitFor(callee.getClass().getSimpleName() + " to finish", () -> callee.isFinishing());
        // Removes the pending start that startedForResult only peeked at, and delivers the
        // callee's result code and intent under that start's request.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Both: runs what the caller started for a result, and returns that finished activity. */
    public static Activity runForResult(Activity caller, int requestCode) throws Exception {
        Activity callee = startedForResult(caller, requestCode);
        returnResult(caller, callee);
        return callee;
    }

    /** Runs the main looper until nothing is due within two seconds. */
    public static void settle() throws Exception {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        // A next task time of 0 means nothing is scheduled at all. Otherwise the nearest task must
        // lie more than 2000 ms ahead: a task due in 3 s leaves the looper settled, while one due
        // in 1.5 s is first reached and run.
        waitFor("main looper to settle", () -> main.isIdle() && (main.getNextScheduledTaskTime().toMillis() == 0
                || main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis() > 2000));
    }

    /**
     * Runs the main looper one task at a time (so that a state the next task replaces is seen too),
     * lets virtual time move on to tasks due within two seconds, and waits for the app's other threads.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Measured in real time, since virtual time only moves when this loop advances it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            long next = main.getNextScheduledTaskTime().toMillis();
            if (!main.isIdle()) {
                // One task at a time, so the condition is checked between tasks and catches states
                // that a later task overwrites.
                main.runOneTask();
            } else if (next != 0 && next - SystemClock.uptimeMillis() <= 2000) {
                // only the clock moves: runToNextTask would also run, in the same step, whatever a
                // background thread posts meanwhile
                ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()));
            } else if (System.currentTimeMillis() > end) {
                // The timeout is only reached while the looper is idle and nothing is due within
                // two seconds. A looper that keeps receiving tasks keeps the loop going past 20 s.
                throw new AssertionError("timed out waiting for " + what);
            } else {
                // Gives the app's background threads time to post their results before the
                // condition is checked again.
                Thread.sleep(20);
            }
        }
    }
}
