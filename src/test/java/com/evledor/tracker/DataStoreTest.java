/*
 * Lays DataManager's files down by hand before the app starts, then checks what the started store
 * makes of them. Stored data and timestamps come back, data with an old enough timestamp is swept,
 * and observers hear which keys changed. ClubTracker's list follows a new club list, an unchanged
 * value notifies no observer, and storing JSON null removes a key's files.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evledor.mobile.android.datastore.DataManager;
import com.evledor.tracker.inventory.InventoryListener;
import com.evledor.tracker.inventory.SkuLister;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** DataManager's files outlive the process; a key is deleted by null; old data is swept; observers hear of changes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DataStoreTest.RestartedApp.class)
public class DataStoreTest {

    /**
     * In seconds, to match the stored timestamps.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    /** The app started again over the files an earlier run left. */
    public static class RestartedApp extends TrackerApp {
        @Override
        public void onCreate() {
            // The files must exist before super.onCreate, where the store is read, so they are
            // written first.
            try {
                write("Club-7", "{\"id\":7,\"name\":\"Old Club\"}", 1765000000L);
                write("Forecast-1", "{}", NOW - 11 * 24 * 3600);
                // Data eleven days old is swept and data one day old is kept, so the age limit
                // lies between the two.
                write("Forecast-2", "{}", NOW - 24 * 3600);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            super.onCreate();
        }

        /**
         * Each key is two files: the data under the key's own name, and its timestamp in decimal
         * seconds under the same name with a leading dot.
         */
        private void write(String key, String data, long timestamp) throws IOException {
            try (FileWriter out = new FileWriter(new File(getFilesDir(), key))) {
                out.write(data);
            }
            try (FileWriter out = new FileWriter(new File(getFilesDir(), "." + key))) {
                out.write(String.valueOf(timestamp));
            }
        }
    }

    @Test
    public void dataOutlivesTheProcess() throws Exception {
        // given back after the restart; expired data swept at start
        assertEquals("{\"id\":7,\"name\":\"Old Club\"}", DataManager.getData("Club-7"));
        assertEquals(1765000000L, DataManager.getTimestamp("Club-7"));
        assertNull(DataManager.getData("Forecast-1"));
        assertEquals("{}", DataManager.getData("Forecast-2"));

        // observers are told which keys changed
        final List<String> heard = new ArrayList<String>();
        // update reads subject, so the store must call setSubject before update. getUpdate(this)
        // then gives the changed keys for this observer.
        DataManager.getInstance().addObserver(new InventoryListener() {
            SkuLister subject;
            public void setSubject(SkuLister subject) { this.subject = subject; }
            public void update() { heard.addAll(subject.getUpdate(this)); }
        });
        JSONArray clubs = new JSONArray().put(new JSONObject().put("id", 8).put("name", "New Club").put("races", new JSONArray()));
        DataManager.addDataFromJSONWithTimestamp(new JSONObject().put("CycleClubList", clubs),
                new JSONObject().put("CycleClubList", 1766000000L));
        assertTrue(heard.contains("CycleClubList"));
        assertEquals(1766000000L, DataManager.getTimestamp("CycleClubList"));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The new data is written at once to a file named after its key.
        assertTrue(new File(files, "CycleClubList").isFile());
        // ClubTracker, registered at start, rebuilt its list
        assertTrue(ClubTracker.getFilteredClubsJson().contains("New Club"));

        // a value comes back with its line breaks; storing it again is no change
        DataManager.addDataFromJSON(new JSONObject().put("Note-1", "line 1\nline 2"));
        assertEquals("line 1\nline 2", DataManager.getData("Note-1"));
        heard.clear();
        DataManager.addDataFromJSON(new JSONObject().put("Note-1", "line 1\nline 2"));
        assertFalse(heard.contains("Note-1"));

        // null deletes the key
        DataManager.addDataFromJSON(new JSONObject().put("Club-7", JSONObject.NULL));
        assertNull(DataManager.getData("Club-7"));
        assertFalse(new File(files, "Club-7").exists());
        assertFalse(new File(files, ".Club-7").exists());
    }
}
