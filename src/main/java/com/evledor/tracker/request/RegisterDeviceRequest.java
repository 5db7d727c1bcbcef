/*
 * Registers the device with the server and stores the device id it hands back.
 * notifyRequestInitiated marks the registration REQUESTED, and buildDataUrl sends the source, app
 * name and version, and the device's product, model, OS version, manufacturer and current id, each
 * URL-encoded. The reply is plain text, which processResponse wraps as {"id": reply} so that
 * processData can check the id, store it, rebuild the user agent and mark the state REGISTERED.
 * reportAnyError marks the state ERROR on any non-200 code. afterNotify shows a debug toast if the
 * stored id is still invalid, saves preferences and resets the pending device-id request.
 */
package com.evledor.tracker.request;

import android.content.Context;

import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.results.ServerRequestAsyncTask;
import com.evledor.mobile.android.results.ServerRequestResult;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.setn.RegistrationState;
import com.evledor.mobile.android.util.DeviceUtils;
import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.TrackerApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class RegisterDeviceRequest extends ServerRequestAsyncTask {

    public static final String TAG = RegisterDeviceRequest.class.getSimpleName();

    public RegisterDeviceRequest() {
        Logger.logInfo(TAG, "<ctor> -- starting...");
    }

    @Override
    protected String getUserAgentPrefix() {
        return null;
    }

    @Override
    protected String buildDataUrl(final boolean fb_isLiveSite) {
        final String MTHD = "getUrl";

        // Stays null if encoding fails, and is then returned as the URL.
        String url = null;

        Logger.logInfo(TAG, MTHD + " -- starting...");

        try {
            final String SRC = "ANDR";

            final AppSettings appSettings = AppSettings.getInstance();

            // device id is required for http request! //
            final String deviceId = appSettings.getDeviceId();

            final String sanitizedBuildVer = DeviceUtils.sanitizeVersionName();
            final String APP_VER = sanitizedBuildVer;
            final String APP_NAME = "CycleTracker";

            // encoded strings for http get - don't allow spaces! //
            final String enc_SRC = URLEncoder.encode(SRC, "UTF-8");

            final String enc_APP_NAME = URLEncoder.encode(APP_NAME, "UTF-8");
            final String enc_APP_VER = URLEncoder.encode(APP_VER, "UTF-8");

            String enc_DEV_NAME = URLEncoder.encode(DeviceUtils.getProduct(), "UTF-8");

            // URL encoding turns spaces into + and escapes reserved characters, so a model "AB 12"
            // is sent as AB+12.
            final String enc_DEV_MODEL = URLEncoder.encode(DeviceUtils.getModel(), "UTF-8");
            final String DEV_OS_VER = DeviceUtils.getOsVersion();
            final String enc_DEV_OS_VER = URLEncoder.encode(DEV_OS_VER, "UTF-8");
            final String DEV_MANUFACTURER = DeviceUtils.getManufacturer();
            final String enc_DEV_MANUFACTURER = URLEncoder.encode(DEV_MANUFACTURER, "UTF-8");
            // The stored id is sent as deviceuid; like every value encoded here, it must be
            // non-null for URLEncoder.encode.
            final String enc_DEV_ID = URLEncoder.encode(deviceId, "UTF-8");

            // build the url, with each #value encoded //
            final StringBuilder sb = new StringBuilder(400);
            // The builder starts with room for 400 characters and grows if the query is longer.
            sb.append("https://api.skyline.example");
            sb.append("/register/device");
            sb.append("?src=").append(enc_SRC);
            sb.append("&appname=").append(enc_APP_NAME);
            sb.append("&appversion=").append(enc_APP_VER);
            sb.append("&devicename=").append(enc_DEV_NAME);
            sb.append("&devicemodel=").append(enc_DEV_MODEL);
            sb.append("&deviceversion=").append(enc_DEV_OS_VER);
            sb.append("&devicemanufacturer=").append(enc_DEV_MANUFACTURER);
            sb.append("&deviceuid=").append(enc_DEV_ID);

            url = sb.toString();

            Logger.logVerbose(TAG,
                              MTHD + " [" + this.getTaskName() + "] (liveSite=" + fb_isLiveSite + "): " + url);
        } catch (UnsupportedEncodingException uee) {
            Logger.logDebug(TAG, "Problem encoding url", uee);
        }

        return url;
    }

    @Override
    protected void notifyRequestInitiated() {
        // The REQUESTED state is saved straight away, before any reply arrives.
        final AppSettings appSettings = AppSettings.getInstance();
        appSettings.setDeviceState(RegistrationState.REQUESTED);
        PWSharedSettings.savePrefs();
    }

    @Override
    public String getErrorMessage() {
        final String MTHD = "getError";

        final String message = getErrorMessageFromResponseCode(this.responseCode);

        Logger.logInfo(TAG, MTHD + " -- returning: " + message);

        return message;
    }

    @Override
    protected void reportAnyError() {
        final String MTHD = "reportAnyError";
        Logger.logInfo(TAG, MTHD + " -- starting...");

        // if no error, avoid further processing //
        if (200 == this.responseCode) {
            return;
        }

        // Reached only for non-200 codes: the error goes to the activity, and the state becomes
        // ERROR even when that report fails.
        DataChangeListeningActivity act = getConnectedActivity();
        try {
            // A null activity throws NullPointerException here, and the catch tells it apart from
            // other failures by testing act.
            act.notifyError(this,
                     getErrorMessage());
        } catch (NullPointerException npe) {
            if (act == null) {
                Logger.logVerbose(TAG, getTaskName() + " -- no listening activity (null)");
            }
            else {
                Logger.logDebug(TAG, "problem in reportAnyError", npe);
            }
        } catch (Exception e) {
            Logger.logDebug(TAG, "problem in reportAnyError", e);
        }

        AppSettings appSettings = AppSettings.getInstance();
        appSettings.setDeviceState(RegistrationState.ERROR);
        PWSharedSettings.savePrefs();
    }

    @Override
    protected void processData(final ServerRequestResult sr_result) {
        final String MTHD = "processData";
        Logger.logInfo(TAG, MTHD + " -- starting...");

        try {
            JSONObject jo_device = sr_result.getData();
            // getString throws when id is missing, and the outer catch logs that without changing
            // any state.
            String deviceId = jo_device.getString("id");

            // Ids outside 1 to 255 characters are dropped without a log entry.
            if ((deviceId != null) && (deviceId.length() > 0) && (deviceId.length() < 256)) {

                Logger.logInfo(TAG,
                               MTHD + " [" + getTaskName() + "] -- validating device id - " + deviceId);

                final AppSettings appSettings = AppSettings.getInstance();

                // cache the current value in case it turns out the new one is not valid! //
                final String DEVICE_ID_OLD = appSettings.getDeviceId();

                // Only an id that passes isValidDeviceId is stored; a rejected id equal to the
                // stored one, and any other rejected id, are only logged, each with its own
                // message.
                if (AppSettings.isValidDeviceId(deviceId)) {
                    // use the deviceId! //
                    appSettings.setDeviceId(deviceId);
                    // the USER_AGENT changes once a new value is available for device id //
                    appSettings.setUserAgent("ANDR_TRK",
                                              TrackerApp.getAppContext());

                    // Read only after setDeviceId and setUserAgent, so the logged value is the
                    // rebuilt one.
                    final String USER_AGENT = appSettings.getUserAgent();

                    // set REGISTERED state //
                    appSettings.setDeviceState(RegistrationState.REGISTERED);

                    // The new id, the user agent and the REGISTERED state are written together in
                    // one save.
                    PWSharedSettings.savePrefs();

                    Logger.logUnconditional(TAG, MTHD + " -- device-id now: " + deviceId);

                    Logger.logUnconditional(TAG, MTHD + " -- user-agent now: " + USER_AGENT);

                }
                else if ((DEVICE_ID_OLD != null) && (DEVICE_ID_OLD.equals(deviceId))) {
                    String errMsg = "Yikes. Skyline server did NOT give us a new value!";
                    Logger.logDebug(TAG, errMsg);
                }
                else {
                    // else ... didn't set anything! //
                    String errMsg = "Newly returned id is NOT valid! -- " + deviceId;
                    Logger.logDebug(TAG, errMsg);
                }
            }
        } catch (Exception e) {
            Logger.logDebug(TAG, "problem in processData", e);
        }
    }

    @Override
    protected boolean processResponse(final String serverResponse, final ServerRequestResult sr_result) {
        final String MTHD = "processResponse";
        // Starts as true, so any exception while building the JSON makes the method return false.
        boolean withErr = true;
        Logger.logInfo(TAG, MTHD + " -- starting...");

        if ((serverResponse != null) && (serverResponse.length() != 0)) {
            Logger.logInfo(TAG, MTHD + " -- response:\n" + serverResponse);

            try {
                // server returns plain text (just the id string)  //
                JSONObject jo_devId = new JSONObject();
                // The whole body becomes the id with no trimming, so a reply abc123 gives
                // {"id":"abc123"}.
                jo_devId.put("id", serverResponse);

                sr_result.setData(jo_devId);
                withErr = false;
            } catch (Exception e) {
                String sErr = MTHD + " - problem parsing JSON";
                Logger.logDebug(TAG, sErr, e);
            } finally {
                // Runs on both success and failure, so every non-empty reply clears the
                // login-needed flag.
                sr_result.setLoginNeeded(false);
            }
            return !withErr;
        }
        else {
            Logger.logWarning(TAG, getTaskName() + "." + MTHD + "() -- empty or null response! Hope that is what you were expecting!");

            // An empty or null reply returns false without setting data or the login flag.
            return false;
        }
    }

    @Override
    protected void afterNotify() {
        String MTHD = "completeForSubclass";


        final AppSettings appSettings = AppSettings.getInstance();
        boolean valid = AppSettings.isDeviceIdValid();

        if (valid == false) {
            Context context = TrackerApp.getActivityContext();
            // With no activity context the toast is skipped, and only a warning is logged.
            if (context == null) {
                Logger.logWarning(TAG,
                                  MTHD + " - unable to send toast, context null!");
            }
            else {
                DeviceUtils.showDebugToast(context, "Failed to get device id from Skyline.");
            }
        }

        // Saved whether or not the id was valid; resetting the pending device-id request follows
        // as the last step.
        PWSharedSettings.savePrefs(); // save whatever was set! //

        // device-id request processing is complete //
        TrackerApp.resetDeviceIdRequest();
    }
}
