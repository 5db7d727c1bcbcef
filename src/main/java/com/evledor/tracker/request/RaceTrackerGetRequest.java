/*
 * Fetches the race-tracking clubs for this device and stores them. buildDataUrl forms a GET
 * request with the URL-encoded device id and the club type Cycle. processData takes the clubs
 * array from the response, adds it to the DataManager under ClubTracker's clubs key, and saves it
 * as private clubs. reportAnyError passes any non-200 code on to the connected activity.
 */
package com.evledor.tracker.request;

import com.evledor.mobile.android.datastore.DataManager;
import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.results.ServerRequestAsyncTask;
import com.evledor.mobile.android.results.ServerRequestResult;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.ClubTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class RaceTrackerGetRequest extends ServerRequestAsyncTask {

    public static final String TAG = RaceTrackerGetRequest.class.getSimpleName();

    @Override
    protected String buildDataUrl(final boolean fb_isLiveSite) {
        // Stays null if encoding fails, so the caller then receives a null URL.
        String url = null;
        try {
            final String CLUB_TYPE = "Cycle";
            // UTF-8 is a charset that every Java platform must support.
            final String CLUB_TYPE_ENCODED = URLEncoder.encode(CLUB_TYPE, "UTF-8");

            final String DEVICE_ID_ENCODED = URLEncoder.encode(AppSettings.getInstance().getDeviceId(),
                                                               "UTF-8");

            url = "https://api.skyline.example/tracking/raceTracker?get=" +
                  DEVICE_ID_ENCODED + "&clubType=" + CLUB_TYPE_ENCODED; // append clubType

            Logger.logVerbose(TAG,
                              "getUrl [" + this.getTaskName() + "] (liveSite=" + fb_isLiveSite + "): " + url);
        } catch (UnsupportedEncodingException uee) {
            Logger.logDebug(TAG, "Problem encoding url", uee);
        }

        return url;
    }

    @Override
    public String getErrorMessage() {
        return getErrorMessageFromResponseCode(this.responseCode);
    }

    @Override
    protected void reportAnyError() {
        if (200 != this.responseCode) {
            DataChangeListeningActivity act = getConnectedActivity();
            try {
                // A null activity throws NullPointerException here, and the catch below tells that
                // apart from a failure inside notifyError by testing act.
                act.notifyError(this,
                                 getErrorMessage());
            } catch (NullPointerException npe) {
                if (act == null) {
                    Logger.logVerbose(TAG, getTaskName() + " -- no listening activity (null). Can't report error!");
                }
                else {
                    Logger.logDebug(TAG, "problem in reportAnyError", npe);
                }
            } catch (Exception e) {
                Logger.logDebug(TAG, "problem in reportAnyError", e);
            }
        }
    }

    @Override
    protected void processData(final ServerRequestResult sr_result) {
        JSONObject jo_settings_data = sr_result.getData();

        // A response without a data object is ignored, with no log entry.
        if (jo_settings_data != null) {
            try {
                final String MTHD = "processData";
                Logger.logInfo(TAG, MTHD + " [" + this.getTaskName() + "] -- update for DataManager...");

                // getJSONArray throws JSONException when clubs is missing or is not an array, and
                // the catch below logs that exception.
                final JSONArray ja_clubs_data = jo_settings_data.getJSONArray("clubs");
                // The array is wrapped as {clubsKey: [...]} so the DataManager receives it under
                // the key that ClubTracker reports.
                final JSONObject jo_key_for_datamgr = new JSONObject().put(ClubTracker.getClubsKey(), ja_clubs_data);

                if ((ja_clubs_data != null)) {
                    // add to DataManager, AND save the clubs separately //
                    DataManager.addDataFromJSON(jo_key_for_datamgr);

                    ClubTracker.savePrivateClubs(ja_clubs_data);
                }
                else {
                    Logger.logDebug(TAG, "No 'clubs' Data!");
                }
            } catch (Exception e) {
                Logger.logDebug(TAG, "problem in processData", e);
            }
        }
    }

    /**
     * Always returns true and logs that value.
     */
    @Override
    protected boolean isLoginOptional() {
        final String MTHD = "showPostToast()? ";
        boolean showPostToast = true;
        Logger.logInfo(TAG, MTHD + showPostToast);
        return showPostToast;
    }
}
