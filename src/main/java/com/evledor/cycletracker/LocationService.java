package com.evledor.cycletracker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Debug;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.util.DeviceUtils;
import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.UrlFetcher;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Background service class for doing Cycle Tracker work
 */
public class LocationService extends Service {

  private static final String TAG_SVC = "CycleService";
  private static final String TAG_SMPL = "Sample";
  private static final String TAG_GPS = "T-gps";

  private static final int SVC_VERSION = 1;

  /**
   * Default sampling interval of 300000 ms, which is five minutes. It applies when no
   * "tracking_rate" preference is stored.
   */
  private long defaultRateMillis = 300000;

  /**
   * The location manager uses this as its update interval, and the worker thread sleeps this long
   * after a successful send.
   */
  long updateRateMillis = defaultRateMillis;

  private static final String PREFS_NAMESPACE_STR = "TrackerPrefsFile"; // Shared Prefs NS

  public void printSummary() {
    emit("- Service Summary -");

    emit(String.format("Version: %1$s", SVC_VERSION));
    emit(String.format("Track: %1$s", trackingId));

    String s = String.format("Status: %1$s and %2$s", trackingEnabled ? "enabled" : "disabled",
        trackingActive ? "active" : "inactive");

    emit(s);
    Logger.logUnconditional(TAG_SVC, "serviceSummary -- " + s);

    emit(String.format("Thread: %1$s", running ? "running" : "not running"));
    emit(String.format("Update: %1$d seconds", (updateRateMillis / 1000)));
    emit(String.format("Queued: %1$d samples", queuedSamples.size()));
    emit(String.format("RecvAt: %1$d", lastReceivedAt / 1000));
    emit(String.format("SentAt: %1$d", (lastSentAt / 1000)));
    emit(String.format("Conxn:  %1$s", connected ? "connected" : "not connected"));


    emit("- Race Summary -");

    emit(String.format("StrtAt: %1$d", raceStart));
    emit(String.format("Strtd?: %1$s", isRaceStarted()));
    emit(String.format("EndAt:  %1$d", raceEnd));
    final long ns = raceEnd - nowSeconds();
    emit(String.format("Ended?: %1$s (ends in %2$s seconds)", isRaceEnded(), ns));
    emit(String.format("SmplSnt: %1$d", samplesSent));
  }

  /**
   * Sets the App/Service connected state and reports it to the app.
   *
   * @param connected
   */
  final void setConnected(boolean connected) {
    this.connected = connected;
    Logger.logVerbose(TAG_SVC, "Changing 'setConnected' to: " + connected);
    reportConnectionChange(this.connected);
  }

  private boolean isConnected() {
    return connected;
  }


  /**
   * Save the current update rate/interval
   */
  void saveTrackingRate(long rate) {
    Logger.logInfo(TAG_SVC, "saveTrackingRatePref = " + rate);

    SharedPreferences pref = getSharedPreferences(PREFS_NAMESPACE_STR, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();

    editor.putLong("tracking_rate", rate);

    editor.commit();

    // The local preference was already committed above. A failure in AppSettings is only logged,
    // so the stored value stays.
    try {
      AppSettings sh = AppSettings.getInstance();
      sh.setTrackingRate(rate, false);
    } catch (Exception ex) {
      Logger.logDebug(TAG_SVC, "problem in saveTrackingRatePref", ex);
    }
  }

  /**
   * Save the current tracking enabled state
   */
  void saveTrackingEnabled(boolean enabled) {
    Logger.logInfo(TAG_SVC, "saveTrackingEnabledPref = " + enabled);

    SharedPreferences pref = getSharedPreferences(PREFS_NAMESPACE_STR, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();

    editor.putBoolean("tracking_enabled", enabled);

    editor.commit();

    try {
      AppSettings sh = AppSettings.getInstance();
      sh.setTrackingEnabled(enabled, false);
    } catch (Exception ex) {
      Logger.logDebug(TAG_SVC, "problem in saveTrackingEnabledPref", ex);
    }
  }

  /**
   * This follows the other save methods: write the local preference, then mirror it to
   * AppSettings, logging any error.
   */
  void saveServiceVersion(int version) {
    Logger.logInfo(TAG_SVC, "saveServiceVersionPref = " + version);

    SharedPreferences pref = getSharedPreferences(PREFS_NAMESPACE_STR, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();

    editor.putInt("service_version", version);

    editor.commit();

    try {
      AppSettings sh = AppSettings.getInstance();
      sh.setServiceVersion(version, false);
    } catch (Exception ex) {
      Logger.logDebug(TAG_SVC, "problem in saveServiceVersionPref", ex);
    }
  }

  /**
   * Both times are in seconds since the epoch, as setRaceTimes produces them.
   */
  void saveRaceTimes(long startTime, long endTime) {
    Logger.logInfo(TAG_SVC, "saveRaceTimePrefs ; startTime: " + startTime + " endTime: " + endTime);

    SharedPreferences pref = getSharedPreferences(PREFS_NAMESPACE_STR, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();

    editor.putLong("race_start", startTime);
    editor.putLong("race_end", endTime);

    editor.commit();

    try {
      AppSettings sh = AppSettings.getInstance();
      sh.setRaceStartTime(startTime, false);
      sh.setRaceEndTime(endTime, false);
    } catch (Exception ex) {
      Logger.logDebug(TAG_SVC, "problem in saveRaceTimePrefs", ex);
    }
  }

  /**
   * Adjust the frequency/rate at which we request our loc mgr to send us updates..
   */
  void setRate(long rate) {
    boolean changed = false;


    // A request below 15000 ms is raised to 15000, so 5000 becomes 15000.
    if (rate < MIN_TRACKING_PERIOD) {
      Logger.logDebug(TAG_SVC,
          "setRate -- requeseted update rate too frequent. Using minimum update rate (msec): "
              + MIN_TRACKING_PERIOD);
      rate = MIN_TRACKING_PERIOD;
    }

    Logger.logInfo(TAG_SVC, "setRate -- updateRateMillis: " + rate);

    // The comparison runs after clamping, so two requests below the minimum count as unchanged.
    changed = updateRateMillis != rate;
    updateRateMillis = rate;

    if (changed) {
      saveTrackingRate(updateRateMillis);
    } else {
      emit("New rate unchanged (ignoring): " + updateRateMillis);
    }

    emit(String.format("rate(sec): %1$d", (updateRateMillis / 1000)));

    /* if tracking is active, restart with new rate... */
    if (changed && trackingActive) {
      Logger.logInfo(TAG_SVC, "setRate -- now re-starting tracking");

      // Turning tracking off and on again re-requests updates with the new interval. This only
      // happens when tracking is already active, so an idle service stays idle.
      setTrackingActive(false);
      setTrackingActive(true);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    saveServiceVersion(SVC_VERSION);

    Logger.logUnconditional(TAG_SVC, "onCreate -- Service: CycleService starting ; version: "
        + SVC_VERSION);

    Debug.isDebuggerConnected();

    /* register the service with the Activity/UI (local broadcast -- service side) for
                  all the 'action strings' identified in the filter... */
    registerReceiver();

    /* enable the background thread that does our HTTP request work... */
    startWorkerThread();

    // Restore preferences
    SharedPreferences settings = getSharedPreferences(PREFS_NAMESPACE_STR, Context.MODE_PRIVATE);
    boolean trackingEnabled = settings.getBoolean("tracking_enabled", false); // false is default...
    // A missing preference gives null here, which replaces the initial "".
    trackingId = settings.getString("tracking_id", null); // null is default...

    updateRateMillis = settings.getLong("tracking_rate", defaultRateMillis);
    userAgent = settings.getString("user_agent", null); // null is default...

    Logger.logInfo(TAG_SVC, "onCreate -- read settings: trackingEnabled[" + trackingEnabled
        + "], trackingId[" + trackingId + "], trackingRate[" + updateRateMillis + "], userAgent["
        + userAgent + "]");

    // retrieve race start/end race times

    clearRaceTimes();
    // Race times are restored before tracking state is applied, so a stored race that is still
    // running lets tracking resume. A value of -1 marks an unset time.
    raceStart = settings.getLong("race_start", -1);
    raceEnd = settings.getLong("race_end", -1);

    // This must come after registerReceiver(), which sets locationManager for setTrackingActive.
    // The field trackingEnabled is still false at this point, so a stored true is not dismissed as
    // no change.
    setTrackingEnabled(trackingEnabled);
  }


  private LocalBroadcastManager broadcastManager;
  private LocationManager locationManager = null;

  private ServiceReceiver actionReceiver = new ServiceReceiver(this);
  private GpsListener locationListener = new GpsListener(this);

  /**
   * Sets up the listener for messages from the UI (Activity part of this app)
   */
  private void registerReceiver() {

    // This guard means repeated calls register the receiver only once.
    if (locationManager == null) {
      // get the manager for identifying location providers

      locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    /* register the service with the Activity/UI (local broadcast -- service side) for
          the 'action string' identified in the filter...
        */

      broadcastManager = LocalBroadcastManager.getInstance(this);

      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.evledor.cyclettracker.action.setRate");
      intentFilter.addAction("com.evledor.cyclettracker.action.setTrackingEnabled");
      intentFilter.addAction("com.evledor.cyclettracker.action.serviceSummary");
      intentFilter.addAction("com.evledor.cyclettracker.action.setConnected");
      intentFilter.addAction("com.evledor.cyclettracker.action.setRaceTimes");

      broadcastManager.registerReceiver(actionReceiver, intentFilter);
    }
  }

  /**
   * Thread that manages the queue that holds all the coordinates (samples) to send to the server
   */
  private Thread workerThread = null;

  private void startWorkerThread() {

    // At most one worker thread is created per service instance.
    if (workerThread == null) {
      workerThread = new Thread(new SampleSendLoop(this)); // pass service ref to thread class
      workerThread.start();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      try {
        // getStringExtra returns null when the extra is absent, and that null replaces the user
        // agent read from preferences.
        userAgent = intent.getStringExtra("com.evledor.cycletracker.LocationService.userAgent");
      } catch (Exception ex) {
        Logger.logDebug(TAG_SVC, "onStartCommand -- problem getting useragent", ex);
      }
    }

    // With START_STICKY the system may restart the service with a null intent, which is why the
    // null check above exists.
    return START_STICKY;
  }

  volatile boolean running = true;

  /**
   * Called when the service is going away...
   */
  @Override
  public void onDestroy() {
    // GPS updates and the app's broadcasts stop here; the stored enabled state stays for a restart.
    setTrackingActive(false);
    broadcastManager.unregisterReceiver(actionReceiver);
    try {
      running = false;
      // The worker is not interrupted, so join returns only after its current sleep ends. That can
      // take up to updateRateMillis.
      workerThread.join();
      workerThread = null;

      Logger.logVerbose(TAG_SVC, "onDestroy -- service dead");
    } catch (InterruptedException e) {
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the UI talks to the service through local broadcasts.
    return null;
  }


  // Logs a diagnostic message
  public void emit(String msg) {
    Logger.logInfo("LCS.emit", msg);
  }

  /**
   * Indicates to the App that the WebView should call the javascript method named as specified.
   * Supply optional json param value.
   */
  public void sendCallback(String callbackStr, String jsonStr) {

    // Callbacks and alerts are dropped while disconnected. reportConnectionChange and reportStatus
    // broadcast regardless.
    if (!isConnected())
      Logger.logVerbose(TAG_SVC, "callback -- app not connected. Igoring...");
    else {
      Intent intent = new Intent();

      intent.setAction("com.evledor.cyclettracker.action.callback");
      intent.putExtra("name", callbackStr);
      intent.putExtra("json", jsonStr);

      Logger.logInfo(TAG_SVC, "callback requested -- name:" + callbackStr + " ; json: " + jsonStr);

      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Indicates to the App that a Message/Alert should be shown to the user...
   *
   * @param titleStr title for the Alert Dialog
   * @param msgStr   message (text body) for the Alert Dialog
   */
  public void sendAlert(String titleStr, String msgStr) {

    if (!isConnected())
      Logger.logWarning(TAG_SVC, "alert -- app not connected. Igoring...");
    else {
      Intent intent = new Intent();

      intent.setAction("com.evledor.cyclettracker.action.alert");
      intent.putExtra("title", titleStr);
      intent.putExtra("message", msgStr);

      Logger.logInfo(TAG_SVC, "alert requested -- title:" + titleStr + " ; message: " + msgStr);

      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Indicates to the App that a Message/Alert should be shown to the user, with special callback
   * parameter. Special case is when gps off...
   *
   * @param titleStr title for the Alert Dialog
   * @param msgStr   message (text body) for the Alert Dialog
   */
  public void sendAlertWithCallback(String titleStr, String msgStr, String customCallbackName) {

    if (!isConnected())
      Logger.logWarning(TAG_SVC, "alert -- app not connected. Igoring...");
    else {
      Intent intent = new Intent();

      intent.setAction("com.evledor.cyclettracker.action.alert");
      intent.putExtra("title", titleStr);
      intent.putExtra("message", msgStr);
      intent.putExtra("callback", customCallbackName);

      Logger.logInfo(TAG_SVC, "alert requested -- title:" + titleStr + " ; message: " + msgStr +
          " ; callback: " + customCallbackName);

      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Indicates to the App the current tracking state. Typically after the service has responded to
   * a request change...
   *
   * @param trackingEnabled state of the tracker
   */
  public void reportTrackingChange(boolean trackingEnabled) {

    if (!trackingEnabled) {
      // This clears race times in memory only; the stored race_start and race_end keep their
      // values.
      clearRaceTimes();
      printSummary();
    }

    if (!isConnected())
      Logger.logWarning(TAG_SVC, "reportTrackingChange -- app not connected. Igoring...");

    else {
      Intent intent = new Intent();

      intent.setAction("com.evledor.cyclettracker.action.reportTrackingEnabled");
      intent.putExtra("reportTrackingEnabled.state", trackingEnabled);

      Logger.logInfo(TAG_SVC, "reportTrackingChange requested -- enabled:" + trackingEnabled);

      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Indicates to the App the current connection state and whether a race is in progress.
   *
   * @param connected connection state
   */
  private void reportConnectionChange(boolean connected) {

    // Unlike callbacks and alerts, this broadcast goes out whatever the connection state.
    if (!isConnected())
      Logger.logWarning(TAG_SVC,
          "reportConnectionChange -- app may not be connected. We'll try anyway");

    Intent intent = new Intent();

    intent.setAction("com.evledor.cyclettracker.action.reportConnectionChange");
    intent.putExtra("reportConnectionChange.state", connected);

    boolean inProg = isRaceInProgress();
    intent.putExtra("reportConnectionChange.raceInProgress", inProg);

    Logger.logInfo(TAG_SVC, "reportConnectionChange requested -- connected: " + connected +
        " ; inProgress: " + inProg);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Indicates to the App/WebView current tracking state and number of samples queued to send at the
   * next available opportunity.
   *
   * @param statusStr optional status text appended to the summary
   */
  private void reportStatus(String statusStr) {

    if (!isConnected())
      Logger.logWarning(TAG_SVC, "reportStatus -- app may not be connected. We'll try anyway");

    Intent intent = new Intent();
    intent.setAction("com.evledor.cyclettracker.action.reportStatus");

    boolean inProg = isRaceInProgress();
    // Seconds until raceEnd; the value is negative once the end has passed.
    final long ns = raceEnd - nowSeconds();

    String s = "";

    s += (inProg ? "Time: [..E] ; " : "Time: []. ");
    s += (trackingActive ? "Trk On ; " : "Trk Off ; ");
    s += "Upd(s): " + (updateRateMillis / 1000);
    s += " ; ";

    if (inProg)
      s += "ends in " + ns + " secs. ";

    if (statusStr != null)
      s += "\n" + statusStr;

    // provide the status/summary as a text string as a qualified extra.... Send intent via broadcast...
    intent.putExtra("reportStatus.message", s);

    Logger.logInfo(TAG_SVC, "reportStatus requested -- message: " + s);

    broadcastManager.sendBroadcast(intent);
  }

  private List<LocationSample> queuedSamples = new ArrayList<>();
  private List<LocationSample> incomingSamples = new ArrayList<>();

  private long lastReceivedAt = 0;
  private long lastSentAt = 0;
  private boolean connected = false;
  private String userAgent = null;

  private long raceStart = -1;
  private long raceEnd = -1;
  private long samplesSent = 0;

  /**
   * A null sample means flush: everything in incomingSamples moves to queuedSamples in arrival
   * order. Being synchronized, a flush and an add never interleave.
   */
  public synchronized void addSample(LocationSample sample) {
    if (sample != null) {
      incomingSamples.add(sample);
    } else {
      // flush incoming to waiting...
      queuedSamples.addAll(incomingSamples);
      incomingSamples.clear();
    }
  }

  /**
   * sample must be non-null when tracking is active and a race is in progress, because its fields
   * are read.
   */
  public void updateCoordinates(LocationSample sample) {

    if (trackingActive) {
      /* depending on state of tracking and race... */

      if (isRaceInProgress() || isPaused()) {

        /* Race in progress: records coordinates... */

        {
          final String onGps = String.format(Locale.US, "lat=%1$2.5f lon=%2$3.5f", sample.latitude,
              sample.longitude);
          // only queue a sample if enough time has passed since the last one
          if (sample.time >= lastReceivedAt + (updateRateMillis * 0.75)) {
            lastReceivedAt = sample.time;

            addSample(sample);

            Logger.logUnconditional(TAG_GPS, String.format("Adding sample %1$s", onGps));
            reportStatus("uc: ** Adding Sample **");
          } else {
            Logger.logInfo(TAG_GPS, String.format("Skipped sample %1$s (update too soon)", onGps));
          }
        }
      } else {
        /* Race over/not in progress: disable tracking... */
        if (isRaceEnded()) {
          // An ended race turns tracking off and stores false.
          disableTracking();
        }
      }
    } else {
      Logger.logVerbose(TAG_SVC, "updateCoordinates -- tracking not active. Ignoring sample...");
      reportStatus("uc: tracking off; (not active)");
    }
  }

  /*
   * Refresh the user-agent string from the app settings when connected.
   */
  private String refreshUserAgent() {
    // The value is refreshed only while connected. Otherwise the last value, from preferences or
    // the start intent, is returned.
    if (isConnected())
      userAgent = AppSettings.getInstance().getUserAgent();
    return userAgent;
  }

  private boolean fetchUrl(final String urlTemplate, final String gpsSuccessCallback,
                           final String gpsFailureCallback, boolean sendUserAgent) {
    boolean success = false;

    String requestedURLStr = null;

    try {
      // The decoded form is used only for log text; UrlFetcher receives the original template.
      requestedURLStr = URLDecoder.decode(urlTemplate, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    } finally {
      // A return inside finally discards any exception from decode, including
      // IllegalArgumentException on a malformed % escape. The method then returns false.
      if (requestedURLStr == null) {
        Logger.logInfo(TAG_SVC, "request -- failed to decode url");
        emit("FAILED: <br>Failed to decode url");
        return success;
      }
    }

    try {
      Logger.logUnconditional(TAG_SMPL, String.format("GET %1$s", requestedURLStr));

      // Sample uploads pass false, so they send no user agent.
      String userAgent = sendUserAgent ? refreshUserAgent() : null;
      String result = UrlFetcher.fetchUrl(this, urlTemplate, userAgent);

      Logger.logUnconditional(TAG_SMPL, String.format("GOT %1$s", result));

      sendCallback(gpsSuccessCallback, result);
      // Success means UrlFetcher returned without throwing. The success or failure callback
      // reaches the app only when connected.
      success = true;
    } catch (Exception ex) {
      Logger.logUnconditional(TAG_SMPL, String.format("FAILED %1$s\n%2$s", requestedURLStr,
          ex.toString()));
      sendCallback(gpsFailureCallback, "");
    }

    return success;
  }

  private String describeQueue() {
    int queued = queuedSamples.size();

    return (queued > 0) ? queued + " samples to send" : "No samples queued";
  }

  public void sendQueuedSamples() {
    Logger.logInfo(TAG_GPS, "sendQueuedSamples - starting...");

    // collect (from incoming to waiting)
    addSample(null);

    // The iterator is taken after the flush, so flushed samples are included. Samples added during
    // the pass wait in incomingSamples until the next one.
    Iterator<LocationSample> iterator = queuedSamples.iterator();

    int samples = queuedSamples.size();

    if (samples > 0) {
      int sent = 0;

      Logger.logInfo(TAG_GPS, "sendQueuedSamples -- samples to send: " + samples);

      Locale locale = Locale.US;
      while (iterator.hasNext()) {
        LocationSample s = iterator.next();

        // Time is in seconds, and latitude and longitude are scaled by 100000 and truncated. Time
        // 1500000000000 ms, lat 12.5 and lon -45.25 give "1500000000+1250000-04525000".
        String fmt = "%1$d%2$+08d%3$+09d";
        String samp = String.format(locale, fmt, (int) (s.time / 1000), (int) (s.latitude * 100000),
            (int) (s.longitude * 100000));
        String encSample = null;

        try {
          encSample = URLEncoder.encode(samp, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        } finally {
          if (encSample == null) {
            Logger.logWarning(TAG_GPS, "Unable to encode location");
            emit("FAILED: <br>Failed to encode location");
            // An encoding failure abandons the whole pass, and the sample stays queued.
            return;
          }
        }

        final String tmpl = "https://tracking.example/tk/%1$szRTA!?id=%2$s&deviceUID=%3$s";
        String urlStr = String.format(tmpl, encSample, trackingId, deviceUid);
        if (fetchUrl(urlStr, "gpsSuccess", "gpsFailure", false)) {
          // for log
          emit(String.format("Sent %1$s", samp));

          lastSentAt = System.currentTimeMillis();

          // A sample is removed only after a confirmed send, so a failed one is retried first on
          // the next pass.
          iterator.remove();
          samplesSent++;
          // This stays true until setRaceTimes changes the times; a failed send does not clear it.
          lastSendSucceeded = true;

          reportStatus("sqs: " + describeQueue() + " ; last send successful");

          sent++;
        } else {
          // for log
          emit(String.format("failed %1$s", samp));
          reportStatus("sqs: " + describeQueue() + " ; last send failed");
          // stop at the first failed send; the rest stay queued
          break;
        }
      }

      if (DeviceUtils.isNotSupported()) {
        // The count is taken before sending. For example, 3 queued with 1 sent leaves 2 unsent.
        int remaining = samples - sent;
        String explan = (remaining == 0) ? "All queued samples sent"
            : String.format("Sent %1$d samples, %2$d samples unsent", sent, remaining);
        Logger.logVerbose(TAG_SVC, "sendQueuedSamples -- " + explan);

        printSummary();
      }
    } else {
      Logger.logVerbose(TAG_GPS, "sendQueuedSamples -- NO samples to send");

      reportStatus("sqs: " + describeQueue());
    }
  }

  /**
   * Failure to start (or other fatal error)...
   */
  public void notifyTrackingFailed() {
    // This is a no-op when tracking is already disabled, as after a failed start; the callback is
    // sent either way.
    setTrackingEnabled(false);

    sendCallback("trackingFailed", "");
  }

  public void failTracking(String message) {
    sendAlert("Ride Monitor", message);

    // convenience to turn send off
    notifyTrackingFailed();
  }

  private void reportTrackingDisabled() {
    sendCallback("trackingDisabled", "");
  }

  private void disableTracking() {
    // The value is stored here and again inside setTrackingEnabled when the state changes.
    saveTrackingEnabled(false);

    setTrackingEnabled(false);

    sendCallback("trackingDisabled", "");
  }

  boolean trackingEnabled = false;
  private boolean trackingActive = false;

  /**
   * Turn sampling on or off
   */
  public void setTrackingEnabled(boolean requestedState) {
    // do not start tracking if the race has ended

    if (requestedState && isRaceEnded()) {
      // DO NOT START!
      reportTrackingDisabled();
    }

    else if (trackingEnabled == requestedState) {
      Logger.logInfo(TAG_SVC, "setTrackingEnabled = " + requestedState + " < No change; Exiting");
    } else {
      Logger.logInfo(TAG_SVC, "setTrackingEnabled = " + requestedState);

      // The field takes the state actually reached, not the one requested, so a failed start
      // stores false.
      trackingEnabled = setTrackingActive(requestedState);

      saveTrackingEnabled(trackingEnabled);

      // This is reached when GPS could not be started, for example when it is disabled or absent.
      if (requestedState && !trackingEnabled) {
        Logger.logInfo(TAG_SVC,
            "setTrackingEnabled - failed to set requested state: " + requestedState);

        notifyTrackingFailed();
      }

      String s = "Tracking " + (trackingEnabled ? "enabled" : "disabled");

      emit(s);

      reportTrackingChange(trackingEnabled);

      Logger.logInfo(TAG_SVC, s);

      reportStatus("Tracking toggled");
    }
  }

  /**
   * Returns the resulting active state. When the state already matches, the location manager is
   * left untouched.
   */
  final boolean setTrackingActive(boolean requestedState) {
    if (trackingActive == requestedState) {
      Logger.logInfo(TAG_SVC, "setTrackingActive -- no change from: " + requestedState
          + " ; Exiting.");
    } else {
      Logger.logVerbose(TAG_SVC, "setTrackingActive -- request change to: " + requestedState);

      if (!requestedState) {
        Logger.logInfo(TAG_SVC, "setTrackingActive -- removing pending updates from gps listener");

        // locationManager is set in registerReceiver, which onCreate runs first.
        locationManager.removeUpdates(locationListener);
        trackingActive = false;
      } else {
        // get list of providers
        ListIterator<String> providers;
        // identify providers that are available on the device
        providers = locationManager.getProviders(false).listIterator();

        // getProviders(false) lists every provider on the device, including disabled ones.
        boolean hasGps = false;
        while (providers.hasNext()) {
          String prv = providers.next();

          if (prv.equals(LocationManager.GPS_PROVIDER)) {
            hasGps = true;

            emit(String.format("Has 'gps' Provider: %1$s", prv));
          }
        }

        // getProviders(true) lists only the enabled providers; tracking uses GPS and no other.
        boolean gpsEnabled = false;
        // identify enabled providers
        Iterator<String> providerIter = locationManager.getProviders(true).listIterator();
        String providerName = null;

        while (providerIter.hasNext()) {
          providerName = providerIter.next();

          if (providerName.equals(LocationManager.GPS_PROVIDER))
            gpsEnabled = true;

          emit(String.format("Enabled Provider: %1$s", providerName));
        }

        // Use gps if it is enabled
        if (gpsEnabled) {
          Logger.logVerbose(TAG_SVC, "setTrackingActive -- gps is enabled; update rate(s): "
              + updateRateMillis / 1000);

          /* start the listener with the gps provider and update rate */

          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateRateMillis, 0F,
              locationListener);

          // The request above uses a minimum distance of 0, so updates are driven by the interval
          // alone.
          trackingActive = true;
          emit(String.format("Using Provider: %1$s", LocationManager.GPS_PROVIDER));
        } else {
          Logger.logInfo(TAG_SVC, "setTrackingActive -- gps NOT enabled");

          // When GPS is present but off, the alert carries a callback so the app can offer the
          // settings screen. Tracking stays inactive and false is returned.
          if (hasGps) {
            Logger.logVerbose(TAG_SVC,
                "setTrackingActive -- gps available; tell user to turn it on");

            sendAlertWithCallback("Ride Monitor",
                "GPS is disabled. Please enable via the Location Services settings. Click 'OK' to go there now.",
                "showLocationSettingsButton");

            emit("Prompted user to enable GPS.");
          } else // not enabled and not available...
          {
            Logger.logWarning(TAG_SVC, "setTrackingActive -- gps NOT AVAILABLE");
            sendAlert("Ride Monitor", "GPS is unavailable on this device.");
            emit("GPS unavailable.");
          }
        }
      }

      String s = "Tracking " + (trackingActive ? "active" : "inactive");

      emit(s);
      Logger.logInfo(TAG_SVC, s);
    }

    return trackingActive;
  }

  /**
   * Tracking id sent with each sample
   */
  String trackingId = "";
  /**
   * 'Universal ID'
   */
  String deviceUid = "";

  /**
   * 2 * 86400 = 172800 seconds.
   */
  final private static int SECS_IN_2_DAYS = 172800;

  private long nowSeconds() {
    return System.currentTimeMillis() / 1000;
  }

  private boolean isPaused() {
    // Always false, so only a race in progress enables sampling.
    return false;
  }

  /**
   * Helper method that adjusts the start time to now and/or the end time to 2-days from start if
   * either is not set.
   */
  void setRaceTimes(long requestStartTime, long requestEndTime) {
    Logger.logUnconditional(TAG_SVC, "setRaceTimes [seconds] INIT: -- start: " + requestStartTime
        + " ; end: " + requestEndTime);
    final long timeNow = System.currentTimeMillis() / 1000;

    // a start of -1 or 0 means "now"; an end of 0 means two days after the start
    final boolean unsetStart = (-1 == requestStartTime || 0 == requestStartTime);
    final boolean unsetEnd = (0 == requestEndTime);

    long setAdjStart = unsetStart ? timeNow : requestStartTime;
    // For example, a start of 0 at now 1000 gives start 1000 and end 173800. A negative start
    // other than -1 passes through unchanged.
    long setAdjEnd = unsetEnd ? (setAdjStart + SECS_IN_2_DAYS) : requestEndTime;

    // Only a real change is saved. It also resets samplesSent and lastSendSucceeded, which puts
    // the worker back on retryDelayMillis.
    if (raceStart != setAdjStart || raceEnd != setAdjEnd) {
      raceStart = setAdjStart;
      raceEnd = setAdjEnd;

      saveRaceTimes(raceStart, raceEnd);
      Logger.logUnconditional(TAG_SVC, "setRaceTimes [seconds] ADJUSTED: -- start: " + setAdjStart
          + " ; end: " + setAdjEnd);

      samplesSent = 0;
      lastSendSucceeded = false;

      reportStatus("Adjusted start/end times");
    }
  }

  private void clearRaceTimes() {
    // -1 marks unset; isRaceInProgress returns false while either time is -1.
    raceStart = -1;
    raceEnd = -1;
  }

  private boolean isRaceStarted() {
    // A raceStart of 0 counts as already started.
    return raceStart == 0 || nowSeconds() > raceStart;
  }

  private boolean isRaceEnded() {
    // A raceEnd of 0 means no end. A cleared -1 lies in the past, so this returns true;
    // isRaceInProgress tests for -1 before calling it.
    return (raceEnd != 0) && (nowSeconds() > raceEnd);
  }

  private boolean isRaceInProgress() {
    boolean inProgress = false;

    if (-1 == raceStart || -1 == raceEnd) {
      Logger.logUnconditional(TAG_SVC,
          "raceInProgress -- one of start/end times is invalid. Returning false");
    } else {
      inProgress = isRaceStarted() && !isRaceEnded();
    }
    return inProgress;
  }

  /**
   * Lower bound for setRate, in milliseconds.
   */
  private static final long MIN_TRACKING_PERIOD = 15000; // (msec)
  // delay between send attempts until a send has succeeded (msec)
  long retryDelayMillis = 30000;
  /**
   * Chooses the worker's sleep: retryDelayMillis while false, updateRateMillis once true.
   */
  boolean lastSendSucceeded = false;

}
