/*
 * Checks MapActivity as the link between LocationService's local broadcasts and the control page's
 * WebView. fromService sends a broadcast as the service would. Each broadcast must reach the page
 * either as a dialog or as evaluated JavaScript. The test then plays the page's side through the
 * JsBridge registered as pwAndroid, starting and configuring the service. Back must both call
 * back() in the page and finish the activity.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evledor.cycletracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** MapActivity shows the control page and relays the service's broadcasts to it. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Builds one broadcast under the app's action prefix from name and value pairs. For example,
     * ("emit", "message", "hello") gives the action ending in emit with the single extra
     * message=hello. An odd number of extras reads past the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void fromService(MapActivity activity, String action, String... extras) {
        Intent intent = new Intent("com.evledor.cyclettracker.action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    @Test
    public void mapActivityRelaysService() throws Exception {
        // Started before the activity is built, so any request the activity makes while starting
        // up gets an answer.
        TestSupport.server();
        final MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        TestSupport.waitFor("control page", () -> activity.findViewById(R.id.wvf_web_area) != null);
        // The WebView is the first child of the web area, which only exists once the control page
        // is attached.
        final WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.wvf_web_area)).getChildAt(0);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());

        fromService(activity, "alert", "title", "Ride Monitor", "message", "GPS is unavailable on this device.");
        TestSupport.waitFor("alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        fromService(activity, "emit", "message", "hello");
        // An emitted message reaches the page as emit() with "W " in front of its text.
        TestSupport.waitFor("emit", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("emit(\"W hello\")"));
        fromService(activity, "callback", "name", "gpsSuccess", "json", "{\"rate\":30}");
        // A callback broadcast becomes a call of the named function with the JSON as its argument,
        // giving gpsSuccess({"rate":30}) here.
        TestSupport.waitFor("callback", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("gpsSuccess({\"rate\":30})"));

        // the page's initialiseTrackerComplete starts the service; its callback reaches the page after gps on (no race times)
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("pwAndroid");
        // appCall takes the call's name first and its arguments after it.
        bridge.appCall(new String[] {"initialiseTrackerComplete"});
        TestSupport.startedService();
        TestSupport.settle();   // the activity configures the service a second after starting it
        // The gps call gets the arguments on and T5. The test then expects the service's
        // trackingDisabled() callback to reach the page.
        bridge.appCall(new String[] {"gps", "on", "T5"});
        TestSupport.waitFor("the service's trackingDisabled", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("trackingDisabled()"));

        activity.onBackPressed();
        // Back is handed to the page as back(), and the activity itself must also be finishing.
        TestSupport.waitFor("back()", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("back()"));
        assertTrue(activity.isFinishing());
    }
}
