package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evledor.cycletracker.R;
import com.evledor.mobile.android.setn.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsPromptResult;

/** WebActivity and its bridge JsBridge2, the trial/purchase check and the test-user menu. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static String js(WebView web) {
        return String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
    }

    private static MenuItem menuItem(WebActivity web, String title) {
        RoboMenu menu = new RoboMenu(web);
        web.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void webActivityBridge() throws Exception {
        TestSupport.server();
        LocationManager lm = TestSupport.gps(false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        final WebActivity activity = controller.get();
        final WebView web = activity.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        JsBridge2 bridge = (JsBridge2) shadowOf(web).getJavascriptInterface("pwAndroid");
        final List<String> toService = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.evledor.cyclettracker.action.setTrackingEnabled");
        filter.addAction("com.evledor.cyclettracker.action.setRate");
        filter.addAction("com.evledor.cyclettracker.action.serviceSummary");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                toService.add(intent.getAction().replace("com.evledor.cyclettracker.action.", ""));
            }
        }, filter);

        // initialiseTrackerComplete starts the service and configures it
        bridge.appCall(new String[] {"initialiseTrackerComplete"});
        TestSupport.startedService();
        TestSupport.waitFor("service configured", () -> toService.size() == 3);
        assertEquals("[setRate, setTrackingEnabled, serviceSummary]", toService.toString());

        // no location provider and no subscription: tracking fails, the check stays in force
        assertEquals("0", bridge.appCall(new String[] {"getKeyValue", "subscriptionActive"}));
        bridge.appCall(new String[] {"gps", "on", "T5"});
        assertTrue(activity.trackingFailed);
        TestSupport.waitFor("trackingFailed callback", () -> js(web).contains("trackingFailed()"));
        assertEquals(3, toService.size());
        AppSettings.getInstance().setTrialEndTime2(System.currentTimeMillis() + 60000);
        assertEquals("1", bridge.appCall(new String[] {"getKeyValue", "subscriptionActive"}));

        // known keys are settings; unknown ones go to the activity's own preferences
        bridge.appCall(new String[] {"setKeyValue", "boatName", "Bob"});
        assertEquals("Bob", AppSettings.getInstance().getName());
        bridge.appCall(new String[] {"setKeyValue", "colour", "red"});
        assertEquals("red", activity.getSharedPreferences(activity.prefsName, Activity.MODE_PRIVATE).getString("colour", null));
        assertEquals("red", bridge.appCall(new String[] {"getKeyValue", "colour"}));

        // error paths: unknown key, bad number, missing arguments
        assertEquals(null, bridge.appCall(new String[] {"getKeyValue", "shape"}));
        TestSupport.waitFor("unknown key", () -> js(web).contains("get shape (= null)"));
        assertEquals(null, bridge.appCall(new String[] {"setRate", "fast"}));
        TestSupport.waitFor("bad number", () -> js(web).contains("jsi: java.lang.NumberFormatException"));
        assertEquals(null, bridge.appCall(new String[] {"request"}));
        TestSupport.waitFor("missing arguments", () -> js(web).contains("jsi: java.lang.ArrayIndexOutOfBoundsException"));

        // with the trial active the page's gps on reaches the service, whose callback reaches the page (no race times)
        bridge.appCall(new String[] {"gps", "on", "T5"});
        TestSupport.waitFor("the service's trackingDisabled callback", () -> toService.size() == 4 && js(web).contains("trackingDisabled()"));

        // the test-user menu
        assertTrue(activity.onOptionsItemSelected(menuItem(activity, "Check")));
        TestSupport.runForResult(activity, 3);
        TestSupport.waitFor("check result", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Unable to check purchase.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        long before = System.currentTimeMillis();
        activity.onOptionsItemSelected(menuItem(activity, "Expire Trial"));
        assertTrue(AppSettings.getInstance().getTrialEndTime() >= before);
        assertEquals("0", bridge.appCall(new String[] {"getKeyValue", "subscriptionActive"}));
        activity.onOptionsItemSelected(menuItem(activity, "Expire Purchase"));
        assertTrue(AppSettings.getInstance().getSubscriptionExpiry() >= before);
        assertTrue(activity.onOptionsItemSelected(menuItem(activity, "Dump Settings")));

        // the page's confirm and prompt, dismissed with Back, answer cancelled
        JsPromptResult confirm = ShadowJsPromptResult.newInstance(), prompt = ShadowJsPromptResult.newInstance();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onJsConfirm(web, "file:///android_asset/index.html", "Sure?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        chrome.onJsPrompt(web, "file:///android_asset/index.html", "Name?", "", prompt);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        TestSupport.settle();
        assertTrue(shadowOf(confirm).wasCancelled() && shadowOf(prompt).wasCancelled());

        // destroyed without finish (rotation): the old activity no longer hears the service
        controller.recreate();
        TestSupport.settle();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.evledor.cyclettracker.action.callback")
                .putExtra("name", "gpsSuccess").putExtra("json", "{}"));
        TestSupport.settle();
        assertFalse(js(web).contains("gpsSuccess({})"));
    }
}
