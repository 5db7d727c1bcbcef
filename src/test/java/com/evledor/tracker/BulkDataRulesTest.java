/*
 * Sends single-key ClubRequests carrying the locally stored timestamp and checks three outcomes in
 * DataManager. Data held at the server's timestamp is left alone, and older data is replaced along
 * with its timestamp. A key the server answers with null is deleted.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evledor.mobile.android.datastore.DataManager;
import com.evledor.tracker.request.ClubRequest;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bulk data exchange: data the client holds at the server's timestamp is left out and kept. */
@RunWith(RobolectricTestRunner.class)
public class BulkDataRulesTest {

    private static void request(String key) throws Exception {
        // The request takes keys and their timestamps as two parallel arrays, here with one entry
        // each.
        ClubRequest request = new ClubRequest(new JSONArray().put(key), new JSONArray().put(DataManager.getTimestamp(key)));
        request.execute();
        // Waits at most 20 seconds, so a request that never completes fails the test instead of
        // hanging it.
        request.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void olderTimestampIsRefreshedCurrentOneKept() throws Exception {
        TestSupport.server();
        String local = new JSONArray().put(new JSONObject().put("id", 1).put("name", "Local Only")).toString();

        // stored at the server's own timestamp: not sent again, the local copy stays
        DataManager.addDataFromJSONWithTimestamp(new JSONObject().put("CycleClubList", new JSONArray(local)),
                new JSONObject().put("CycleClubList", 1765000000L));
        request("CycleClubList");
        assertEquals(local, DataManager.getData("CycleClubList"));

        // stored with an older timestamp: replaced by the server's data and timestamp
        DataManager.addDataFromJSONWithTimestamp(new JSONObject().put("CycleClubList", new JSONArray(local)),
                new JSONObject().put("CycleClubList", 1700000000L));
        request("CycleClubList");
        assertTrue(DataManager.getData("CycleClubList").contains("Harbour Wheelers"));
        assertEquals(1765000000L, DataManager.getTimestamp("CycleClubList"));

        // an unknown club comes back as null: the key is deleted
        DataManager.addDataFromJSON(new JSONObject().put("Club-999", new JSONObject().put("id", 999)));
        request("Club-999");
        assertEquals(null, DataManager.getData("Club-999"));
    }
}
