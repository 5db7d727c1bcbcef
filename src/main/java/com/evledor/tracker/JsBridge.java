/*
 * Exposed to page JavaScript as pwAndroid by TrackerWebFragment, it routes each appCall by its
 * first element to fragment methods or to the host, which must implement TrackerCallbacks2.
 * WebView runs these calls on its own background thread, so dialogs and events reach the UI
 * through the fragment's runOnUiThread posts. A request call, however, blocks this thread for the
 * whole network fetch. Every failure, whether a short array, a bad number, a wrong host type or an
 * unknown key, is caught, reported to the page as an "appCall: ..." emit event, and yields null.
 */
package com.evledor.tracker;

import android.webkit.JavascriptInterface;

import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.NoMessageException;

/**
 * Web javascript interface -- this is used for JS/Java direct messaging.
 */
final class JsBridge
{
    final TrackerWebFragment fragment;
    JsBridge(TrackerWebFragment fragment)
    {   this.fragment = fragment;
    }
    /**
     * Entry point for calls made from the page's JavaScript.
     *
     * @param items the call name followed by its arguments
     * @return the value for getData, clubType and getKeyValue; null otherwise
     */
    @JavascriptInterface
    public String appCall(String[] items)
    {
        String result = null;
        try
        {
            // A null or empty array throws here and ends in the catch below.
            String name = items[0];
            Logger.logInfo(TrackerWebFragment.logTag, "appCall -- name: " + name);

            if (name.equals("getData"))
                result = ClubTracker.getFilteredClubsJson();

            else if (name.equals("clubType"))
                result = ClubTracker.getClubType();

            else if (name.equals("exit"))
            {
                ((TrackerCallbacks2)(fragment.getHost())).finish();
            }

            else if (name.equals("request"))
            {
                String url, callbackSucc, callbackFail;
                url          = items[1];
                callbackSucc = items[2];
                callbackFail = items[3];

                Logger.logInfo(TrackerWebFragment.logTag, "request: "+ url +" ; success: " + callbackSucc + " ; failure: " + callbackFail);
                // Synchronous: the page hears the outcome only through the success or failure
                // callback, and appCall itself returns null.
                fragment.requestUrl(url, callbackSucc, callbackFail);
            }

            else if (name.equals("alert"))
            {
                String text, title;
                title = items[1];
                text  = items[2];
                fragment.showAlert(title, text);
            }

            else if (name.equals("confirm"))
            {
                String title = items[1];
                String text = items[2];
                String okLabel = items[3];
                String callback = items[4];

                // A confirm has no input field, so its callback later runs without an argument.
                fragment.showConfirm(title, text, okLabel, callback);
            }

            else if (name.equals("promptText"))
            {
                String title = items[1];
                String text = items[2];
                String okLabel = items[3];
                String callback = items[4];

                fragment.showPrompt(title, text, okLabel, callback);
            }

            else if (name.equals("promptPassword"))
            {
                String title = items[1];
                String text = items[2];
                String okLabel = items[3];
                String callback = items[4];

                fragment.showPasswordPrompt(title, text, okLabel, callback);
            }
            else if (name.equals("gps"))
            {
                String state = items[1];
                String callback = items[2];
                // A null state throws and is caught below.
                if (state.equals("on"))
                    ((TrackerCallbacks2)(fragment.getHost())).setGpsEnabled(true, callback);
                else
                    ((TrackerCallbacks2)(fragment.getHost())).setGpsEnabled(false, callback); // anything but "on" turns it off
            }
            else if (name.equals("locationSettings"))
            {
                ((TrackerCallbacks2)(fragment.getHost())).openLocationSettings();
            }
            else if (name.equals("setRate"))
            {
                // rate is given in seconds; pass it on in msecs
                ((TrackerCallbacks2)(fragment.getHost())).onTick(1000*Integer.parseInt(items[1]));
            }
            else if (name.equals("getKeyValue"))
            {
                String key = items[1];
                // Unknown keys come back with valid false rather than throwing, so the check below
                // turns them into a NoMessageException.
                KeyValue properties = fragment.getKeyValue(key);
                if (!properties.valid)
                {
                    String errMsg = "appCall -- getKeyValue; unknown key: " + key;
                    Logger.logWarning(TrackerWebFragment.logTag, errMsg);
                    throw new NoMessageException(errMsg);
                }
                else
                {
                    // A null stored value makes toString throw, which the catch turns into a null
                    // result.
                    result = properties.value.toString();
                    Logger.logInfo(TrackerWebFragment.logTag, "getKeyValue -- req key: " + key + " ; value: " + result);

                    String msg = String.format("get %1$s (= %2$s)", items[1], result);
                    // Besides returning the value, echoes it to the page as an emit event, e.g.
                    // get clubId (= 12).
                    fragment.emitEvent(msg);
                }
            }

            else if (name.equals("setKeyValue"))
            {
                String key = items[1];
                String value = items[2];
                // valid is also false when an integer key gets a non-numeric value, so that case
                // is reported as an unknown setting too; nothing is stored then.
                KeyValue properties = fragment.setKeyValue(key, value);
                if (properties.valid == false)
                {
                    String errMsg = "appCall -- setKeyValue; unknown key: " + key;
                    Logger.logWarning(TrackerWebFragment.logTag, errMsg);
                    throw new NoMessageException("appCall -- attempting to set unknown setting: " + key);
                }
                else
                    fragment.emitEvent(String.format("set %1$s = %2$s", key, value));
            }

            else if (name.equals("initialiseTrackerComplete"))
                ((TrackerCallbacks2)(fragment.getHost())).onTrackerReady();
        } catch (Exception ex)
        {
            // The page learns of the failure only through this event, since the return value is
            // null.
            fragment.emitEvent(String.format("appCall: %1$s", ex.toString()));
            result = null;
        }
        return (result);
    }
}
