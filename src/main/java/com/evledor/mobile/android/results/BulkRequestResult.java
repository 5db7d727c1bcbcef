package com.evledor.mobile.android.results;

import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to contain result of a 'BULK' request from a server query.
 * <p/>
 * The received data may hold a "dataT" object of timestamps and, when the
 * result is chunked, a "remaining" array of keys still to be fetched.
 */

public class BulkRequestResult extends ServerRequestResult
{
    private boolean     chunked;
    private JSONObject  timestamps;
    private JSONArray   remaining;

    @SuppressWarnings("FieldCanBeLocal")
    private JSONArray requestKeys;

    /**
     * Subclass state is cleared first and the parent's reset runs last.
     */
    @Override
    protected void reset()
    {
        chunked   = false;

        JSONUtils.cleanupJSONObject(timestamps);
        timestamps = null;

        JSONUtils.cleanupJSONArray(remaining);
        remaining = null;

        super.reset();
    }


    /**
     * Private, so only this class can create a result with login needed and no data.
     */
    private BulkRequestResult()
    {
        super(true, null);
    }


    public BulkRequestResult(final boolean loginNeeded, final JSONObject data)
    {
        super(loginNeeded, data);

        // parsed starts false so the first getter triggers parsing.
        parsed = false;
    }


    /**
     * Parses at most once. With null data nothing is read and super.parseReceivedData is skipped,
     * but parsed still becomes true, so chunked stays false and remaining and timestamps stay
     * null.
     */
    @Override
    protected void parseReceivedData()
    {
        if (!parsed)
        {
            JSONObject data = getData();
            if (data != null)
            {
                JSONArray remaining = data.optJSONArray("remaining");
                JSONObject timestamps = data.optJSONObject("dataT");

                // optJSONArray returns null for a missing or non-array "remaining", so chunked is
                // true only when "remaining" is an actual array.
                chunked = (remaining != null);

                if (chunked)
                {
                    this.remaining = remaining;
                }

                this.timestamps = timestamps;

                super.parseReceivedData();
            }

            parsed = true;
        }
    }


    /**
     * Every getter parses on first use, so they can be called in any order and give the same
     * values.
     */
    public boolean isChunked()
    {
        parseReceivedData();

        return chunked;
    }


    public JSONArray getRemaining()
    {
        parseReceivedData();

        return remaining;
    }


    public JSONObject getTimestamps()
    {
        parseReceivedData();

        return timestamps;
    }

    /**
     * record the original request keys queried.
     *
     * @param commaDelimitedKeys JSON array text of the requested keys, parsed into `requestKeys`.
     */

    public void setRequestKeys(String commaDelimitedKeys)
    {
        // requestKeys stays null unless the text is a valid JSON array. For example, ["a","b"]
        // parses, but the plain list a,b throws and is only logged.
        requestKeys = null; // default to not request keys.
        try
        {
            requestKeys = new JSONArray(commaDelimitedKeys);
        }
        catch (JSONException ex)
        {
            Logger.logDebug ( "BulkServerRequestResult", "setRequestKeys -- problem creating request keys", ex );
        }
    }


    /**
     * Reads the fields directly and does not trigger parsing. Before the first getter call it
     * shows chunked false and omits timestamps and remaining.
     */
    @Override
    public String toString()
    {
        StringBuilder sbuf = new StringBuilder();

        if (timestamps != null)
        {
            sbuf.append("timestamps: ").append(timestamps).append(" ; ");
        }

        sbuf.append("chunked: ").append(chunked).append(" ; ");

        if (remaining != null)
        {
            sbuf.append("remaining: '").append(remaining.toString()).append("' ; ");
        }

        return "BulkServerRequestResult = "
                + "[ " + sbuf.toString() + " ]"
                + "\n >> "
                + super.toString();
    }

}
