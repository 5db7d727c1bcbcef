package com.evledor.mobile.android.results;

import org.json.JSONObject;

import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.Logger;

/**
 * Result of a server request. The received JSON is parsed lazily into its
 * "status", "error", "data" and "settings" parts.
 */
public class ServerRequestResult extends LoadDataResult {

    /** Whether or not the received JSON data was successfully parsed. */
    protected boolean parsed;

    /** Status ('OK' on success). */
    private String status;

    /** Error message retrieved. */
    private String error;

    /** Data from server. */
    private JSONObject dataObj;

    /** Settings from server (may be null). */
    private JSONObject settings;


    /**
     * Clearing the parsed flag makes the next getter parse the raw data again.
     */
    @Override
    protected void reset() {
        parsed = false;
        error = null;
        status = null;

        JSONUtils.cleanupJSONObject(dataObj);
        dataObj = null;
        JSONUtils.cleanupJSONObject(settings);
        settings = null;

        super.reset();
    }

    /**
     * Private; builds a result with status true and no raw data.
     */
    private ServerRequestResult() {
        super(true, null);
    }

    public ServerRequestResult(boolean status, JSONObject data) {
        super(status, data);

        parsed = false;
    }

    /**
     * Parse the data (if necessary).
     */
    protected void parseReceivedData() {
        // Parsing runs at most once per reset, and parsed is set even if it threw, so a failure is
        // not retried.
        if (!parsed) try {
            JSONObject obj = getData(); // raw data

            // Null raw data leaves all four parts null; a missing key also yields null.
            if (obj != null) {
                // "status" -- 'OK' on success
                status = obj.optString("status", null);

                // "error" -- message text (string)
                error = obj.optString("error", null);

                // "data" -- details/content data
                dataObj = obj.optJSONObject("data");

                // "settings" -- updated settings from server
                settings = obj.optJSONObject("settings");

            } // end of data

        } catch (final Exception e) {
            Logger.logDebug("ServerRequestResult", "problem in parseReceivedData", e);
        } // end of if

        // Set outside the try, so a failed parse still counts as done.
        parsed = true;
    }

    public String getStatus() {
        parseReceivedData();
        return status;
    }

    public boolean isOk() {
        String ss = getStatus();
        // The match ignores case, so "ok" and "Ok" pass; a missing status is never OK.
        return ss != null && ss.compareToIgnoreCase("OK") == 0;
    }

    public JSONObject getDataObj() {
        parseReceivedData();
        return dataObj;
    }

    /**
     * Describe parsed state w.r.t. toString functionality.
     *
     * @return a description of parsed state
     */
    protected String describeParsedState() {
        String s = (parsed) ? "true" : "false";
        // The flag is read before parsing so a parse caused by display can be marked.
        boolean wasParsed = parsed;
        parseReceivedData();
        if (!wasParsed) s += " -for display- ";

        return s;
    }

    /**
     * toString - shows the parsed parts of the result followed by the base description.
     *
     * @return String form of the result
     */
    @Override
    public String toString() {

        StringBuilder s = new StringBuilder();
        // This must run before the field checks, because it forces the parse that fills them.
        s.append(" (parsed? ").append(describeParsedState()).append(") ; ");
        if (status != null)
            s.append("status: '").append(status).append("' ; ");
        if (error != null)
            s.append("error: '").append(error).append("' ; ");
        if (dataObj != null)
            s.append("dataObj: '").append(dataObj.toString()).append("' ; ");
        if (settings != null)
            s.append("settingsObj: '").append(settings.toString()).append("' ; ");
        return "ServerRequestResult = [ " + s.toString() + " ]\n" + " >> " + super.toString();
    } // end of toString

} // end of class
