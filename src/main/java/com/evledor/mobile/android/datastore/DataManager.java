/*
 * Keeps string values on the device, one file per key in the app's private files directory, with
 * the key's timestamp in seconds stored as decimal text in a companion file whose name is the key
 * with a leading period. Each write goes to a temporary file named with a leading tilde, which is
 * then renamed over the data file. The public read, write and timestamp calls serialize file
 * access on m_dataLock. A write that changes files marks its key modified; unless a batch is
 * running, observers registered through addObserver are then called, read the modified keys
 * through getUpdate, and the list is cleared. Building the singleton rebuilds the key list from
 * the directory, wipes a store that has no timestamp files, removes expired forecast data, and
 * removes data or timestamp files that lack their partner.
 */
package com.evledor.mobile.android.datastore;

import android.content.Context;

import com.evledor.mobile.android.bridge.BridgeMode;
import com.evledor.mobile.android.bridge.Placeholder;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.DeviceUtils;
import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.TrackerApp;
import com.evledor.tracker.inventory.InventoryListener;
import com.evledor.tracker.inventory.SkuLister;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves both as the subject observers read updates from and as an observer itself. Almost all of
 * its state is static, and the single instance exists only to receive setSubject and update calls.
 */
public class DataManager implements InventoryListener, SkuLister {
    /**
     * Guarded by m_observersLock. Observers are called in the order they were first added.
     */
    private static List<InventoryListener> sm_observers = new ArrayList<InventoryListener>();
    private static final Object m_observersLock = new Object();
    /**
     * Set by requestNotify and consumed under m_observersLock in notifyObservers, so observers run
     * only when a notification was requested since the last run.
     */
    private static boolean m_notifyPending;
    private static SkuLister m_subject;
    /**
     * Becomes DATA_FORMAT_V2 when the startup scan finds at least one file whose name begins with
     * a period; otherwise DATA_FORMAT_V1.
     */
    private static int  m_dataFormatVersion;
    /**
     * Names of the data files currently known. Timestamp files (leading period) and temporary
     * files (leading tilde) are never listed.
     */
    private static ArrayList<String> m_keys = new ArrayList<String>();
    /**
     * Keys that addData has handled since the last initialization, without duplicates.
     */
    private static ArrayList<String> m_savedKeys = new ArrayList<String>();

    private static final String TAG = "DataMgr";
    /**
     * Stays false while initialize runs, so keys found on disk are neither logged nor counted
     * toward the cleanup threshold in addKeyIfNew.
     */
    private static boolean m_initialized  = false;
    /**
     * New keys added since initialization or since the last expiry cleanup.
     */
    private static int     m_keyAddCount  = 0;
    private static boolean m_bulkUpdate   = false;
    private static boolean m_autoCleanup  = true;
    private static boolean m_dumpOnWrite  = false;
    /**
     * Keys whose files changed since the last notification. getUpdate hands out this same list,
     * not a copy.
     */
    private static ArrayList<String> m_modifiedKeys = new ArrayList<String>();
    /**
     * While true, addData does not notify after each key; the bulk JSON loaders notify once at the
     * end instead.
     */
    private static boolean m_batchMode = false;
    /**
     * When false, markModified drops keys and notifyModified does nothing, so changes made in that
     * window are never reported.
     */
    private static boolean m_notifyEnabled = true;

    private static final int DATA_FORMAT_V1 = 1;     // timestamps not prefixed with a period
    private static final int DATA_FORMAT_V2 = 2;     // timestamps are prefixed with a period

    /**
     * 10 * 24 * 60 * 60 = 864000 seconds. Forecast data with an older timestamp is deleted by
     * removeIfExpired.
     */
    private static final long FORECAST_MAX_AGE_SECS = (10 * 24 * 60 * 60);
    /**
     * Expiry cleanup runs once more than this many new keys have been added after initialization,
     * which means on the 21st.
     */
    private static final int  DATAFILE_MAX_COUNT = 20;

    /**
     * Returned by timestamp lookups when no usable timestamp exists. It starts at 0, and several
     * checks in this class compare timestamps against a literal 0.
     */
    public static long DEFAULT_TIMESTAMP = 0;

    // Buffer sizes and file mode must be set before the singleton is built, as initialization reads files:
    private static int writeBufferSize = 8192;
    private static int readBufferSize = 8192;
    private static int readerBufferSize = 8192;
    private static int fileMode = 0;

    /**
     * Held by addData, getData and getTimestamp, so file reads and writes from those entry points
     * do not interleave.
     */
    private static final Object m_dataLock = new Object();
    /**
     * Created during class initialization at this point, so the constructor's file scan sees the
     * lists and buffer sizes declared above. Fields declared below, such as m_syncLock, are still
     * null while it runs.
     */
    private static final DataManager m_instance = new DataManager();
    static final Object m_syncLock = new Object();

    /**
     * Singleton method to obtain storage instance reference.
     */
    public static DataManager getInstance() {
        return m_instance;
    }

    /**
     * This method will add the caller as an observer to the observers list.
     * The setSubject() method will be automatically invoked on the observer.
     */
    public void addObserver(InventoryListener observer) {
        // A null observer is rejected before the lock is taken.
        if (null == observer) {
            throw new BaseRuntimeException( "DataMgr -- Cannot add a 'Null' Observer!");
        }

        synchronized (m_observersLock) {
            // Duplicate observers are not added twice, but setSubject is still called on them
            // again.
            if (!sm_observers.contains(observer)) {
                sm_observers.add(observer);
            }
            observer.setSubject(this);
        }

        return;
    }

    private static void requestNotify() {

        // The flag must be set first, because notifyObservers does nothing unless a request is
        // pending.
        m_notifyPending = true;
        getInstance().notifyObservers();

        return;
    }

    /**
     * This method will iterate the observers in a loop and invoke
     * an observer method to notify it that an upate has occurred.
     */
    public void notifyObservers() {

        List<InventoryListener> observersCopy = null;

        // The list is copied under the lock and the callbacks run outside it. Observers added
        // during a callback therefore wait for the next notification, and a callback cannot block
        // other threads on this lock.
        synchronized (m_observersLock) {
            if (m_notifyPending) {
                observersCopy = new ArrayList<InventoryListener>(sm_observers);
                m_notifyPending = false;
            }
        }

        if (null != observersCopy) {
            // Iterate the ArrayList of observers:
            for( InventoryListener observer : observersCopy ) {
                observer.update();
            }

            // The list is cleared only after every observer has been called, because observers
            // read it through getUpdate during the callback.
            clearModifiedKeys();
        }

        return;
    }

    //*****************************************************************************************
    //*****************************************************************************************
    /**
     * Implementation of SkuLister Interface (required method)
     */
    @Override
    public ArrayList getUpdate(InventoryListener listener) {

        // Returns the live modified-key list. It is emptied right after all observers have been
        // updated, so an observer that needs the keys later must copy them during update.
        return modifiedKeyList();
    }

    //*****************************************************************************************
    //*****************************************************************************************
    /**
     * Implementation of InventoryListener Interface (required methods)
     */
    @Override
    public void update() {

        // m_subject must already have been set by setSubject before this runs.
        Logger.logInfo(TAG, "Update received: "+ m_subject.getUpdate(this).toString());
        return;
    }

    /**
     *
     * @param subj
     */
    @Override
    public void setSubject(SkuLister subj) {

        // A null subject is rejected, so update can rely on m_subject once setSubject has been
        // called.
        if (null == subj) {
            throw new BaseRuntimeException( "DataMgr -- Cannot set a 'Null' Subject");
        }
        // Set the Subject:
        m_subject = subj;
        return;
    }

    private static void setNotifyEnabled(boolean enable) {

        m_notifyEnabled = enable;
        return;
    }

    private static void setBatchMode(boolean enable) {

        m_batchMode = enable;
        return;
    }

    private static boolean isBatchMode() {

        return m_batchMode;
    }

    /**
     * Nothing happens when notifications are disabled or no key is pending, so calling this after
     * a write that changed nothing is harmless.
     */
    public static void notifyModified() {

        if (m_notifyEnabled) {
            // Any keys to update?
            if (modifiedKeyList().size() > 0) {
                requestNotify();
            }
        }

        return;
    }

    private static void clearModifiedKeys() {

        Logger.logInfo(TAG, "resetModifiedList -- Resetting modified key list");
        modifiedKeyList().clear();
    }

    public static void markModified(String key) {

        // Each key appears at most once per notification round, however often it is written.
        if (m_notifyEnabled) {
            // Add key to list if not yet present:
            if (!modifiedKeyList().contains(key)) {
                Logger.logInfo(TAG, "addToModifiedList -- Adding this key: "+ key);
                modifiedKeyList().add(key);
            }
        }

        return;
    }

    protected static ArrayList modifiedKeyList() {
        return m_modifiedKeys;
    }

    // private interface, accessed in class only
    private DataManager() {

        // Runs the full disk scan and cleanup once, as part of creating m_instance.
        initialize();
        return;
    }

    private static void initialize() {


        Logger.logInfo(TAG, "(Re)Initializing DataManger...");
        // Counters and the key list are reset so a re-run rebuilds them from the files alone.
        m_initialized  = false;
        m_keyAddCount  = 0;
        m_keys.clear();

        // 'keys' maintained in initializeKeysFromFiles():
        boolean itFoundTimeStamps = initializeKeysFromFiles();
        // The presence of any timestamp file is what identifies the newer layout; a directory with
        // only data files, or an empty one, counts as DATA_FORMAT_V1.
        m_dataFormatVersion = itFoundTimeStamps ? DATA_FORMAT_V2 : DATA_FORMAT_V1;
        // With DATA_FORMAT_V1 this deletes every file. m_dataFormatVersion is not changed here, so
        // removeOrphanedFiles skips its check for the rest of this initialization.
        upgradeToVersion( DATA_FORMAT_V2 );
        // Expired forecasts are removed before the orphan check, and removeData deletes both files
        // of a key, so expiry leaves no partner file behind.
        removeExpiredForecasts();
        cleanupStorage();

        // Clear what we know about store-ability:
        m_savedKeys.clear();
        m_initialized = true;

        return;
    }

    private static Context getContext() {
        return TrackerApp.getAppContext();
    }

    private static boolean addKeyIfNew(String dataKey) {

        boolean added = false;

        // Returns true only when the key was not already listed, which callers use to detect a new
        // key.
        if (!m_keys.contains(dataKey)) {
            if (m_initialized) {
                Logger.logInfo(TAG, "addKeyIfNew -- Adding this key: "+ dataKey);
            }
            m_keys.add(dataKey);
            added = true;

            // Run a cleanup after every 'DATAFILE_MAX_COUNT' keys added since initialization:
            //
            if (m_initialized) {
                // For example, after initialization the 21st new key raises the count to 21, which
                // exceeds 20, so expiry cleanup runs and the count restarts at 0.
                m_keyAddCount++;
                if (m_keyAddCount > DATAFILE_MAX_COUNT) {
                    // Clean up storage:
                    Logger.logInfo(TAG, "addKeyIfNew -- attempting cleanup as more than "+ m_keys.size() +" keys...");
                    removeExpiredForecasts();
                    m_keyAddCount = 0;
                }
            }
        }

        return( added );
    }

    private static void addSavedKey(String dataKey) {

        if (!m_savedKeys.contains(dataKey)) {
            m_savedKeys.add(dataKey);
        }

        return;
    }

    private static void removeKey(String dataKey) {

        // remove from key list upon successful removal of underlying data item:
        if (!m_keys.remove(dataKey)) {
            Logger.logVerbose(TAG, "removeKey -- FAILED to removed key: "+ dataKey);
        }
        else {
            Logger.logInfo(TAG, "removeKey -- removed key: "+ dataKey);
        }
        return;
    }


    /**
     *
     * @param dataKey
     * @param dataObject
     * @param timeInSecs
     */
    public static void addData(String dataKey, Object dataObject, long timeInSecs, BridgeMode dataOrigin, Placeholder componentId) {

        synchronized (m_dataLock) {
            // A null dataObject throws NullPointerException here and leaves dataStr null. A value
            // whose text is "null", such as JSONObject.NULL, is also turned into null. In both
            // cases the key is deleted rather than stored.
            String dataStr = null;

            try {
                dataStr = dataObject.toString();
                dataStr = dataStr.equals("null") ? null : dataStr;
            }
            catch (NullPointerException npe) {
                Logger.logInfo(TAG, "dataObject is null! (not an error)");
            }
            catch (Exception e3) {
                Logger.logInfo(TAG, "Unable to convert dataObj to string ; dataObject is null? "+ (null == dataObject), e3);
            }

            String infoStr = (null == dataStr) ? ">> Removing Data <<" : "saving data";

            Logger.logInfo(TAG, "addData -- key: "+dataKey+ " ; "+ infoStr +" ; new ts (sec): "+timeInSecs+" ; length: "+ ((null == dataStr) ? 0 : dataStr.length()));

            // The old timestamp is read before writing so the result can be compared with it
            // below.
            long oldTsInSecs = getFileTimestamp(dataKey, "addData");

            // writeFile substitutes the current time when timeInSecs is 0, but timeInSecs in this
            // method keeps the caller's value, so the comparisons below use what the caller
            // passed.
            DumpRecord dumpRecord = writeFile(dataKey, dataStr, timeInSecs);

            if (dumpRecord.flushed) {
                // Check to see if timestamp effects were as expected:
                if ((oldTsInSecs == dumpRecord.timestamp) && (timeInSecs != oldTsInSecs)) {
                    // This should never occur!
                    Logger.logDebug(TAG, "addData -- timestamp did not change, but should have!");
                }
                else if (timeInSecs == oldTsInSecs) {

                    Logger.logVerbose(TAG, "addData -- timestamp to remain the same");
                }
                else { // (dumpRecord.timestamp != oldTsInSecs)  {

                    String tsInfo = "";
                    if (dumpRecord.timestamp < oldTsInSecs) {
                        tsInfo += " *** Newer timestamp is smaller!";
                    }
                    // Compares digit counts only when an old timestamp existed. For example, old
                    // 999 and new 123456 differ by three digits, which produces a warning. Only
                    // growth is checked, because the difference is new length minus old length.
                    String oldTs = String.valueOf(oldTsInSecs);
                    String newTs = String.valueOf(dumpRecord.timestamp);
                    if (0 != oldTsInSecs) {
                        if ((newTs.length() - oldTs.length()) > 1) {
                            tsInfo += " *** Timestamp length has changed by more than an order of magnitude!?";
                        }
                    }
                    String logMsg = "addData -- timestamp was: " + oldTsInSecs + " ; now: " + dumpRecord.timestamp + tsInfo;
                    if (tsInfo.length() > 0) {
                        Logger.logWarning(TAG, logMsg);
                    }
                    else {
                        Logger.logInfo(TAG, logMsg);
                    }
                }

                if (null == dataStr) {

                    Logger.logInfo(TAG, "addData -- should have removed file with key: "+ dataKey);
                }
                else {
                    // Add key to key-Array iff:
                    //  a) data is non-null
                    //  b) key is new
                    //
                    boolean itWasNewKey = addKeyIfNew(dataKey);
                    if (itWasNewKey) {
                        Logger.logInfo(TAG, "addData -- this key is new: "+ dataKey);
                    }
                }

                // A zero read-back for non-null data means the data file or its timestamp file is
                // missing after the write.
                if ((dumpRecord.timestamp == 0) && (null != dataStr)) {
                    Logger.logDebug(TAG, "addData -- timestamp is 0, and we didn't delete the file! (Write failure?) key: "+ dataKey);
                }

                // Add key to saved keys list regardless:
                addSavedKey(dataKey);

                // Mark the key modified when its stored content changed:
                markModifiedIf(dataKey, dumpRecord.dirty);

                // In batch mode the bulk loader sends a single notification after its loop
                // instead.
                if (!isBatchMode()) {
                    notifyModified();
                }
            }
            else {
                Logger.logDebug(TAG,"addData -- FAILED to write; " + (dumpRecord.dirty ? "previous content removed" : "previous content unchanged") + " ; key: " + dataKey);
            }

            // m_dumpOnWrite starts false and nothing in this class sets it, so this runs only if
            // code elsewhere changes it.
            if (m_dumpOnWrite) {
                dumpDataAsync();
            }
            Logger.logInfo(TAG, "addData -- DONE\n\n");
        }

        return;
    }

    private static void removeData(String dataKey) {

        // Any failure is logged and swallowed, so callers cannot tell whether the files were
        // really deleted.
        try {
            removeFileAndTimestamp(dataKey);
            removeKey(dataKey);
        }
        catch (Exception e) {
            Logger.logDebug(TAG, "problem in removeData", e);
        }

        return;
    }

    public static String getData(String dataKey) {

        String data = null;

        synchronized (m_dataLock) {
            // readFile returns null for a missing or unreadable file.
            data = readFile(dataKey);
        }

        return( data );
    }

    public static JSONArray getDataAsJSONArray(String dataKey) {

        JSONArray jsonArray = null;

        String data = getData(dataKey);
        try {
            // A missing, empty or unparsable value gives null; parse errors are logged, not
            // thrown.
            if (null != data && data.length() > 0) {
                jsonArray = new JSONArray(data);
            }
            else {
                Logger.logInfo(TAG, "getDataAsJSONArray -- no data for key: "+ dataKey);
            }
        }
        catch (Exception e) {
            Logger.logDebug(TAG, "problem in getDataAsJSONArray", e);
        }

        return( jsonArray );
    }

    public static JSONObject getDataAsJSONObject( String dataKey ) {

        JSONObject json = null;

        String data = getData( dataKey );
        try {
            if (null != data && data.length() > 0) {
                json = new JSONObject(data);
            }
            else {
                Logger.logInfo(TAG, "getDataAsJSONObject -- no data for key: "+ dataKey);
            }
        }
        catch (Exception e) {
            Logger.logDebug(TAG, "problem in getDataAsJSONObject", e);
        }

        return( json );
    }

    public static long getTimestamp(String dataKey) {

        long fileModifiedTs = 0;

        synchronized (m_dataLock) {
            // Returns DEFAULT_TIMESTAMP when the data file or its timestamp file is missing or
            // unreadable.
            fileModifiedTs = getFileTimestamp(dataKey, "getTimestamp");
        }

        return( fileModifiedTs );
    }

    public static void addDataFromJSON( JSONObject jsonObject ) {

        // Notifies observers once after all keys are stored.
        addDataFromJSON(jsonObject, true);
        return;
    }

    /**
     *
     * @param jsonObject
     * @param notify
     */
    public static void addDataFromJSON( JSONObject jsonObject, boolean notify ) {

        try {
            Iterator<String> iter = jsonObject.keys();
            long timeStamp = 0;
            // Saved so the previous setting can be restored when notifications are switched off
            // for this call.
            boolean savedNotifyEnabled = m_notifyEnabled;

            if (!notify) {
                setNotifyEnabled(false);
            }
            // Suppresses the per-key notification inside addData.
            setBatchMode(true);

            while (iter.hasNext()) {
                String dataKey = (String) iter.next();
                // A timestamp of 0 makes writeFile stamp each key with the current time.
                addData(dataKey, jsonObject.get(dataKey), timeStamp, BridgeMode.NATIVE, null);

            }

            // With notify true, observers hear once about every changed key. With notify false,
            // markModified ignored the keys while notifications were off, so those changes are
            // never reported.
            setBatchMode(false);
            if (notify) {
                notifyModified();
            }
            else {
                setNotifyEnabled(savedNotifyEnabled);
            }
        }
        catch(Exception e) {
            Logger.logDebug(TAG, "problem in addDataFromJSON", e);
        }

        if (m_dumpOnWrite) {
            dumpDataAsync();
        }

        return;
    }

    /**
     *
     * @param jsonContent
     * @param jsonTimestamps
     */
    public static void addDataFromJSONWithTimestamp(JSONObject jsonContent, JSONObject jsonTimestamps) {

        addDataFromJSONWithTimestamp(jsonContent, jsonTimestamps, true);
        return;
    }

    /**
     *
     * @param jsonContent
     * @param jsonTimestamps
     * @param notify
     */
    public static void addDataFromJSONWithTimestamp(JSONObject jsonContent, JSONObject jsonTimestamps, boolean notify) {

        try {
            Iterator<String> iter = jsonContent.keys();
            long timeStamp = 0;
            boolean savedNotifyEnabled = m_notifyEnabled;

            if (!notify) {
                setNotifyEnabled(false);
            }
            setBatchMode(true);

            while (iter.hasNext()) {
                String dataKey = (String) iter.next();
                try {
                    Logger.logInfo(TAG, "addDataFromJSONSetTimestamp -- processing key: "+ dataKey);
                    if ( null != jsonTimestamps ) {
                        // A key missing from jsonTimestamps gets 0 and is stamped with the current
                        // time. For example, with timestamps {"a":1000}, key "a" is stored with
                        // 1000 and any other key with the time of the write.
                        timeStamp = jsonTimestamps.optLong(dataKey, 0);

                        addData(dataKey, jsonContent.get(dataKey), timeStamp, BridgeMode.NATIVE, null);
                    }
                    else {
                        addData(dataKey, jsonContent.get(dataKey), timeStamp, BridgeMode.NATIVE, null);
                    }
                }
                catch (RuntimeException e) {
                    Logger.logDebug(TAG, "problem in addDataFromJSONWithTimestamp for key: " + dataKey, e);
                }
                catch (Exception e) {
                    Logger.logDebug(TAG, "problem in addDataFromJSONWithTimestamp for key: " + dataKey, e);
                }
            }

            setBatchMode(false);
            if (notify) {
                notifyModified();
            }
            else {
                setNotifyEnabled(savedNotifyEnabled);
            }
        }
        catch(Exception e) {
            Logger.logDebug(TAG, "problem in addDataFromJSONWithTimestamp", e);
        }

        if (m_dumpOnWrite) {
            dumpDataAsync();
        }

        return;
    }

    static void dumpAllData() {

        String data;
        long   timestamp;
        try {
            // Reads m_keys without taking m_dataLock and uses the count taken at the start.
            int keyCount = m_keys.size();
            int count = 1;

            Logger.logInfo(TAG, "allData -- currently there are "+ keyCount +" keys");

            for (int i=0; i<keyCount; i++) {
                String key = m_keys.get(i);

                Logger.logInfo(TAG, "["+count+"] adding item & timestamp for key: "+ key);

                data = readFile(key);
                timestamp = getFileTimestamp(key, "DumpDataAsyncTask");

                Logger.logInfo("Data", " (data) "+data);
                Logger.logInfo("Data", " (time) "+timestamp+"\n");

                count++;
            }
        }
        catch (Exception e2) {
            // Any failure while dumping is rethrown unchecked to the caller.
            throw new BaseRuntimeException( "allData -- problem dumping data", e2 );
        }

        return;
    }

    private static void dumpDataAsync() {

        // The dump is only started when logging is on, since its output goes only to the log.
        if (Logger.isEnabled()) {
            try {
                new DumpDataTask().execute(new Void[0]);
            }
            catch (Exception e) {
                Logger.logWarning("Data", "problem dumping settings: ", e);
            }
        }
        return;
    }

    /**
     *
     * @param keySaved
     * @param writesOccurred
     */
    private static void markModifiedIf(String keySaved, boolean writesOccurred) {

        // Content that was already identical is not reported to observers.
        if (writesOccurred) {
            DataManager.markModified(keySaved);
        }

        return;
    }

    /**
     *
     * @param caller
     * @param key
     * @param ts
     */
    private static void logTimestamp( String caller, String key, long ts ) {

        // Calls made to confirm a write pass "set-check" and are not logged, to avoid duplicate
        // log lines for one write.
        if (!"set-check".equals(caller)) {
            Logger.logInfo(TAG, "logTimestamp("+caller+") -- key: "+ key + " ; ts: "+ ts);
        }

        return;
    }

    private static File getFile(String fileName) {
        // Names are resolved in the app's private files directory, the same directory
        // openFileOutput writes to, so keys must be plain file names.
        return new File(getContext().getFilesDir(), fileName);
    }

    /**
     *
     * @param dataKey
     * @param caller
     * @return
     */
    private static long getFileTimestamp(String dataKey, String caller) {

        // Each check falls back to DEFAULT_TIMESTAMP, so a timestamp is reported only when both
        // the data file and its timestamp file exist as regular files and the timestamp parses.
        long lastModified = DEFAULT_TIMESTAMP;

        if (null == dataKey) {
            Logger.logWarning(TAG, "getFileTimestamp -- key is null!");
            logTimestamp(caller, "<NULL>", lastModified);
        }
        else {
            File dataFile = getFile(dataKey);

            if (!dataFile.exists()) {
                logTimestamp(caller, dataKey + " <MISSING>", lastModified);
            }
            else if (!dataFile.isFile()) {
                logTimestamp(caller, dataKey+" <NOT-FILE>", lastModified);
            }
            else {
                // Do we have a timestamp file?
                String tsFilenameStr = "."+dataKey;
                File tsFile = getFile(tsFilenameStr);

                if (!tsFile.exists()) {
                    logTimestamp(caller, dataKey+" <TS-MISSING>", lastModified);
                }
                else if (!tsFile.isFile()) {
                    logTimestamp(caller, dataKey+" <TS-NOT-FILE>", lastModified);
                }
                else {
                    // obtain last modified value:
                    try {
                        String contentStr = readFile(tsFilenameStr);
                        if (null != contentStr) {
                            // setFileTimestamp writes the digits alone; any whitespace makes this
                            // throw.
                            lastModified = Long.parseLong(contentStr);
                        }
                    }
                    catch (Exception e) {
                        Logger.logDebug(TAG, "problem reading timestamp file, or converting its value to a long", e);
                    }

                    logTimestamp(caller, dataKey, lastModified);
                }
            }
        }

        return( lastModified );
    }

    /**
     *
     * @param dataKey
     * @param newTimestamp
     */
    private static long setFileTimestamp(String dataKey, long newTimestamp) {

        // Returns the value read back after writing, or DEFAULT_TIMESTAMP when nothing was
        // written.
        long lastModified = DEFAULT_TIMESTAMP;

        if (null == dataKey) {
            // no key; timestamp left at its default
        }
        else {
            File dataFile = getFile(dataKey);

            // No timestamp is written without a data file, so a failed data write never leaves a
            // lone timestamp file.
            if (!dataFile.exists()) {
                // no data file to timestamp
            }
            else if (!dataFile.isFile()) {
                // not a regular file; nothing to timestamp
            }
            else {
                // save last modified value to .name version of file
                String tsFilenameStr = "." + dataKey;
                String newTsStr = String.valueOf(newTimestamp);
                BufferedOutputStream bufferedOS = null;
                boolean tsWritten = false;

                try {
                    // fileMode has no flags set, so openFileOutput replaces any earlier content
                    // instead of appending to it.
                    FileOutputStream os = getContext().openFileOutput(tsFilenameStr, fileMode);
                    bufferedOS = new BufferedOutputStream(os, writeBufferSize);
                    bufferedOS.write(newTsStr.getBytes());
                    tsWritten = true;
                    // Valid write-check performed below in getFileTimestamp()
                }
                catch (Exception e) {
                    Logger.logDebug(TAG, "setFileTimestamp -- problem writing timestamp for filename: "+ dataKey, e);
                }
                finally {
                    if (null != bufferedOS) {
                        try {
                            bufferedOS.close();
                        }
                        catch (IOException e) {
                            Logger.logDebug (TAG, "setFileTimestamp -- Failed to close output stream", e);
                        }
                    }
                }

                if (tsWritten) {
                    // Confirm our set-operation using an independent 'get':
                    lastModified = getFileTimestamp(dataKey, "set-check");
                    if (lastModified != newTimestamp) {
                        Logger.logDebug(TAG, "setFileTimestamp -- failed to get the timestamp value we wrote!");
                    }
                    else {
                        Logger.logInfo(TAG, "setFileTimestamp -- timestamp ("+newTsStr+") written successfully to file: "+tsFilenameStr);
                    }
                }

            }
        }

        return( lastModified );
    }

    /**
     *
     * @param dataKey
     * @param dataObj
     * @param timeInSecs
     */
    private static DumpRecord writeFile(String dataKey, Object dataObj, long timeInSecs) {

        // Start as "write completed, nothing changed", which is the result when the stored content
        // already matches.
        boolean flushOccurred = true;
        boolean writesOccurred = false;
        File dataFile = getFile(dataKey);

        OutputStream outputStream = null;

        // For example, 1234567000 ms from the clock gives 1234567 seconds.
        if (0 == timeInSecs) {
            timeInSecs = (System.currentTimeMillis()/1000);
            Logger.logInfo(TAG, "writeFile -- timestamp was 0; allocating timestamp of timeInSecs="+timeInSecs );
        }

        // Removal reports a change whenever it returns, even when no file existed, because
        // removeData swallows exceptions. This means observers are told about the key.
        if (null == dataObj) {
            try {
                removeData(dataKey);
                writesOccurred = true;
            }
            catch (Exception e) {
                flushOccurred = false;
                Logger.logDebug(TAG, "writeFile -- Problem deleting data file", e);
            }
        }
        else {
            try {
                // whether the key's content is now stored, so its timestamp may need setting
                boolean contentSaved;

                try {
                    String dataStr = dataObj.toString();
                    String existingValue = readFile(dataKey);

                    // When the content matches, no file is touched; only the timestamp may be
                    // updated below.
                    if ((null != existingValue) && (existingValue.equals(dataStr))) {
                        Logger.logVerbose(TAG, "writeFile -- content is unchanged for key: "+dataKey);
                        contentSaved = true;
                    }
                    else {
                        // The temporary file has a tilde prefix, which the startup scan and the
                        // orphan check delete if a write was interrupted.
                        String tempFileName = "~"+dataKey;
                        boolean tempWritten;

                        try {
                            FileOutputStream os = getContext().openFileOutput(tempFileName, fileMode);
                            outputStream = new BufferedOutputStream(os, writeBufferSize);
                            outputStream.write(dataStr.getBytes());
                            // closed (and so flushed) before the rename, so a failed flush counts
                            // as a failed write
                            outputStream.close();
                            tempWritten = true;
                        }
                        catch (Exception e2) {
                            Logger.logDebug ( TAG, "problem writing temp file: "+ tempFileName, e2);
                            tempWritten = false;
                        }

                        if (tempWritten) {
                            // Remove the existing file and its timestamp so the temp file can take its place:
                            removeFileAndTimestamp(dataKey);
                            writesOccurred = true;
                            flushOccurred = getFile(tempFileName).renameTo(dataFile);
                        }
                        else {
                            // The old files are kept when the temporary write fails, so the
                            // previous value survives.
                            removeFile(tempFileName);
                            flushOccurred = false;
                        }
                        contentSaved = flushOccurred;
                    }
                }
                catch (Exception e) {
                    flushOccurred = false;
                    throw e;
                }

                // After a replacement the old timestamp file is gone and this reads
                // DEFAULT_TIMESTAMP, so a new timestamp is written. Unchanged content gets a new
                // timestamp only when the requested one differs.
                long existingTimestamp = getFileTimestamp(dataKey, "set-check");

                if (contentSaved && (existingTimestamp != timeInSecs)) {
                    Logger.logInfo(TAG, "writeFile -- setting last modified to (sec): "+ timeInSecs);
                    setFileTimestamp(dataKey, timeInSecs);
                }
            }
            catch (Exception e) {
                Logger.logDebug (TAG, "writeFile -- Problem writing data file", e);
            }
            finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    }
                    catch (IOException e) {
                        Logger.logDebug (TAG, "writeFile -- Failed to close output stream", e);
                    }
                }
            }
        }
        // The record carries the timestamp read back from disk, whether files were changed, and
        // whether the write or removal went through.
        long currentTimestamp = getFileTimestamp(dataKey, "writeFile");

        return( new DumpRecord(currentTimestamp, writesOccurred, flushOccurred) );
    }

    /**
     *
     * @param dataKey
     * @return
     */
    private static String readFile(String dataKey) {

        // Writes use String.getBytes and reads use InputStreamReader, both with the platform's
        // default charset, so stored text reads back unchanged.
        String OBJECT = null;

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            File dataFile = getFile(dataKey);
            fis = new FileInputStream( dataFile );
            bis = new BufferedInputStream(fis, readBufferSize);
            isr = new InputStreamReader(bis);
            reader = new BufferedReader(isr, readerBufferSize);

            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[readerBufferSize];
            int count;

            // The content comes back as stored, line breaks included. A missing or unreadable file
            // gives null, not an empty string.
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
            OBJECT = builder.toString();
        }
        catch (Exception e) {
            Logger.logVerbose(TAG, "readFile -- Problem reading file", e);
        }
        finally {
            // Each stream is closed in its own try block, so a failure to close one still lets the
            // others be closed.
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException e) {
                Logger.logDebug ( TAG, "readFile -- Failed to close reader", e);
            }

            try {
                if (isr != null) {
                    isr.close();
                }
            }
            catch (IOException e) {
                Logger.logDebug (TAG, "readFile -- Failed to close isr", e);
            }

            try {
                if (bis != null) {
                    bis.close();
                }
            }
            catch (IOException e) {
                Logger.logDebug ( TAG, "readFile -- Failed to close input stream", e);
            }

            try {
                if (fis != null) {
                    fis.close();
                }
            }
            catch (IOException e) {
                Logger.logDebug (TAG, "readFile -- Failed to close fis", e);
            }
        }

        return OBJECT;
    }

    private static void removeAllFiles() {

        int remaining = 0;
        File dir = getContext().getFilesDir();

        if (dir.isDirectory()) {
            // Deletes every entry, including timestamp and temporary files, not just known keys.
            File list[] = dir.listFiles();

            if (null != list) {
                remaining = list.length; // let's find out if we actually deleted all those file we think we have...

                for (File file : list) {
                    String keyStr = file.getName();

                    if (!file.delete()) { // Returns true = success, false = failure
                        Logger.logInfo(TAG, "removeAllFiles -- Unable to remove file: " + file.toString());
                    }
                    else {
                        Logger.logInfo(TAG, "removeAllFiles -- Removing file: " + file.toString());
                        // Called for timestamp and temporary names too; those are not in m_keys,
                        // so removeKey just logs that nothing was removed.
                        removeKey(keyStr);
                        remaining--;
                    }
                }
                if (0 != remaining) {
                    Logger.logInfo(TAG, "removeAllFiles -- Didn't delete all the files!");
                }
            }
        }

        return;
    }

    private static void removeFile(String dataKey) {

        File dataFile = getFile(dataKey);

        if (dataFile.exists()) {
            if (dataFile.delete()) {
                Logger.logInfo(TAG, "removeFile -- deleted file with name: " + dataKey);
            }
            else {
                Logger.logWarning(TAG, "removeFile -- FAILED to delete existing file with name: " + dataKey);
            }
        }
        else {
            Logger.logInfo(TAG, "removeFile -- FAILED to find file with name: " + dataKey);
        }
        return;
    }

    private static void removeFileAndTimestamp(String dataKey) {
        removeFile(dataKey);
        // The timestamp file is always the key's name with a leading period.
        removeFile("."+dataKey);
    }

    private static void removeIfExpired(String dataKey) {

        // A missing timestamp file reads as 0, and such data is kept rather than treated as
        // expired.
        long timestamp = getFileTimestamp(dataKey, "checkForecastForRemoval");

        if (0 != timestamp) {
            // Compare timestamp to current time; remove if delta (in secs) is too great:
            long currentTimeInSecs = (System.currentTimeMillis()/1000);
            // For example, with the current time at 2000000 the cutoff is 1136000, so a timestamp
            // of 1000000 is removed and one of 1500000 is kept.
            long cutoffTimeInSecs = currentTimeInSecs - FORECAST_MAX_AGE_SECS;

            if (cutoffTimeInSecs > timestamp) {
                Logger.logInfo(TAG, "... found expired forecast ("+ timestamp +") with key: "+ dataKey);
                removeData( dataKey);
            }
        }
        else {
            Logger.logInfo(TAG, "removeExpiredForecasts() -- file with key: "+ dataKey +" has timestamp: 0");
        }

        return;
    }

    private static void removeExpiredForecasts() {

        Logger.logInfo(TAG, " - removeExpiredForecasts() -- looking for expired forecast data to delete...");

        int versionCode = 0;
        File dir = getContext().getFilesDir();

        try {
            // If the version code does not parse, versionCode stays 0 and the "F-" rule below does
            // not apply.
            versionCode = Integer.parseInt(DeviceUtils.getVersionCode());
        }
        catch (Exception e) {
            Logger.logDebug(TAG, "removeExpiredForecasts -- failed to convert version code to int");
        }

        if (dir.isDirectory()) {
            File list[] = dir.listFiles();

            if(null != list) {
                for (File file : list) {
                    String dataKey = file.getName();

                    // Files deleted earlier in this loop are still in the array; for them the
                    // timestamp reads as 0 and they are left alone.
                    if ((versionCode > 208) && (dataKey.startsWith("F-"))) {
                        removeIfExpired(dataKey);
                    }

                    try {
                        // Matches any single first character followed by "orecast", for example
                        // "Forecast_x". Names shorter than eight characters throw and are skipped.
                        String subKey = dataKey.substring(1, 8);
                        if ("orecast".equals(subKey)) {
                            removeIfExpired(dataKey);
                        }
                    }
                    catch (IndexOutOfBoundsException e) {
                        Logger.logInfo(TAG, "removeExpiredForecasts -- key not long enough (ignoring)", e);
                    }
                }
            }
        }

        Logger.logInfo(TAG, " - removeExpiredForecasts() -- done");
        return;
    }

    private static boolean initializeKeysFromFiles() {

        boolean fileFoundWithDotPrefix = false;

        Logger.logInfo(TAG, " - initializeKeysFromFiles() -- setting up key list from existing files");

        // m_keys is the 'master list'
        File dir = getContext().getFilesDir();

        if (dir.isDirectory()) {
            File list[] = dir.listFiles();

            if (null != list) {
                int expectedCount = list.length;
                int actualCount = 0;

                for (File file : list) {
                    String keyStr = file.getName();

                    Logger.logInfo(TAG, " ... found this (potential) key: "+keyStr);

                    // Leftover temporary files from interrupted writes are deleted and are not
                    // counted as keys.
                    if (keyStr.startsWith("~")) {
                        removeFile(keyStr);
                        expectedCount--;
                    }
                    else if (keyStr.startsWith(".")) {
                        expectedCount--;
                        fileFoundWithDotPrefix = true;
                    }
                    else {
                        if (!addKeyIfNew(keyStr)) {
                            Logger.logWarning(TAG,  "initializeKeysFromFiles -- this key is not unique: "+ keyStr);
                        }
                        else {
                            actualCount++;
                        }
                    }
                }

                // expectedCount excludes temporary and timestamp files, so a mismatch can only
                // come from names addKeyIfNew rejected as already listed.
                if (expectedCount != actualCount) {
                    Logger.logWarning(TAG, "initializeKeysFromFiles -- expected number of files does not match what we found");
                }
            }
        }

        return(fileFoundWithDotPrefix);
    }

    private static void removeOrphanedFiles() {

        // Only applies once timestamp files are dot-prefixed (DATA_FORMAT_V2):
        //
        if (DATA_FORMAT_V2 <= m_dataFormatVersion) {
            File dir = getContext().getFilesDir();

            ArrayList<String> dataList = new ArrayList<String>();
            ArrayList<String> timestampList = new ArrayList<String>();

            Logger.logVerbose(TAG, "removeOrphanedFiles -- checking for orphans:");

            if (dir.isDirectory()) {
                File list[] = dir.listFiles();

                if(null != list) {
                    for (File file : list) {
                        String keyStr = file.getName();
                        Logger.logInfo(TAG, " ... checking this key: "+keyStr);

                        if (keyStr.startsWith("~")) {
                            removeFile(keyStr);
                        }
                        else if (keyStr.startsWith(".")) {
                            timestampList.add(keyStr.substring(1));
                        }
                        else {
                            dataList.add(keyStr);
                        }
                    }
                }
            }

            // compare them
            ArrayList<String> dataOrphans = new ArrayList<String>(dataList);
            ArrayList<String> timestampOrphans = new ArrayList<String>(timestampList);
            int totalTimestamps = timestampList.size();

            // For example, files "a", ".a", "b" and ".c" leave "b" as a data orphan and "c" as a
            // timestamp orphan, while "a" is kept.
            for (int i = 0; i < totalTimestamps; i++) {

                String timestampKey = timestampList.get(i);

                if (dataList.contains(timestampKey)) {
                    timestampOrphans.remove(timestampKey);
                    dataOrphans.remove(timestampKey);
                }
            }

            int totalDataOrphans = dataOrphans.size();

            for (int i = 0; i < totalDataOrphans; i++) {

                String dataKey = dataOrphans.get(i);
                Logger.logInfo(TAG, "removeOrphanedFiles -- removing orphaned data, key: "+dataKey);
                removeFile(dataKey);
                removeKey(dataKey);
            }

            int totalOrphanedTimestamps = timestampOrphans.size();
            for (int i = 0; i < totalOrphanedTimestamps; i++) {
                String timestampKey = timestampOrphans.get(i);
                Logger.logInfo(TAG, "removeOrphanedFiles -- removing orphaned timestamp, key: "+timestampKey);
                removeFile("."+timestampKey);
                removeKey(timestampKey);
            }

            Logger.logVerbose(TAG, "removeOrphanedFiles -- checking for orphans: DONE");
        }

        return;
    }

    private static void cleanupStorage() {

        // Deletes this fixed key's data and timestamp files if present; a missing file is only
        // logged.
        removeData( "SillyThingOfNoUseToAnyone" );

        removeOrphanedFiles(); // Will 'do nothing' until the dot-timestamp filenames exist (availability of DATA_FORMAT_V2)

        return;
    }

    /**
     *
     * @param toVersion
     */
    private static void upgradeToVersion(int toVersion) {

        // Any target version other than DATA_FORMAT_V2 is ignored. Upgrading deletes all data
        // rather than converting it, so every value must be fetched again.
        if ((toVersion != m_dataFormatVersion) && (DATA_FORMAT_V2 == toVersion)) {

            Logger.logInfo(TAG, "upgradeToVersion -- upgrading to DATA_FORMAT_V2 (deleting all data)");
            removeAllFiles();
            m_keys.clear();
        }

        return;
    }

}
