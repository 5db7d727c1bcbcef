/*
 * Loads the data for a single club as a bulk request, and marks that club as modified when the
 * server answers OK without a data object. The constructor rejects more than one request key and
 * scans the keys from reset() for one starting with Club-, recording it as clubKey. processData
 * either hands the result to the base class once per key present in the returned object, or, for
 * an empty result, updates the DataManager or sets an error code before handing it on.
 * ensureComplete reports whether a club key was found.
 */
package com.evledor.tracker.request;

import com.evledor.mobile.android.datastore.DataManager;
import com.evledor.mobile.android.results.BulkLoadDataAsyncTask;
import com.evledor.mobile.android.results.BulkRequestResult;
import com.evledor.mobile.android.results.ServerRequestResult;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClubRequest extends BulkLoadDataAsyncTask {
    public static final String TAG = ClubRequest.class.getSimpleName();

    /**
     * Set only by the constructor; clubKey holds the first key with the Club- prefix and stays
     * null when none is found.
     */
    private boolean clubKeyFound;
    private String clubKey;

    public boolean ensureComplete() {
        return this.clubKeyFound;
    }

    public ClubRequest(final JSONArray ja_requestKeys, final JSONArray ja_responseKeys) {
        super(ja_requestKeys, ja_responseKeys);

        // A null array, or one with zero or one entry, passes; two or more entries throw a
        // BaseRuntimeException.
        if ((null != ja_requestKeys) && (ja_requestKeys.length() > 1)) {
            // We expect only a single key, since we're fetching one club
            String msg = "More keys than expected";
            Logger.logDebug(TAG, msg);
            throw new BaseRuntimeException("FetchClubDataAsyncTask - Only supports one key per request!");
        }

        final ArrayList<String> keysLoad = this.reset();
        if (keysLoad != null) {
            final int SIZE = keysLoad.size();
            for (int idx = 0; idx < SIZE; idx++) {
                String id = keysLoad.get(idx);
                if (id != null && id.length() > 0) {
                    // The loop stops at the first key that starts with Club-, and null or empty
                    // entries are skipped.
                    if (id.startsWith("Club-")) {
                        this.clubKeyFound = true;
                        this.clubKey = id;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String getErrorMessage() {
        return getErrorMessageFromResponseCode(this.responseCode);
    }

    @Override
    protected void processData(final ServerRequestResult sr_result) {
        try {
            final String MTHD = "processData";
            if (sr_result instanceof BulkRequestResult) {
                BulkRequestResult brr = (BulkRequestResult) sr_result;
                JSONObject time = brr.getDataObj();

                if (time != null) {
                    if (brr.isChunked()) // chunked?
                    {
                        Logger.logWarning(TAG, MTHD + " -- WARNING: result is chunked. It shouldn't be!");
                    }

                    final ArrayList<String> keysLoad = this.reset();
                    if (keysLoad != null) {
                        final int SIZE = keysLoad.size();
                        for (int idx = 0; idx < SIZE; idx++) {
                            // Keys missing from the data object are only logged, and the
                            // base-class processing runs once for each key that is present.
                            final String id = keysLoad.get(idx);
                            // test to make sure the key existed... //
                            if (time.has(id)) {
                                super.processData(brr);
                            }
                            else {
                                Logger.logWarning(TAG, MTHD + " -- expected data missing for: " + id);
                            }
                        }
                    }
                }
                else {
                    if (brr.isOk()) {
                        if (this.clubKeyFound) {
                            DataManager.markModified(this.clubKey);
                            DataManager.notifyModified();
                        }
                    }
                    else {
                        // A non-OK result without data is marked with response code -3 before the
                        // base class sees it.
                        brr.setResponseCode(-3);
                        Logger.logInfo(TAG, "Problem, no data....");
                    }
                    super.processData(brr);
                }
                if (this.clubKeyFound) {
                    Logger.logInfo(TAG, "Yep, got a single club here");
                }
            } else {
                Logger.logDebug(TAG, "serverResult is not of the expected type; Why are we processing this?");
            }
        } catch (Exception e) {
            // Any exception here is logged and swallowed, so the caller sees no failure from
            // processing.
            Logger.logDebug(TAG, "problem in processData", e);
        }
    }
}

// eof //
