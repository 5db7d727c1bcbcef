/*
 * Exposes one entry point, appCall, to the page's JavaScript: the first array element names an
 * action and the rest are its arguments. Actions either return data (club JSON, club type, a key's
 * value) or forward to the WebActivity for dialogs, requests, tracking, rate and settings. Key
 * values are looked up in the activity's settings first, fall back to its private
 * SharedPreferences, and are echoed through emit. Every exception, including one from a too-short
 * array, is emitted as "jsi: ..." and yields null.
 */
package com.evledor.tracker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.evledor.mobile.android.util.Logger;

/**
 * Bridge between Javascript and Java code. This bridge allows for writing and retrieving
 * of key values. Additionally, other typical usage can include GPS/location status,
 * alert messages, and exiting the application.
 */
final class JsBridge2 {
    /**
     * Provide access back to our owner
     */
    final WebActivity activity;

    /**
     * Construct with owner
     *
     * @param activity the activity
     */
    JsBridge2(WebActivity activity) {
        this.activity = activity;
    }

    /**
     * Perform local task based upon provided parameters
     *
     * @param parms name followed by parameters
     * @return result as a String, sometimes 'null'
     */
    @JavascriptInterface
    public String appCall(String parms[]) {
        // The name checks are separate ifs rather than an else chain, but the names are distinct,
        // so at most one branch acts; branches that do not return end at the shared null return.
        try {
            String name = parms[0];

            Logger.logInfo(WebActivity.TAG, "appCall -- name: " + name);

            if (name.equals("getData")) {
                return ClubTracker.getFilteredClubsJson();
            }

            if (name.equals("clubType")) {
                return ClubTracker.getClubType();
            }

            if (name.equals("exit"))
                activity.finish();

            if (name.equals("request")) {
                String url  = parms[1];
                String succ = parms[2];
                String fail = parms[3];
                Logger.logInfo(WebActivity.TAG, "request: " + url + " ; success: " + succ + " ; failure: " + fail);
                activity.request(url, succ, fail);
            }

            if (name.equals("alert"))
                activity.showMessage(parms[1], parms[2]);

            if (name.equals("confirm"))
                activity.showAlert(parms[1], parms[2], parms[3], parms[4]);

            if (name.equals("promptText"))
                activity.showTextPrompt(parms[1], parms[2], parms[3], parms[4]);

            if (name.equals("promptPassword"))
                activity.showPasswordPrompt(parms[1], parms[2], parms[3], parms[4]);

            if (name.equals("gps")) {
                // Any value other than "on" turns tracking off; parms[2] goes to
                // setTrackingEnabled either way, the same slot ServiceInitTask fills with the
                // stored tracking id.
                if (parms[1].equals("on")) {
                    // tracking may only start if a location provider is available
                    // or a subscription is active
                    boolean serviceStarted = activity.isGpsAvailable()
                                             || activity.isNetworkAvailable()
                                             || activity.isPassiveProvider()
                                             || activity.isSubscriptionActive();
                    if (serviceStarted)
                        activity.setTrackingEnabled(true, parms[2]);
                    else {
                        // The page learns of the failure through the "trackingFailed" callback
                        // with an empty JSON string, and the flag stays set on the activity.
                        activity.trackingFailed = true;
                        activity.callback("trackingFailed", "");
                        return null;
                    }
                }
                else
                    activity.setTrackingEnabled(false, parms[2]);
            }

            if (name.equals("locationSettings"))
                activity.openLocationSettings();

            if (name.equals("setRate"))
                activity.setRate(Integer.parseInt(parms[1]) * 1000);

            if (name.equals("getKeyValue")) {
                String    key = parms[1];
                String    value = null;
                // Activity settings take priority; only keys not found there reach the
                // "subscriptionActive" case and then the preferences store.
                LookupResult result = activity.lookupSetting(key);
                if (result.found)
                    value = result.value.toString();
                else
                {
                    if (key.equals("subscriptionActive")) {
                        // This answer is computed live, never read from preferences, and returned
                        // without the usual "get" emit.
                        if (activity.isSubscriptionActive())
                            return "1";
                        else
                            return "0";
                    }

                    SharedPreferences preferences = activity.getSharedPreferences(activity.prefsName, Activity.MODE_PRIVATE);

                    value = preferences.getString(parms[1], null);
                }
                activity.emit(String.format("get %1$s (= %2$s)", parms[1], value));
                return value;
            }

            if (name.equals("setKeyValue")) {
                String key   = parms[1];
                String value = parms[2];

                LookupResult result = activity.setSetting(key, value);
                if (!result.found) {
                    SharedPreferences settings = activity.getSharedPreferences(activity.prefsName, Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(key, value);
                    // apply() writes asynchronously; keys that the activity's settings accepted
                    // are never copied into preferences.
                    editor.apply();
                }

                activity.emit(String.format("set %1$s = %2$s", key, value));
            }

            if (name.equals("initialiseTrackerComplete"))
                activity.jsInitFinished();
        }
        catch(Exception xpt) {
            activity.emit(String.format("jsi: %1$s", xpt.toString()));
        }
        return null;
    }
}
