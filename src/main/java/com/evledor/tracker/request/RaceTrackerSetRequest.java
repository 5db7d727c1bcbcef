/*
 * Sends this user's tracking details to the server and applies the tracking settings it returns.
 * buildDataUrl puts the URL-encoded user-info JSON from ClubTracker and the club type Cycle into
 * the query, and gives null when there is no user info. processData stores the returned
 * trackingId, enables tracking, and applies the optional rate, start time and end time, saving
 * preferences before and after. It asks the connected activity to apply a rate change only when a
 * non-zero rate was stored. processResponse turns an empty reply into response code -1 before the
 * base class handles it.
 */
package com.evledor.tracker.request;

import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.results.ServerRequestAsyncTask;
import com.evledor.mobile.android.results.ServerRequestResult;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.ClubTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RaceTrackerSetRequest extends ServerRequestAsyncTask {

    public static final String TAG = RaceTrackerSetRequest.class.getSimpleName();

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

    @Override
    protected String buildDataUrl(final boolean fb_isLiveSite) {
        String url = null;
        try {
            final String CLUB_TYPE = "Cycle";
            final String CLUB_TYPE_ENCODED = URLEncoder.encode(CLUB_TYPE, "UTF-8");

            final AppSettings appSettings = AppSettings.getInstance();

            final String USER_INFO_JSON = ClubTracker.getUserInfoString();
            // Without user info no URL is built, and null is returned.
            if (USER_INFO_JSON != null)
            {
                url = "https://api.skyline.example/tracking/raceTracker?set=" +
                      URLEncoder.encode(USER_INFO_JSON, "UTF-8") + "&clubType=" + CLUB_TYPE_ENCODED;

                Logger.logVerbose(TAG,
                                  "getUrl [" + this.getTaskName() + "] (liveSite=" + fb_isLiveSite + "): " + url);
            }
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
        // Only a 200 code counts as success; a null connected activity shows up as a
        // NullPointerException and is logged at verbose level.
        if (200 != this.responseCode) {
            DataChangeListeningActivity act = getConnectedActivity();
            try {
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
        boolean applyChange = true;
        JSONObject jo_set_data = sr_result.getData();
        try {
            if (jo_set_data != null) {
                final String MTHD = "processData";
                Logger.logInfo(TAG, MTHD + " [" + this.getTaskName() + "] -- tracking info received");

                // getString throws JSONException when trackingId is absent; the outer catch logs
                // it, so nothing is stored in that case.
                final String SEQ_ID = jo_set_data.getString("trackingId");

                final AppSettings appSettings = AppSettings.getInstance();

                // An empty id is rejected and leaves every setting unchanged.
                if ((SEQ_ID != null) && (SEQ_ID.length() > 0)) {
                    appSettings.setTrackingId(SEQ_ID);
                    appSettings.setTrackingEnabled(true);
                    // The id and the enabled flag are saved at once; the optional fields read
                    // below are saved by the second savePrefs call.
                    PWSharedSettings.savePrefs();

                    try {
                        final int RATE_SEC = jo_set_data.getInt("rate"); // optional flag //

                        if (RATE_SEC != 0) {
                            // The rate arrives in seconds and is stored in milliseconds, so 30
                            // becomes 30000.
                            final long RATE = RATE_SEC * 1000;

                            appSettings.setTrackingRate(RATE);
                        }
                        else // "rate" of "0" is treated like a missing rate //
                        {
                            // A zero rate keeps the stored rate and also stops applyRateChange
                            // below.
                            applyChange = false;
                        }
                    } catch (JSONException jsone) {
                        applyChange = false;
                        Logger.logInfo(TAG, MTHD + " -- 'rate' missing, but OPTIONAL");
                    }

                    try {
                        // optLong returns 0 for a missing startTime, and 0 leaves the stored start
                        // time unchanged; endTime is handled the same way.
                        final long START_MILLISEC = jo_set_data.optLong("startTime", 0);
                        if (0 != START_MILLISEC) {
                            appSettings.setRaceStartTime(START_MILLISEC);
                        }
                    } catch (Exception e) {
                        Logger.logInfo(TAG, MTHD + " -- problem with startTime", e);
                    }

                    try {
                        final long END_MILLISEC = jo_set_data.optLong("endTime", 0);
                        if (0 != END_MILLISEC) {
                            appSettings.setRaceEndTime(END_MILLISEC);
                        }
                    } catch (Exception e) {
                        Logger.logInfo(TAG, MTHD + " -- problem with endTime", e);
                    }

                    PWSharedSettings.savePrefs();

                    DataChangeListeningActivity act = getConnectedActivity();
                    // applyChange is false when rate is 0, missing or unreadable, so the timer is
                    // adjusted only after a new rate has been stored.
                    if ((act != null) && (applyChange)) { // don't adjust timer if "rate" is 0 or missing
                        act.applyRateChange();
                    }

                }
                else {
                    Logger.logDebug(TAG, "No valid 'trackingId' Opps!");
                }
            }
        } catch (Exception e) {
            Logger.logDebug(TAG, "problem in processData", e);
        }
    }

    @Override
    protected boolean processResponse(final String serverResponse, final ServerRequestResult sr_result) {
        // an empty response gets an error code before the base-class processing //
        if ((serverResponse == null) || (serverResponse.length() == 0)) {
            // Both this task and the result carry -1, and super.processResponse still runs on the
            // empty reply.
            this.responseCode = -1;
            sr_result.setResponseCode(this.responseCode);
        }

        return super.processResponse(serverResponse, sr_result);
    }
}
