/*
 * Opens the control page from the main screen and calls JsBridge.appCall directly, as the page's
 * script would, then checks each effect. The effects are settings read and written, broadcasts to
 * the tracking service, server requests, dialogs whose buttons call back into the page, service
 * callbacks forwarded to the page, and error reports. Results reach the page as evaluated
 * JavaScript or loaded javascript: URLs, which the WebView shadow records, and waitFor is used
 * wherever they arrive later.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.cycletracker.R;
import com.evledor.mobile.android.setn.AppSettings;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The control page opened from the main screen, driven through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class ControlPageTest {

    private static String js(WebView web) {
        // String.valueOf turns a null script into the text null, so contains checks on the result
        // never throw.
        return String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
    }

    /**
     * Depth-first search that returns the first EditText under view in child order, or null if
     * there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void controlPageCommands() throws Exception {
        final MainCycleActivity activity = TestSupport.firstRun();
        final List<Intent> toService = new ArrayList<Intent>();
        // Listening on the two service actions here records the page's broadcasts without
        // involving the service itself.
        IntentFilter filter = new IntentFilter("com.evledor.cyclettracker.action.setTrackingEnabled");
        filter.addAction("com.evledor.cyclettracker.action.setRate");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                toService.add(intent);
            }
        }, filter);

        activity.findViewById(R.id.m_nav_right_stack).performClick();
        TestSupport.waitFor("control page", () -> MainActivity.controlFragment != null && MainActivity.controlFragment.isVisible());
        // The page's WebView is the first child of the fragment's web area.
        final WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.wvf_web_area)).getChildAt(0);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        // The bridge is the object registered under the name pwAndroid.
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("pwAndroid");

        // settings keys
        assertEquals(AppSettings.getInstance().getDeviceId(false).length() > 0, true);
        // The page key boatName maps to the name setting.
        bridge.appCall(new String[] {"setKeyValue", "boatName", "Bob"});
        assertEquals("Bob", AppSettings.getInstance().getName());
        // Values come back as strings. 101 is the club firstRun leaves selected, and the read is
        // also echoed to the page through emit.
        assertEquals("101", bridge.appCall(new String[] {"getKeyValue", "clubId"}));
        TestSupport.waitFor("emit", () -> js(web).contains("emit(\"W get clubId (= 101)\")"));
        assertTrue(bridge.appCall(new String[] {"getData"}).contains("Harbour Wheelers"));

        // gps and rate reach the service
        bridge.appCall(new String[] {"gps", "on", "T77"});
        // The rate is given in seconds, so 20 becomes 20000 ms in the broadcast's updateRateMillis
        // extra.
        bridge.appCall(new String[] {"setRate", "20"});
        TestSupport.waitFor("broadcasts", () -> toService.size() >= 2);
        assertTrue(toService.get(0).getBooleanExtra("trackingEnabled", false));
        assertEquals("T77", toService.get(0).getStringExtra("trackingId"));
        assertEquals(20000L, toService.get(1).getLongExtra("updateRateMillis", 0));

        // a request to the server, with its success or failure callback
        String url = "https://api.skyline.example/tracking/raceTracker?get=" + AppSettings.getInstance().getDeviceId(false) + "&clubType=Cycle";
        // The URL is passed encoded, followed by the names of the success and failure functions.
        // On success, requestDone is called with the response body.
        bridge.appCall(new String[] {"request", URLEncoder.encode(url, "UTF-8"), "requestDone", "requestFailed"});
        TestSupport.waitFor("success callback", () -> js(web).contains("requestDone({\"clubs\""));
        // An unknown path fails, and requestFailed is called with no arguments.
        bridge.appCall(new String[] {"request", URLEncoder.encode("https://api.skyline.example/nothing", "UTF-8"), "requestDone", "requestFailed"});
        TestSupport.waitFor("failure callback", () -> js(web).contains("requestFailed()"));

        // dialogs whose OK runs the callback
        bridge.appCall(new String[] {"alert", "Alert", "A message"});
        TestSupport.waitFor("alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each dialog is remembered so that the next wait can tell a new dialog from the old one.
        final Dialog first = ShadowDialog.getLatestDialog();
        bridge.appCall(new String[] {"confirm", "Confirm", "Go on?", "Yes", "confirmed()"});
        TestSupport.waitFor("confirm", () -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm callback runs by being loaded as a javascript:void(...) URL.
        TestSupport.waitFor("confirm callback", () -> "javascript:void(confirmed())".equals(shadowOf(web).getLastLoadedUrl()));
        final Dialog second = ShadowDialog.getLatestDialog();
        bridge.appCall(new String[] {"promptText", "Prompt", "Your text", "OK", "prompted"});
        TestSupport.waitFor("prompt", () -> ShadowDialog.getLatestDialog() != second && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(prompt.getWindow().getDecorView()).setText("it's me");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The typed text is passed in single quotes with its apostrophe escaped, so it's me
        // arrives as 'it\'s me'.
        TestSupport.waitFor("prompt callback", () -> "javascript:void(prompted('it\\'s me'))".equals(shadowOf(web).getLastLoadedUrl()));

        // a service callback reaches the page
        Intent fromService = new Intent("com.evledor.cyclettracker.action.callback");
        fromService.putExtra("name", "trackingDisabled");
        // An empty json extra produces a page call with no arguments.
        fromService.putExtra("json", "");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(fromService);
        TestSupport.waitFor("service callback", () -> js(web).contains("trackingDisabled()"));

        // the bridge's error paths: unknown key, bad number, missing arguments
        assertEquals(null, bridge.appCall(new String[] {"getKeyValue", "colour"}));
        TestSupport.waitFor("unknown key", () -> js(web).contains("unknown key: colour"));
        // A clubId that is not a number is ignored, so the club stays 101.
        bridge.appCall(new String[] {"setKeyValue", "clubId", "abc"});
        assertEquals(101, AppSettings.getInstance().getClubId());
        assertEquals(null, bridge.appCall(new String[] {"request"}));
        // Calling request with no arguments returns null and reports the exception's name to the
        // page.
        TestSupport.waitFor("missing arguments", () -> js(web).contains("ArrayIndexOutOfBoundsException"));

        // Back returns to the main screen
        activity.onBackPressed();
        TestSupport.waitFor("main screen", () -> MainActivity.mainFragment.isVisible() && !MainActivity.controlFragment.isVisible());
        // Back from the control page only switches fragments, and the activity is not finished.
        assertFalse(activity.isFinishing());
    }
}
