package com.evledor.mobile.android.setn;

import android.content.Context;
import android.content.SharedPreferences;

import com.evledor.mobile.android.billing.ItemState;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.NoMessageException;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.tracker.TrackerApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The abstract base class that provides the loading and saving, so that activities can share settings between
 * them easily. To use this, the class that extends it must store all settings as values inside the {@link AppSettings} class.
 */
public abstract class PWSharedSettings extends PWActivityBase {
  /**
   * The lock that serializes access to the saving and loading of the prefs.
   */
  private static final Object prefsLock = new Object();

  /**
   * The prefs currently in use.
   */
  private static TreeMap prefsSnapshot = new TreeMap();

  /**
   * Version of the preference file format. Files with an older format get a regenerated deviceId
   * when they are loaded.
   */
  private static final int PREF_FORMAT_VAL = 3;

  /**
   * Set to true once the prefs have been loaded.
   */
  private boolean settingsLoaded;

  //***************************************** Lifecycle Methods *************************************

  /**
   * {@inheritDoc}
   */
  @Override
  protected void init() {
    super.init();

    // Settings load once per instance. markReset clears the flag, so the next init or setup
    // reloads from the file.
    if (!this.settingsLoaded) {
      loadPrefs();

      Logger.logInfo("PWSharedSettings", "PWSharedSettings.init [" + getTag() + "] -- settings loaded.");
      this.settingsLoaded = true;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void setup() {
    super.setup();

    /**
     * Settings are only loaded once here, since this method can be called repeatedly between saves.
     */
    if (!this.settingsLoaded) {
      loadPrefs();

      Logger.logInfo("PWSharedSettings", "PWSharedSettings.setup [" + getTag() + "] -- settings loaded.");
      this.settingsLoaded = true;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void setupDone() {
    super.setupDone();

    // Persists anything changed during setup. saveToPrefs returns early when nothing is dirty, so
    // repeated calls only log.
    savePrefs();

    Logger.logInfo("PWSharedSettings", "PWSharedSettings.setupDone [" + getTag() + "] -- settings saved.");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void markReset() {
    super.markReset();

    // Saved before the flag is cleared, so pending changes reach the file before the next init or
    // setup reloads from it.
    savePrefs();

    this.settingsLoaded = false;

    Logger.logInfo("PWSharedSettings", "PWSharedSettings.reset [" + getTag() + "]");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onBackPressed() {
    // Saved before super, because the default back handling may finish the activity.
    savePrefs();

    super.onBackPressed();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onResume() {
    /**
     * Load prefs on resume. Normally, they should already be loaded and no action is needed.
     */
    loadPrefs();

    // Loading runs before super.onResume, so code reached from the superclass resume sees the
    // loaded values.
    super.onResume();

    Logger.logInfo("PWSharedSettings", "onResume[PWSharedSettings](" + getTag() + ") -- settings (re)loaded?");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onPause() {
    // Saved on every pause, because Android may kill the process after onPause without any later
    // callback.
    savePrefs();

    super.onPause();
    Logger.logInfo("PWSharedSettings", "onPause[PWSharedSettings](" + getTag() + ") -- settings saved.");
  }

  //**************************************** Loading and saving ***********************************

  /**
   * Save the settings to preferences, holding the prefs lock during the save.
   */
  public static void savePrefs() {
    Context context = TrackerApp.getAppContext();

    // A null app context is thrown. Checked exceptions in the block below are only logged.
    if (context == null) {
      throw new BaseRuntimeException("PWSharedSettings.savePrefs - context is null!");
    }

    try {
      if (prefsLock == null) {
        throw new SettingsLockException("savePrefs() - lock was null!");
      }

      /* get exclusive access to the settings during the save */
      synchronized (prefsLock) {
        // saveToPrefs expects this lock to be held. loadPrefs calls it directly under the same
        // lock.
        saveToPrefs(context);
      }

    } catch (RuntimeException re) {
      // Re-throwing any runtime exception
      throw re;

    } catch (Exception ex) {
      // don't quit if you can avoid it
      Logger.logDebug("PWSharedSettings", "savePrefs -- exception: ", ex);
    }
  }

  /**
   * Contains the processing for the saving of the settings. Meant to be called from the public method
   * that sets the lock prior to calling.
   *
   * @param context the context from which this is run
   */
  private static void saveToPrefs(Context context) {
    // Precondition: the caller holds prefsLock.
    AppSettings appSettings = AppSettings.getInstance();

    // nothing to save
    if (!appSettings.hasUnsavedChanges()) {
      Logger.logInfo("PWSharedSettings", "All setting have previously been saved! ... Done");
      // Returning here leaves the loaded flag and the snapshot untouched.
      return;
    }

    // since changes will be saved, mark the settings as loaded
    appSettings.setLoaded(true);

    SharedPreferences prefs = null;
    SharedPreferences.Editor prefsEditor = null;

    prefs = context.getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE);
    // Edits are staged in this editor. If writeChangedSettings throws on an unknown key, apply and
    // resetDirtyState are never reached, so nothing from this batch is stored and every key stays
    // dirty. pref_format is written on every save; a file without it reads back as version 0.
    prefsEditor = prefs.edit();

    // Save version number of preference file
    prefsEditor.putInt("pref_format", PREF_FORMAT_VAL);
    Logger.logInfo("PWSharedSettings", " - pref_format = " + PREF_FORMAT_VAL);

    // Main write method that will write the settings into the Editor
    writeChangedSettings(prefsEditor, appSettings);

    // Apply changes to the SharedPreferences, since commit is blocking.
    prefsEditor.apply();

    // since we've saved all changes reset the settings as such, to avoid a pointless re-save
    appSettings.resetDirtyState();

    // apply above updates the in-memory preferences at once and writes to disk later, so a load
    // right after this sees the new values.
    Logger.logInfo("PWSharedSettings", "Saving prefs... done!");

    refreshSnapshot();
  }

  /**
   * Given an editor and appSettings it works through all the changed keys and writes their values
   * into the editor.
   *
   * @param Editor The SharePreferences editor.
   * @param appSettings The singleton application settings class.
   */
  private static void writeChangedSettings(SharedPreferences.Editor Editor, AppSettings appSettings) {
    List changedKey = null;
    // Changed keys are setter method names, for example "setClubId", which writeSetting maps to a
    // preference key. The list must not be null.
    changedKey = appSettings.getChangedKeys();

    int size = changedKey.size();
    String key;

    for (int i = 0; i < size; i++) {
      key = (String) changedKey.get(i);
      // entries starting with '*', '(' or '#' are not written as settings
      if ((key != null) && (!key.startsWith("*")) && (!key.startsWith("(")) && (!key.startsWith("#"))) {
        // A duplicate key only rewrites the same value, since writeSetting reads the current value
        // from appSettings and not from the list.
        writeSetting(Editor, appSettings, key);
      } else {
        if (key != null)
          Logger.logInfo("PWSharedSettings", "writeChangedSettingValues -- ignoring this method: " + key);
      }
    }
  }


  /**
   * A method for writing a setting to an Editor class for the SharedPreferences class. A setting specific
   * to the item passed into methodName will be written to the SharedPreferences Editor. If a setting is
   * made that isn't known this method will throw an exception.
   *
   * @param Editor The SharePreferences editor.
   * @param appSettings The singleton application settings class.
   * @param methodName The name of the setter that has changed a setting.
   */
  private static void writeSetting(SharedPreferences.Editor Editor, AppSettings appSettings, String methodName) {
    // A null editor, null settings or empty name is skipped with a warning. Only an unknown name
    // throws.
    if (Editor == null || appSettings == null) {
      Logger.logWarning("PWSharedSettings", "writeASetting -- editor or settings were null. Ignoring...");
      return;
    }

    if (methodName == null || methodName.length() == 0) {
      Logger.logWarning("PWSharedSettings", "writeASetting -- methodName is null. Ignoring...");
      return;
    }

    Logger.logInfo("PWSharedSettings", " . attempting to write value set with: '" +methodName+ "'");

    // Preference keys here must match the ones read in loadPrefs, for example "div_id" and
    // "trialPeriodEnd". A mismatched key stores a value that is never read back. A new setter
    // needs a branch here, or saving throws below.
    if (methodName.equals("setDeviceId")) {
      Editor.putString("device_id", appSettings.getDeviceId());

    } else if (methodName.equals("setUserAgent")) {
      // the user agent is not stored

    } else if (methodName.equals("setUserId")) {
      Editor.putString("user_id", appSettings.getUserId());

    } else if (methodName.equals("setPurchaseJson")) {
      Editor.putString("purchase_json", appSettings.getPurchaseJson());

    } else if (methodName.equals("setPurchaseTime")) {
      Editor.putLong("purchase_time", appSettings.getPurchaseTime());

    } else if (methodName.equals("setBillingState")) {
      // Billing and device states are stored as their numeric code, and loadPrefs reads the int
      // back.
      Editor.putInt("billing_state", appSettings.getBillingState().code);

    } else if (methodName.equals("setBillingLastChecked")) {
      Editor.putLong("billing_checked", appSettings.getBillingLastChecked());

    } else if (methodName.equals("setSubscriptionExpiry")) {
      Editor.putLong("subscription_expiry", appSettings.getSubscriptionExpiry());

    } else if (methodName.equals("setMarketAvailable")) {
      Editor.putBoolean("market_available", appSettings.isMarketAvailable());

    } else if (methodName.equals("setExpiryAllowed")) {
      Editor.putBoolean("expiry_allowed", appSettings.isExpiryAllowed());

    } else if (methodName.equals("setTrialEndTime")) {
      Editor.putLong("trialPeriodEnd", appSettings.getTrialEndTime());

    } else if (methodName.equals("setTrackingId")) {
      Editor.putString("tracking_id", appSettings.getTrackingId());

    } else if (methodName.equals("setTrackingEnabled")) {
      Editor.putBoolean("tracking_enabled", appSettings.isTrackingEnabled());

    } else if (methodName.equals("setTrackingRate")) {
      Editor.putLong("tracking_rate", appSettings.getTrackingRate());

    } else if (methodName.equals("setClubId")) {
      int club = appSettings.getClubId();
      Editor.putInt("club_id", club);
      Logger.logInfo("PWSharedSettings", "writeASetting -- setClubId: " +club);

    } else if (methodName.equals("setRaceId")) {
      int race = appSettings.getRaceId();
      Editor.putInt("race_id", race);
      Logger.logInfo("PWSharedSettings", "writeASetting -- setRaceId: " +race);

    } else if (methodName.equals("setDivisionId")) {
      int division = appSettings.getDivisionId();
      Editor.putInt("div_id", division);
      Logger.logInfo("PWSharedSettings", "writeASetting -- setDivisionId: " +division);

    } else if (methodName.equals("setName")) {
      Editor.putString("name", appSettings.getName());

    } else if (methodName.equals("setDeviceIdState")) {
      Editor.putInt("device_id_state", appSettings.getDeviceState().code);

    } else if (methodName.equals("setServiceVersion")) {
      int version = appSettings.getServiceVersion();
      Editor.putInt("service_version", version);
      Logger.logInfo("PWSharedSettings", "writeASetting -- setServiceVersion: " +version);

    } else if (methodName.equals("setRaceStartTime")) {
      long rstart = appSettings.getRaceStartTime();
      Editor.putLong("race_start", rstart);
      Logger.logInfo("PWSharedSettings", "writeASetting -- setRaceStartTime: " +rstart);

    } else if (methodName.equals("setRaceEndTime")) {
      long rend= appSettings.getRaceEndTime();
      Editor.putLong("race_end", rend);
      Logger.logInfo("PWSharedSettings", "writeASetting -- setRaceEndTime: " +rend);

    } else if (methodName.equals("setTrackingText")) {
      Editor.putString("tracking_text", appSettings.getTrackingText());

    } else {
      // An unknown setting was changed. This needs to fail loudly.
      String msg = "PWSharedSettings.writeASetting -- unknown methodName: " + methodName;
      Logger.logWarning("PWSharedSettings", "About to throw runtime exception for this:" + msg);
      // This must be unchecked, since writeSetting declares no throws. So it escapes the catch
      // blocks of savePrefs and loadPrefs.
      throw new NoMessageException(msg);
    }
  }

  /**
   * Load preferences from the {@link SharedPreferences}.
   * <p/>
   * If the stored preference file has an older format, the deviceId is reset to "new" so that it
   * gets regenerated. Unsaved changes are saved before loading.
   */
  public static void loadPrefs() {
    // Starts true, and every branch except an older format clears it. With PREF_FORMAT_VAL 3, a
    // stored 0, 3 or 4 keeps the id, while a stored 2 resets it to "new".
    boolean deleteDeviceId = true;

    Context context = TrackerApp.getAppContext();
    // The context is dereferenced here, so getAppContext must be non-null before any load.
    String activityName = "Loading prefs for: " +Logger.simplifyClassName(context.getClass().getName())+ "...";

    Logger.logVerbose("PWSharedSettings", activityName);

    try {
      if (prefsLock == null) {
        throw new SettingsLockException("loadPrefs() - lock was null!");
      }

      /* get exclusive access to the settings during the load */
      synchronized (prefsLock) {
        AppSettings appSettings = AppSettings.getInstance();

        // check for unsaved items
        if (appSettings.hasUnsavedChanges()) {
          // Unsaved changes are written first; otherwise the reload below would overwrite them
          // with the older stored values.
          List changedKeys = appSettings.getChangedKeys();

          if (changedKeys.size() > 0) {
            Logger.logUnconditional("PWSharedSettings", "WARNING: There were unsaved settings, which should have been saved before loading!");
            Logger.logUnconditional("PWSharedSettings", "WARNING: unsaved setting include: " + changedKeys.toString());

            // The lock is already held, so saveToPrefs is called directly.
            saveToPrefs(context);   // save if there were any dirty

            Logger.logUnconditional("PWSharedSettings", "Values have been saved");
          }

        }

        // nothing to load
        if (!appSettings.isReady()) {
          // Go ahead and refresh the prefSnapshot.
          refreshSnapshot();
          // markNotReady below clears isReady after a load, so later calls return here and only
          // refresh the snapshot.
          Logger.logInfo("PWSharedSettings", "All setting have previously been loaded! ... Done");
          return;
        }

        SharedPreferences prefs = null;

        prefs = context.getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE);

        // 0 is the default for a missing key, meaning a file never written by saveToPrefs.
        int prefVer = prefs.getInt("pref_format", 0);

        if (prefVer == 0) {
          Logger.logVerbose("PWSharedSettings", "No pref version # -- newly created perhaps?");
          deleteDeviceId = false;

        } else if (PREF_FORMAT_VAL != prefVer) {
          Logger.logVerbose("PWSharedSettings", "Version # (" + prefVer + ") < > current version: (" + PREF_FORMAT_VAL + ") -- upgrading?");

          // only an older format requests a new device id
          if (PREF_FORMAT_VAL > prefVer) {
            Logger.logVerbose("PWSharedSettings", "requesting regeneration of device id");
          } else {
            deleteDeviceId = false;
          }

        } else {
          deleteDeviceId = false;
        }

        String id = prefs.getString("device_id", "new");

        // An id of 256 characters or more becomes "new", as does any id from an older format. For
        // example, a 300-character id is replaced.
        id = ((id.length() >= 256) || deleteDeviceId) ? "new" : id;

        appSettings.setDeviceId(id);
        // The user agent is never written by writeSetting, so it is rebuilt from the context on
        // every load.
        appSettings.setUserAgent("ANDR_TRK", context);
        // These defaults apply only when the key is absent from the file.
        appSettings.setUserId(prefs.getString("user_id", "BOGUS USER ID") );
        appSettings.setPurchaseJson2(prefs.getString("purchase_json", "{}"));
        appSettings.setPurchaseTime2(prefs.getLong("purchase_time", 0));
        appSettings.setBillingState2(prefs.getInt("billing_state", AppSettings.UNKNOWN_BILLING_STATE));
        appSettings.setBillingLastChecked2(prefs.getLong("billing_checked", 0));
        appSettings.setSubscriptionExpiry2(prefs.getLong("subscription_expiry", 0));
        appSettings.setMarketAvailable2(prefs.getBoolean("market_available", false));
        appSettings.setExpiryAllowed2(prefs.getBoolean("expiry_allowed", true));
        appSettings.setTrialEndTime2(prefs.getLong("trialPeriodEnd", 0));
        appSettings.setTrackingId(prefs.getString("tracking_id", "new"));
        appSettings.setTrackingEnabled(prefs.getBoolean("tracking_enabled", false));
        appSettings.setTrackingRate(prefs.getLong("tracking_rate", 300000));   // 5 minutes
        appSettings.setClubId(prefs.getInt("club_id", -2));
        appSettings.setRaceId(prefs.getInt("race_id", -1));
        appSettings.setDivisionId(prefs.getInt("div_id", -1));
        appSettings.setName(prefs.getString("name", ""));

        Logger.logInfo("PWSharedSettings", "Loading prefs... done!");
        // markNotReady is called mid-load. The reads after it still complete in this call; only
        // later calls skip loading.
        appSettings.markNotReady();
        // fromCode receives the int stored from RegistrationState.code in writeSetting.
        appSettings.setDeviceState( RegistrationState.fromCode(prefs.getInt("device_id_state", AppSettings.INVALID_DEVICE_STATE)) );
        appSettings.setServiceVersion (prefs.getInt("service_version", 0));
        appSettings.setRaceStartTime( prefs.getLong("race_start", -1));
        appSettings.setRaceEndTime( prefs.getLong("race_end", 0));
        appSettings.setTrackingText ( prefs.getString("tracking_text", "... Please wait ..."));

        refreshSnapshot();

        // if there are unsaved changes for some reason save again
        if (appSettings.hasUnsavedChanges()) {
          Logger.logVerbose("PWSharedSettings", "Loading prefs... request to save un-saved changes");
          // savePrefs re-enters prefsLock. Java monitors allow that on the same thread, so this
          // does not deadlock.
          savePrefs();
        }
      }

    } catch (RuntimeException re ) {
        // Re-throwing any runtime exception
        throw re;

    } catch (Exception exception) {
        // don't kill the app if you can avoid it
      Logger.logDebug("PWSharedSettings", "loadPrefs -- exception occurred", exception);
    }


  }

  /**
   * Refreshes the snapshot of the settings.
   *
   * Note: This also gets called on load if the settings are already loaded.
   */
  public static void refreshSnapshot() {
    /* snapshot filling and logging is disabled */
    fillSnapshot(false);
  }

  /**
   * Fills the snapshot with all setting values and logs them, when fill is true.
   */
  public static void fillSnapshot(boolean fill) {
    // With fill false nothing runs, so prefsSnapshot keeps its last contents and stays empty if
    // never filled. Each fill overwrites the same keys, and the TreeMap logs them in key order.
    if (fill) {
      prefsSnapshot.put("pref_format", String.valueOf(PREF_FORMAT_VAL));

      AppSettings appSettings = AppSettings.getInstance();

      String str = appSettings.getDeviceId();
      prefsSnapshot.put("device_id", str);

      str = appSettings.getUserAgent();
      prefsSnapshot.put("user_agent", str);

      str = appSettings.getUserId();
      prefsSnapshot.put("user_id", str);

      str = appSettings.getPurchaseJson();
      prefsSnapshot.put("purchase_json", str);

      long aLong = appSettings.getPurchaseTime();
      str = Long.toString(aLong);
      prefsSnapshot.put("purchase_time", str);

      // The snapshot keeps the toString of the states, not the numeric codes stored in the
      // preferences, so its values are for logging only.
      ItemState item = appSettings.getBillingState();
      str = item.toString();
      prefsSnapshot.put("billing_state", str);

      aLong = appSettings.getBillingLastChecked();
      str = Long.toString(aLong);
      prefsSnapshot.put("billing_checked", str);

      aLong = appSettings.getSubscriptionExpiry();
      str = Long.toString(aLong);
      prefsSnapshot.put("subscription_expiry", str);

      boolean aBoolean = appSettings.isMarketAvailable();
      str = Boolean.toString(aBoolean);
      prefsSnapshot.put("market_available", str);

      aBoolean = appSettings.isExpiryAllowed();
      str = Boolean.toString(aBoolean);
      prefsSnapshot.put("expiry_allowed", str);

      aLong = appSettings.getTrialEndTime();
      str = Long.toString(aLong);
      prefsSnapshot.put("trialPeriodEnd", str);

      str = appSettings.getTrackingId();
      prefsSnapshot.put("tracking_id", str);

      aBoolean = appSettings.isTrackingEnabled();
      str = Boolean.toString(aBoolean);
      prefsSnapshot.put("tracking_enabled", str);

      aLong = appSettings.getTrackingRate();
      str = Long.toString(aLong);
      prefsSnapshot.put("tracking_rate", str);

      int aInt = appSettings.getClubId();
      str = Integer.toString(aInt);
      prefsSnapshot.put("club_id", str);

      aInt = appSettings.getRaceId();
      str = Integer.toString(aInt);
      prefsSnapshot.put("race_id", str);

      aInt = appSettings.getDivisionId();
      str = Integer.toString(aInt);
      prefsSnapshot.put("div_id", str);

      str = appSettings.getName();
      prefsSnapshot.put("name", str);

      RegistrationState regState = appSettings.getDeviceState();
      str = regState.toString();
      prefsSnapshot.put("device_id_state", str);

      aInt = appSettings.getServiceVersion();
      str = Integer.toString(aInt);
      prefsSnapshot.put("service_version", str);

      aLong = appSettings.getRaceStartTime();
      str = Long.toString(aLong);
      prefsSnapshot.put("race_start", str);

      aLong = appSettings.getRaceEndTime();
      str = Long.toString(aLong);
      prefsSnapshot.put("race_end", str);

      str = appSettings.getTrackingText();
      prefsSnapshot.put("tracking_text", str);

      /* start debug specific logging */
      Iterator prefsItr = null;
      Map.Entry prefsItem = null;

      Logger.logInfo("PWSharedSettings", "PWSharedSettings.logPrefs() --");

      prefsItr = prefsSnapshot.entrySet().iterator();

      while (prefsItr.hasNext()) {
          prefsItem = (Map.Entry) prefsItr.next();

          String key = (String) prefsItem.getKey();
          String val = (String) prefsItem.getValue();

        Logger.logInfo("PWSharedSettings", " - " +key+ " = " +val);
      }

    // Logs the keys still dirty at the time of the fill.
    ArrayList changeKeys = appSettings.getChangedKeys();

    Logger.logInfo("PWSharedSettings", "PWSharedSettings.logPrefs() -- dirty list: " + changeKeys.toString());


    }
  }

}
