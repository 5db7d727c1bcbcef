package com.evledor.mobile.android.results;

import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.Logger;
import org.json.JSONObject;

/**
 * Class to contain Result of an attempt to load data (received from the server).
 *
 */

public class LoadDataResult {

    private boolean loginNeeded;
    private boolean dataReceived;
    private JSONObject data;
    private int responseCode;


    /**
     * Clears both flags and releases data; responseCode is not touched here.
     */
    protected void reset()
    {
        loginNeeded = false;
        dataReceived = false;

        JSONUtils.cleanupJSONObject(data);
        data = null;
    }


    /**
     * Data passed here does not set dataReceived. Only setData does, so hasData() stays false
     * until setData is called with a non-null object.
     */
    public LoadDataResult(final boolean loginNeeded, final JSONObject data)
    {
        this.loginNeeded = loginNeeded;
        this.data = data;
        responseCode = -1;          // until otherwise set / NO response code available.
    }

    /**
     *
     * @param loginNeeded boolean to indicate that the server has asked for login.
     */

    public void setLoginNeeded(final boolean loginNeeded)
    {
        if ( loginNeeded )
        {
            Logger.logWarning ( "LoadDataResult", "*** marking login as required" );
        }
        this.loginNeeded = loginNeeded;
    }


    /**
     *
     * @param dataIsRequired if true and no data was received, the result is <code>false</code>.
     *
     * @return the login needed flag, unless data is required but none was received.
     */

    public boolean serverRequestsLogin(final boolean dataIsRequired)
    {
        // Example: with dataIsRequired true and setData never called, this returns false even when
        // loginNeeded is true.
        boolean result;
        if ( dataIsRequired && !dataReceived )
        {
            Logger.logWarning("LoadDataResult", "serverRequestsLogin() -- dataIsRequired is true, but no data received, so returing false!");
            result = false;
        }
        else
        {
            result = getLoginNeeded();
        }

        return result;
    }


    /**
     *
     * @return the login needed flag, indicating on whether logging on is needed, either TRUE OR FALSE
     */

    public boolean getLoginNeeded()
    {
        if ( loginNeeded )
        {
            Logger.logWarning ( "LoadDataResult", "getLoginNeeded() -- returning TRUE ***********************");
        }
        return loginNeeded;
    }


    public void setData(JSONObject data)
    {
        // Passing null clears the received flag as well as the data.
        dataReceived = data != null;
        this.data = data;
    }


    public boolean hasData()
    {
        return dataReceived;
    }


    public String getRawData()
    {
        // Serializes the whole object on every call.
        return data == null ? null : data.toString();
    }


    public JSONObject getData()
    {
        return data;
    }


    public int getResponseCode()
    {
        return responseCode;
    }


    public void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }


    /**
     * Success means 200 through 299. The values 199, 300 and the initial -1 all count as failures.
     */
    public static boolean isSuccessCode(final int responseCode)
    {
        return responseCode >= 200 && responseCode < 300;
    }


    /**
     * Until setResponseCode is called the code is -1, so this reports an error by default.
     */
    public boolean isErrorReported()
    {
        int theCode = getResponseCode();

        boolean result = !isSuccessCode(theCode);

        if ( result )
        {
            Logger.logInfo ( "LoadDataResult", "errorReported returning true for code: " + theCode );
        }
        return result;
    }


    /**
     * Goes through getLoginNeeded, so printing a result that needs login also logs its warning.
     */
    @Override
    public String toString()
    {
        String rawData = getRawData();

        return "LoadDataResult = ["
                + " responseCode: " + getResponseCode()
                + " ; loginNeeded: " + getLoginNeeded()
                + " ; raw-data...\n" + rawData
                + " ]";
    }

}
