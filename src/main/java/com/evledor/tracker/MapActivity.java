package com.evledor.tracker;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.evledor.cycletracker.R;
import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.Logger;

/**
 * Hosts the TrackerWebFragment and relays calls between the web page and the tracking service
 * through local broadcasts.
 */
public class MapActivity extends DataChangeListeningActivity implements TrackerCallbacks2 {
   private final static String TAG = MapActivity.class.getSimpleName();

   private TrackerWebFragment mapFragment;
   private LocalBroadcastManager localBroadcastManager; // used for the ServiceBroadcastReceiver stuff below
   private ServiceBroadcastReceiver receiver; // same issue as above

   /**
    * Find the layout id of the map fragment container; factored out into its own method since the id is used in more than one place.
    */
   private int getMapFragmentContainerId() {
      return R.id.w_map_fragment;
   }

   /**
    * Create a fragment to hold the map page
    */
   private void addMapFragment() {
      try {
         final int layoutId = getMapFragmentContainerId();

         mapFragment = (TrackerWebFragment) getSupportFragmentManager().findFragmentById(layoutId);
         // A new fragment is created only when none exists and the container view is already
         // present. If the container is missing, mapFragment stays null and the web calls below
         // just log.
         if (mapFragment == null && findViewById(layoutId) != null) {
            Logger.logInfo(TAG, getTag() + " -- addMapFragment: creating new fragment");
            mapFragment = new TrackerWebFragment();
            getSupportFragmentManager().beginTransaction().add(layoutId, mapFragment).commit();
         } else if (null != mapFragment) {
            Logger.logInfo(TAG, getTag() + " -- addMapFragment: fragment already existed");
            getSupportFragmentManager().beginTransaction().show(mapFragment).commit();
         }
      } catch (Exception ex) {
         Logger.logInfo(TAG, "Yikes unable to add fragment", ex);
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      Logger.logInfo(TAG, getTag() + ".onCreate -- starting");
      super.onCreate(savedInstanceState);

      // CAREFUL the only call OUT of Activity.onCreate() is for this; and it is the LAST LINE !!!
      addMapFragment();
   }

   /**
    * Provide the layout of this Activity.
    */
   private int getLayoutId() {
      final int layoutId = R.layout.activity_web;
      return layoutId;
   }

   @Override
   protected void releaseResources() {
      Logger.logInfo(TAG, getTag() + ".loadLayout -- starting");
      // In this class, the content view is set here, and addMapFragment relies on it for
      // findViewById.
      setContentView(getLayoutId());  // inflates the activity_web layout
   }

   @Override
   protected void setup() {
      super.setup();
      setupReceiver();
   }

   private void setupReceiver() {
      // Setup the receiver and register it ...
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      // The receiver is registered at most once per activity instance. The manager itself is
      // re-fetched on every setup call.
      if (null == receiver) {
         receiver = new ServiceBroadcastReceiver(this);
         IntentFilter intentFilter = new IntentFilter();
         // These action names must match the broadcasting side character for character.
         intentFilter.addAction("com.evledor.cyclettracker.action.alert");
         intentFilter.addAction("com.evledor.cyclettracker.action.emit");
         intentFilter.addAction("com.evledor.cyclettracker.action.callback");
         localBroadcastManager.registerReceiver(receiver, intentFilter);

         Logger.logVerbose(TAG, "setupReceiver -- adding web receiver");
      }
   }

   /**
    * Un-register the local receiver.
    */
   private void cleanupReceiver() {
      if (null != receiver && null != localBroadcastManager) {
         localBroadcastManager.unregisterReceiver(receiver);
         Logger.logVerbose(TAG, "cleanupReceiver -- removing web receiver");
      }
   }

   private void startTrackingService() {
      try {
         Intent intent = new Intent(this, LocationServiceHolder.getServiceClass());
         startService(intent);
      } catch (Exception ex) {
         Logger.logDebug(TAG, "problem in startService", ex);
      }
   }

   /**
    * Post a check of the service, run after a short delay.
    */
   private void testService() {
      try {
         Handler handler = getHandler();
         if (null == handler) {
            throw new BaseRuntimeException("testService -- Unable to get handler to post a runnable!");
         }

         final Runnable r = new ServiceInteractionRunnable(this);
         // Runs ServiceInteractionRunnable 1000 ms after posting. A missing handler is logged, not
         // passed to the caller.
         final long delayMillis = 1000; // +1 second
         handler.postDelayed(r, delayMillis);
      } catch (Exception ex) {
         Logger.logDebug(TAG, "problem in testService", ex);
      }
   }

   private void startAndTestService() {
      // The service is started before the delayed test is posted.
      startTrackingService();
      testService();
      Logger.logVerbose(TAG, "startAndTestService -- starting service, and testing it...");
   }

   /**
    * Ask the service for a summary of its state.
    */
   final void requestServiceSummary() {
      try {
         final Intent intent = new Intent();
         intent.setAction("com.evledor.cyclettracker.action.serviceSummary");
         // localBroadcastManager is set only in setupReceiver. A call before setup fails inside
         // the try and is only logged.
         localBroadcastManager.sendBroadcast(intent);
      } catch (Exception ex) {
         Logger.logDebug(TAG, "problem in requestServiceSummary", ex);
      }
   }

   @Override
   public void onBackPressed() {
      // The page is told "back" with empty data after the default back handling runs.
      super.onBackPressed();

      // Now callback to js
      callback("back", "");
   }

   /**
    * Alert is called when sending message to web message area
    */
   public void alert(String title, String message) {
      if (null == mapFragment) {
         Logger.logWarning(TAG, "alert -- fragment is null!");
      } else {
         mapFragment.showAlert(title, message);
      }
   }

   /**
    * Emit is called when an event is to be signaled to outside world
    */
   public void emit(String event) {
      if (null == mapFragment) {
         Logger.logWarning(TAG, "emit -- fragment is null!");
      } else {
         mapFragment.emitEvent(event);
      }
   }

   /**
    * Callback is called to return a DATA parameter from Java
    */
   public void callback(String name, String data) {
      if (null == mapFragment) {
         Logger.logWarning(TAG, "callback -- fragment is null!");
      } else {
         mapFragment.runCallback(name, data);
      }
   }

   @Override
   public void onTrackerReady() {
      startAndTestService();
   }

   @Override
   protected void cleanup() {
      // also when the activity is destroyed without finish(), e.g. on rotation
      cleanupReceiver();
      super.cleanup();
   }

   @Override
   public void finish() {
      super.finish();
      setConnectionStatus(false);
      cleanupReceiver();
   }

   @Override
   public void onHomeClicked() {
      finish();
   }

   @Override
   public void openLocationSettings() {
      boolean showed = false;

      String action = android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS;

      // The action constant is never empty. In practice, "showed" stays false only when
      // startActivityForResult throws, for example with no activity to handle the intent.
      if (null != action && 0 < action.length()) {
         Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
         if (null != intent) {
            try {
               startActivityForResult(intent, 0);
               showed = true;
            } catch (Exception ex) {
               Logger.logDebug(TAG, "problem in showLocationSettings", ex);
            }
         }
      }

      if (!showed) {
         // Shown in the web message area instead of the settings screen.
         alert("Tracking Unavailable", "Please enable Location Services");
      }
   }

   /**
    * Enable or disable tracking in the service
    */
   @Override
   public void setGpsEnabled(boolean flag, String name) {
      Intent intent = new Intent();
      intent.setAction("com.evledor.cyclettracker.action.setTrackingEnabled");
      intent.putExtra("trackingEnabled", flag);
      intent.putExtra("trackingId", name);

      // Every tracking toggle carries the device id along with the flag and trackingId.
      final String deviceId = AppSettings.getInstance().getDeviceId(false);
      intent.putExtra("deviceId", deviceId);

      Logger.logInfo(TAG, "setTrackingEnabled -- trackingEnabled: " + flag + "; trackingId: " + name + "; deviceId: " + deviceId);
      // There is no try/catch here, so a null localBroadcastManager throws to the caller.
      localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Tell the service whether this activity is connected to it
    */
   final void setConnectionStatus(boolean isConnected) {
      final Intent intent = new Intent();
      intent.setAction("com.evledor.cyclettracker.action.setConnected");
      intent.putExtra("setConnected.connectionState", isConnected);
      Logger.logInfo(TAG, "setConnectionStatus -- " + isConnected);
      localBroadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onTick(long millisecondsPerTick) {
      final Intent intent = new Intent();
      intent.setAction("com.evledor.cyclettracker.action.setRate");
      // Sent as a long extra, so receivers must read it as a long.
      intent.putExtra("updateRateMillis", millisecondsPerTick);
      Logger.logInfo(TAG, "setRate -- " + millisecondsPerTick);
      localBroadcastManager.sendBroadcast(intent);
   }
}
