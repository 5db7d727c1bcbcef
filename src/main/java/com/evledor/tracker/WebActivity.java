/*
 * Hosts the tracker's HTML interface in a WebView and connects it to the location service and the
 * billing screens. setup builds the WebView, exposes JsBridge2 to page script as pwAndroid, and
 * registers a local broadcast receiver. When the page reports jsInitFinished, the tracking service
 * is started and ServiceInitTask runs one second later. Commands to the service go out as local
 * broadcasts, settings are read and written through the AppSettings singleton, and tracking is
 * allowed only after a Subscription Manager result marks both market and subscription valid.
 */
package com.evledor.tracker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evledor.cycletracker.R;
import com.evledor.mobile.android.webview.WebViewChromeClient;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.bill.ConfirmSubscription;
import com.evledor.tracker.bill.SubscriptionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebActivity extends PWSharedSettings {

    final static String   TAG = com.evledor.tracker.WebActivity.class.getSimpleName();
    
    protected WebActivity activity = this;
       
    /**
     * Stays false until setup finishes configuring the WebView; while it is false, getWebView
     * returns null.
     */
    private boolean webViewReady;
    private WebView webView;
    
    //  broadcast manager to send messages to the service to initiate tracking
    private LocalBroadcastManager broadcastManager;
    // broadcast receiver for the web activity
    private ActionReceiver receiver;
    
    //*****   IAP support
    // constants defined for activity call backs
    private static final int TRC_SUBSCRIPTION_MANAGER_ACTIVITY = 1;
    /**
     * Request code for ConfirmSubscription; onActivityResult matches this same value to handle the
     * SKU ownership check, so both places must change together.
     */
    private static final int TRC_CHECK_SUBSCRIPTION_ACTIVITY   = 3;


    // menu options
    private static final int MENU_ITEM_ID_START                        = 1001;
    /**
     * Menu ids are spaced 100 apart starting at 1001, giving 1001, 1101, 1201, 1301 and 1501.
     * onOptionsItemSelected switches on these same constants.
     */
    private static final int MENU_ITEM_ID_SUBSCRIPTION_MANAGER         = MENU_ITEM_ID_START;
    private static final int MENU_ITEM_ID_CHECK_SUBSCRIPTION           = MENU_ITEM_ID_START + 100;
    private static final int MENU_ITEM_ID_RESET_TRIAL                  = MENU_ITEM_ID_START + 200;
    private static final int MENU_ITEM_ID_RESET_SUBSCRIPTION           = MENU_ITEM_ID_START + 300;
    private static final int MENU_ITEM_ID_DUMP_SETTINGS                = MENU_ITEM_ID_START + 500;

    //  market/subscription availability
    private boolean marketAvailable;
    /**
     * Cached billing state. Only onActivityResult writes marketAvailable, while
     * isSubscriptionValid also refreshes subscriptionValid for test users. Both start false, so
     * tracking is refused until a Subscription Manager result arrives.
     */
    private boolean subscriptionValid;

    /** 
     * 1 week trial period
     */
    private final int trialPeriodMillis       = 7*24*60*60*1000; 
    
    String prefsName          = "EvleDorTrackerPrefs";
    
    /**
     * Cleared at the start of every onActivityResult call, whatever the request code.
     */
    boolean resultPending = false;

    /** set when the page asked for tracking and no provider or subscription allowed it */
    boolean trackingFailed = false;
            
    String productName = "Yacht";

	/**
	 * Adds the four test items every time, but the return value of isTestUser() decides whether
	 * the framework displays the menu at all.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) 
	{   
        menu.add(Menu.NONE, MENU_ITEM_ID_CHECK_SUBSCRIPTION, Menu.NONE, "Check");
        menu.add(Menu.NONE, MENU_ITEM_ID_RESET_TRIAL, Menu.NONE, "Expire Trial");
        menu.add(Menu.NONE, MENU_ITEM_ID_RESET_SUBSCRIPTION, Menu.NONE, "Expire Purchase");
        menu.add(Menu.NONE, MENU_ITEM_ID_DUMP_SETTINGS, Menu.NONE, "Dump Settings");

        return SubscriptionManager.isTestUser(); 
	}

	/**
	 * Passes "back" with an empty response to callback, which formats it as back(), and then saves
	 * preferences. super is not called, so the Back key does not close the activity by itself.
	 */
	@Override
	public void onBackPressed() {
        callback("back", "");
        savePrefs();
	    Logger.logInfo(TAG, "onBackPressed... done");
	}
    
	/**
	 * Closing order: the framework finish runs first, then a broadcast tells the service the
	 * connection is down, then the receiver is unregistered. setConnectionStatus needs the
	 * broadcastManager created in setupReceiver.
	 */
	@Override
	public void finish() {
		super.finish();
		setConnectionStatus(false);
		cleanupReceiver();
	}
	
    @Override
    protected void releaseResources() 
	{
        setContentView(R.layout.web_main);
	}	
    
    /**
     * Initializes the resources used by application
     */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(19)
	protected void setup() 
	{    
      // The base setup runs first. The receiver is then registered before the page is loaded, so
      // service broadcasts are caught from the page's first moment.
      super.setup();
      
      // setup the handling of action messages from the service and 
      // the interface to the service        
      setupReceiver();
      
        JsBridge2 jsBridge = new JsBridge2(this);

        // From here until configuration completes, getWebView returns null.
        webViewReady = false;
        webView = (WebView) findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled( true );
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        // Remote debugging of web content is switched on only in debug mode and only on SDK levels
        // at or above TrackerWebFragment's minimum.
        if (AppConfig.debugMode && (Build.VERSION.SDK_INT >= TrackerWebFragment.kSdkIntMinForChromeDebug)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // set the user-agent string
        webSettings.setUserAgentString(AppSettings.getInstance().getUserAgent()); 
        webView.setVerticalScrollBarEnabled(false);
        // Page script reaches JsBridge2 through the global object pwAndroid. JavaScript is enabled
        // just after this, still before the page is loaded.
        webView.addJavascriptInterface(jsBridge, "pwAndroid");
       webView.setWebChromeClient( new WebViewChromeClient() );
        webSettings.setJavaScriptEnabled(true);
        webViewReady = true;
        // The bundled asset page is loaded last, so the bridge, the chrome client and the settings
        // are all in place when its script first runs.
        webView.loadUrl("file:///android_asset/index.html");
	}
	
	private void setupReceiver() {

        // get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);              
        // create and add the service receiver
        if (receiver == null) {
            // Creating the receiver only while the field is null stops repeated setup calls from
            // registering a second receiver. The broadcast manager is still fetched on every call.
            receiver = new ActionReceiver(this);
            IntentFilter filter = new IntentFilter();
            // ActionReceiver gets only these three actions; the tracking, connection and status
            // actions are not delivered through this receiver.
            filter.addAction("com.evledor.cyclettracker.action.alert");
            filter.addAction("com.evledor.cyclettracker.action.emit");
            filter.addAction("com.evledor.cyclettracker.action.callback");
            broadcastManager.registerReceiver(receiver, filter);
           Logger.logVerbose(TAG, "setupReceiver -- adding web receiver");
        }

    }

    private void cleanupReceiver() {
        
        // Does nothing if setup never ran. The field is not cleared after unregistering, so both
        // finish and onDestroy reach the unregister call for the same instance.
        if (receiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
            Logger.logVerbose(TAG, "cleanupReceiver -- removing web receiver");
        }
    }

    /** Start tracking service */
    private void startTrackingService() {
        // Starts the service class chosen by LocationServiceHolder. A failure is only logged, and
        // jsInitFinished goes on to schedule ServiceInitTask regardless.
        try  {
            Intent intent = new Intent(this, com.evledor.tracker.LocationServiceHolder.getServiceClass());
            startService(intent);
        } catch( Exception ex ) {
           Logger.logDebug(TAG, "problem in startService", ex);
        }
    }
	
    /**
     * Starts the tracking service, then schedules ServiceInitTask 1000 ms later on the activity
     * handler. If no handler is available, it throws BaseRuntimeException to the caller.
     */
    final void jsInitFinished() {

       Logger.logVerbose(TAG, "jsInitFinished -- starting service...");

       startTrackingService();
       
       // call checks for initial config set up       
       final Handler serviceInitHandler = getHandler();  
       if (serviceInitHandler == null) {
           throw new BaseRuntimeException("jsInitFinished -- Unable to get handler to post a runnable!");
       }
        serviceInitHandler.postDelayed(new ServiceInitTask(this), 1000L);

    } // end jsInitFinished()
    
	final void requestServiceSummary() {

        try {
           // Broadcast carrying the action only, with no extras. Any exception, including a null
           // broadcastManager before setup, is logged instead of thrown.
           Intent intent = new Intent();
           intent.setAction("com.evledor.cyclettracker.action.serviceSummary");
           broadcastManager.sendBroadcast(intent);
        } catch ( Exception ex ) {
           Logger.logDebug(TAG, "problem in requestServiceSummary", ex);
        }  
	    
	}
	 
	public WebView getWebView() 
	{
		return webViewReady?webView:null;
	}
	
    @Override    
	public void onDestroy() 
	{
		super.onDestroy();
		cleanupReceiver();
	}  
  
    /**
     * Every dialog helper below hands an AlertDialogTask to runOnUiThread, so it may be called
     * from any thread. The helpers differ only in title, arguments and prompt type.
     */
    public void showMessage( String title, String message ) {
  
       runOnUiThread(new AlertDialogTask(this, title, message));  
    }
  
    /**
     * The normal, text and password prompts take the same arguments; only the AlertPromptType2
     * constant changes, and callbackName is passed through to AlertDialogTask.
     */
    public void showAlert( String title, String message, String buttonLabel, String callbackName ) {
  
        runOnUiThread(new AlertDialogTask(this, title, message, buttonLabel, callbackName, AlertPromptType2.kAlertPromptNormal));
      
    }
    
    public void showTextPrompt( String title, String message, String buttonLabel, String callbackName ) {

       runOnUiThread(new AlertDialogTask(this, title, message, buttonLabel, callbackName, AlertPromptType2.kAlertPromptText));

    }

    public void showPasswordPrompt( String title, String message, String buttonLabel, String callbackName ) {

       runOnUiThread(new AlertDialogTask(this, title, message, buttonLabel, callbackName, AlertPromptType2.kAlertPromptPassword));
       
    }    
    
    /** method to reflect messages arriving at the console on the web surface */
    public void emit( String response ) {

        runOnUiThread(new AlertDialogTask(this, "emit", response));
       
    }


	/** method to reflect callback messages arriving from the service */
	public void callback( String callbackName, String serviceResponse ) {
        
		// callbackName must not be null, and an empty name produces no output. The text is built
		// as name(response), with the response inserted unquoted; for example, callback("onOk",
		// "42") gives onOk(42).
		if( !callbackName.equals( "" ) ) {

           String call = String.format("%1$s(%2$s)", callbackName, serviceResponse);

           runOnUiThread(new AlertDialogTask(this, "callback", call));         
        }
	}
	
  /**
   * Opens the system location-source settings with request code 0, which onActivityResult only
   * logs as unknown. If the launch throws, the exception is emitted and a Tracking Unavailable
   * message asks the user to enable location services.
   */
  public void openLocationSettings() {

      boolean result = true;
      String action =Settings.ACTION_LOCATION_SOURCE_SETTINGS;
      
      if( (action == null) ||
          (action.length() <= 0) ) {
          result = false;
      } else {
        Intent intent = new Intent(action);
          if( intent == null ) {
              result = false;
          } else {   
              try {
                  startActivityForResult( intent, 0 );
              } catch( Exception ex ) {
                  emit( String.format( "locSettings: %1$s", ex ) );                
                  result = false;
              }
          }
      }

      if( !result ) {
         showMessage( "Tracking Unavailable", "Please enable Location Services" );
      }
        
  }

  /**
   * Returns true once the fetch and the success callback complete. A decode failure returns false
   * at once without calling errorCallback. A fetch failure emits a FAILED line, calls
   * errorCallback with an empty response and returns false.
   */
  final boolean request( String url, String successCallback, String errorCallback ) {

      boolean success = true;
            
      Logger.logInfo(TAG, "request called" );

      String fetchUrl;
      try {
         // The decoded form is used only in the GET message below; UrlFetcher receives url exactly
         // as it was passed in.
         fetchUrl = URLDecoder.decode(url, "UTF-8");
      } catch( UnsupportedEncodingException ex ) {
          emit( "FAILED: <br>Failed to decode url" );
          return false;
      }

      try {

         emit( String.format( "GET %1$s", fetchUrl ));
         
         String serviceResponse = UrlFetcher.fetchUrl(this, url, AppSettings.getInstance().getUserAgent());

         emit( "GOT " + serviceResponse );
         // If emitting or the success callback throws, control also lands in the catch, so
         // errorCallback can run after successCallback has already been invoked.
         callback( successCallback, serviceResponse );
          
      } catch( Exception ex ) {
          
          String message = "FAILED: <br>" + ex.toString();
          emit( message );
          
          callback( errorCallback, "" );
          
          success = false;

      }
      
      return success;
      
  }

  
  @TargetApi(19)
  void injectScript(String script) {

      // The script is wrapped in a JavascriptInjectTask and posted to the activity handler instead
      // of running directly. A missing handler throws BaseRuntimeException to the caller.
      final Handler serviceInitHandler = getHandler();  
      if (serviceInitHandler == null) {
          throw new BaseRuntimeException("Unable to get handler to post a runnable!");
      }  
      final Runnable javascriptInject = new JavascriptInjectTask(this, script);
      serviceInitHandler.post(javascriptInject);
      
  }
  
  /**
   * Sends the tracking state, the tracking id and this device's id to the service in one
   * broadcast. It requires the broadcastManager created in setupReceiver.
   */
  void setTrackingEnabled(boolean trackingEnabled, String trackingId) {

      Intent intent = new Intent();
      intent.setAction("com.evledor.cyclettracker.action.setTrackingEnabled");
      intent.putExtra("trackingEnabled", trackingEnabled);
      intent.putExtra("trackingId", trackingId);
      String deviceId = AppSettings.getInstance().getDeviceId(false);
      intent.putExtra("deviceId", deviceId);

      Logger.logInfo(TAG, "setTrackingEnabled -- trackingEnabled: " + trackingEnabled + "; trackingId: " + trackingId + "; deviceId: " + deviceId);
      broadcastManager.sendBroadcast(intent);
  }

  /**
   * Tells the service the connection state as a boolean extra; finish always sends false here.
   */
  void setConnectionStatus(boolean isConnected) {

      Intent intent = new Intent();
      intent.setAction("com.evledor.cyclettracker.action.setConnected");
      intent.putExtra("setConnected.connectionState", isConnected);

      Logger.logInfo(TAG, "setConnectionStatus -- " + isConnected);
      broadcastManager.sendBroadcast(intent);
  }

  /**
   * The update interval in milliseconds is sent as a long extra named updateRateMillis.
   */
  void setRate(long rateMillis) {

      Intent intent = new Intent();
      intent.setAction("com.evledor.cyclettracker.action.setRate");
      intent.putExtra("updateRateMillis", rateMillis);

      Logger.logInfo(TAG, "setRate -- " + rateMillis);
      broadcastManager.sendBroadcast(intent);
  }

  boolean isGpsAvailable() {
    return isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  boolean isNetworkAvailable() {
    return isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  boolean isPassiveProvider() {
    return isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
  }

  /**
   * A missing LocationManager counts as the provider being disabled rather than throwing.
   * isGpsAvailable, isNetworkAvailable and isPassiveProvider all come through here.
   */
  private boolean isProviderEnabled(String provider) {
    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    return lm != null && lm.isProviderEnabled(provider);
  }

  /**
   * Considers only the trial end time, where 0 means no trial was started. A trial is active only
   * while its end lies strictly in the future: an end of now plus 1000 ms is active, while an end
   * equal to now is not.
   */
  boolean isSubscriptionActive() {
    
    boolean active = false;
    long trialEnd = AppSettings.getInstance().getTrialEndTime();
    
    if( trialEnd != 0 ) {
      
       // trial started, and as at now, still valid
       if( trialEnd > System.currentTimeMillis() ) active = true;
    }
    
    return active;
 }
  
  /**
   * Starts the one-week trial only if none was ever started, setting the end to now plus
   * 7*24*60*60*1000 = 604,800,000 ms, which fits in an int. Any non-zero end, including one set by
   * Expire Trial, makes this return false without a message.
   */
  boolean startTrial() {

     boolean result = false;
     AppSettings uSettings = AppSettings.getInstance();
     
     if( uSettings.getTrialEndTime() == 0 ) {
        
        long trialEndTime = System.currentTimeMillis() + trialPeriodMillis;
        uSettings.setTrialEndTime2(trialEndTime);
        result = true;
        showMessage( "Start Trial", "Congratulations - You now have a week to trial the tracking.  After this period you can choose to make a purchase if you wish to continue using the service." );
     }

     return result;
  }

    /**
     * Maps page keys to AppSettings getters; for example, boatName reads getName and divId reads
     * getDivisionId. An unknown key returns found false with a null value instead of raising an
     * error.
     */
    final LookupResult lookupSetting(String key) {

        LookupResult result = null;
        AppSettings uSettings = AppSettings.getInstance();

        if (key.equals("trackingId")) {
            result = new LookupResult(this, key, uSettings.getTrackingId(), true);
        } else if (key.equals("boatName")) {
            result = new LookupResult(this, key, uSettings.getName(), true);
        } else if (key.equals("trackingEnabled")) {
            result = new LookupResult(this, key, uSettings.isTrackingEnabled(), true);
        } else if (key.equals("clubId")) {
            result = new LookupResult(this, key, uSettings.getClubId(), true);
        } else if (key.equals("raceId")) {
            result = new LookupResult(this, key, uSettings.getRaceId(), true);
        } else if (key.equals("divId")) {
            result = new LookupResult(this, key, uSettings.getDivisionId(), true);
        } else {
            result = new LookupResult(this, key, null, false);
        }

        return result;
  }

    /**
     * The result starts as found with a null value and changes only for an unknown key. Setters
     * apply immediately, and this method does not call savePrefs.
     */
    final LookupResult setSetting(String key, String value) {

        LookupResult result = null;
        AppSettings uSettings = AppSettings.getInstance();

        result = new LookupResult(this, key, null, true);
        
        try {

           if (key.equals("trackingId")) {
              uSettings.setTrackingId(value);
            
            } else if (key.equals("boatName")) {
                uSettings.setName(value);

            } else if (key.equals("trackingEnabled")) {

                // Matching is case-insensitive: only "true" in any letter case enables tracking,
                // and any other text disables it. A null value throws a NullPointerException,
                // which the catch below does not handle.
                boolean enabled = "true".equals(value.toLowerCase());
                uSettings.setTrackingEnabled(enabled);

            } else if (key.equals("clubId")) {
                uSettings.setClubId(Integer.parseInt(value));

            } else if (key.equals("raceId")) {
                uSettings.setRaceId(Integer.parseInt(value));

            } else if (key.equals("divId")) {
                uSettings.setDivisionId(Integer.parseInt(value));

          } else {
              result.found = false;
              return result;
          }
        } catch( NumberFormatException ex ) {
           // A non-numeric id throws before its setter runs, so the stored id is unchanged. The
           // error is logged, and the caller still receives found true.
           Logger.logDebug(TAG, "setKeyValue -- unable to convert string to integer!", ex);           
        }  

        return result;
  }


    /**
     * Check state of tracking availability 
     * @return true if ready or false if market or subscription checks are failing
     */
    final boolean isReadyToTrack() {
       
       // Both cached flags must be true. isSubscriptionValid is evaluated only when the market is
       // available.
       boolean ready = false;
       
       if (isMarketAvailable()) {
          if (isSubscriptionValid()) {
            ready = true;
          }
       }
       
       return ready;
    }
    
    /**
     * Start Subscription manager activity
     */
    private void launchSubscriptionManager() {
        startSubscriptionManager();
    }

    /**
     * When not ready, launches the Subscription Manager and returns false immediately. The outcome
     * arrives later in onActivityResult, which refreshes the flags, so the caller has to check
     * again after that.
     */
    final boolean checkAuthorised() {
       
       boolean result = true;
       
       if (!isReadyToTrack()) {
          result = false;
          launchSubscriptionManager();
       }
       
       return result;
    }
    
    /**
     * Check status of market availability
     * @return TRUE if market is available, and FALSE otherwise 
     */
    private boolean isMarketAvailable() {
        return marketAvailable;  
    }

    /**
     * Check status of subscription
     * @return TRUE if subscription is valid, and FALSE otherwise
     */
    private boolean isSubscriptionValid() {
        // Non-test users always get the value cached from the last Subscription Manager result.
        // Test users get a fresh hasValidSubscription() answer, which also overwrites the cache.
        if (SubscriptionManager.isTestUser()) {
            subscriptionValid=SubscriptionManager.hasValidSubscription();
        }
        Log.d(TAG, "validSubscription()? " + subscriptionValid);
        return subscriptionValid;
    }


    @Override
   protected void onResume() {
      super.onResume();
      
    }

  ///////////////////////////////////////////////////////////////////
  // Subscription Manager handling  
  ///////////////////////////////////////////////////////////////////

    /**
     * Start the Confirm Subscription activity
     * The current subscription is queried and result passed back to the caller
     */
    private void startConfirmSubscription() {
        startActivityForResult(new Intent(getApplicationContext(), ConfirmSubscription.class), TRC_CHECK_SUBSCRIPTION_ACTIVITY);
    }

    /**
     * Activity to manage subscriptions
     */
    private void startSubscriptionManager() {
        Intent intent = new Intent(getApplicationContext(), SubscriptionManager.class);
        Log.d(TAG, "MainActivity starting SubscriptionManager");
        startActivityForResult(intent, TRC_SUBSCRIPTION_MANAGER_ACTIVITY);

    }

    /**
     * Dispatches on the request codes used by startSubscriptionManager and
     * startConfirmSubscription. Any other code, including 0 from openLocationSettings, is only
     * logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      boolean runPwClick = resultPending;
        resultPending = false;
        String message;
        String title = "Purchase";
        Log.d(TAG, "onActivityResult -- resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
          case TRC_SUBSCRIPTION_MANAGER_ACTIVITY:
            // Both flags are reset before the result is read. A cancel, a result code other than
            // OK, missing extras or an exception therefore leaves tracking unauthorised until the
            // next successful result.
            marketAvailable = false;
            subscriptionValid = false;
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "onActivityResult -- TRC_SUBSCRIPTION_MANAGER_ACTIVITY -- returned 'RESULT_OK'");
                try {
                    // If the result is RESULT_OK but the Intent is null, getExtras throws a
                    // NullPointerException. That is a RuntimeException, so the catch below
                    // rethrows it.
                    Bundle extras = data.getExtras();
                    if (extras == null) {
                        Log.d(TAG, "onActivityResult -- TRC_SUBSCRIPTION_MANAGER_ACTIVITY returned without 'extras'... EXITING!");
                        message = "Unable to make a purchase.";
                        emit("SUBSCRIPTION_MANAGER: (extras == null)");
                        showMessage(title,message);

                    } else {
                        Log.d(TAG, "onActivityResult -- updating billing state");
                        marketAvailable = extras.getBoolean("com.evledor.tracker.market.available", false);
                        subscriptionValid = extras.getBoolean("com.evledor.tracker.subscription.valid", false);
                        // Three outcomes are possible: market and subscription both valid, market
                        // only, or no market. Each emits a line and shows one Purchase message.
                        if (marketAvailable) {
                          if (subscriptionValid) {
                            emit("Purchase active.");
                            message = "Your purchase is active.";
                          } else {
                            message = "Sorry there was a problem making a purchase. Please try again.";
                            emit("Sorry there was a problem making a purchase. Please try again.");                            
                          }
                        } else {
                          emit("Market unavailable.");
                          message = "Unable to make purchases from this device.";
                        }
                        showMessage(title,message);                        
                    }
                } catch (RuntimeException rex) {
                    // Runtime exceptions are rethrown to the framework, so only checked exceptions
                    // reach the logging branch below.
                    throw rex;
                } catch (Exception ex) {
                    final String errMsg = ex.getMessage();
                    Log.e(TAG, "There was problem with the Subscription Manager: " + errMsg);
                    emit("Purchase Exception: " + ex.getMessage());                    
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult -- TRC_SUBSCRIPTION_MANAGER_ACTIVITY -- returned 'RESULT_CANCELED'");
                emit("SUBSCRIPTION_MANAGER: RESULT_CANCELED");                    
                showMessage(title,"Unable to make a purchase.");                                    
            }
            break;
            
        case TRC_CHECK_SUBSCRIPTION_ACTIVITY:
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "onActivityResult -- TRC_CHECK_SUBSCRIPTION_ACTIVITY -- returned 'RESULT_OK'");

                Bundle extras = data.getExtras();
                if (extras == null) {
                    Log.d(TAG, "onActivityResult -- TRC_CHECK_SUBSCRIPTION_ACTIVITY returned without 'extras'... EXITING!");
                    emit("CHECK_SUBSCRIPTION: (extras == null)");
                    showMessage("Check Purchase:","no 'extras' returned!");                                                        
                } else {
                    // The owned flag defaults to false, so a missing key reports the SKU as not
                    // owned.
                    String sku = extras.getString("com.evledor.tracker.sku.name");

                    // was this SKU owned
                    if (extras.getBoolean("com.evledor.tracker.sku.owned", false)) {
                        emit("SKU Owned: " + sku);
                        message = "You already own this SKU: " + sku;
                    } else {
                        emit("SKU not owned: " + sku);
                        message = "You DON'T own this SKU: " + sku;                        
                    }
                    showMessage("Purchase Check",message);                                    

                    if (SubscriptionManager.isTestUser()) {
                        emitBillingSettings();
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult -- TRC_VERIFY_SUBSCRIPTION_ACTIVITY -- returned 'RESULT_CANCELED'");
                message = "Unable to check purchase.";
                emit("VERIFY_SUBSCRIPTION: RESULT_CANCELED");
                showMessage(title,message);                                    
            }
            break;

        default:
            Log.i(TAG, "onActivityResult -- unknown requestCode value: " + requestCode);
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The expire items store the current time as the end time and persist it with savePrefs.
        // isSubscriptionActive needs an end strictly later than now, so the trial counts as
        // expired immediately.
        boolean supported = true;

        AppSettings ostSettings = AppSettings.getInstance();
        // One timestamp is taken before the switch, and both expire items use it.
        long millis = System.currentTimeMillis();
        
        switch (item.getItemId()) {
            
            case MENU_ITEM_ID_SUBSCRIPTION_MANAGER:
                Log.d(TAG, "Launching Subscription Manager");
                launchSubscriptionManager();
                break;
    
            case MENU_ITEM_ID_CHECK_SUBSCRIPTION:
                Log.d(TAG, "Launching check activity");
                startConfirmSubscription();
                break;
    
            case MENU_ITEM_ID_RESET_TRIAL:
                Log.d(TAG, "Set trial expiry date to now");
                
                ostSettings.setTrialEndTime2(millis);
                savePrefs();
                               
                break;
    
            case MENU_ITEM_ID_RESET_SUBSCRIPTION:
                Log.d(TAG, "Set subscription expiry date to now");

                ostSettings.setSubscriptionExpiry2(millis);
                savePrefs();

                break;

            case MENU_ITEM_ID_DUMP_SETTINGS:
                Log.d(TAG, "Dumping settings");

                fillSnapshot(true);
                break;
                
            // Ids not listed here go to the framework handler, and its answer is returned.
            default:
                supported = super.onOptionsItemSelected(item);
                break;
        }
        
        return supported;
        
    }
  
    private void emitBillingSettings() {
        Logger.logDebug(TAG,  "emitBillingSettings -- implement me if required");
    }  
  
} // end Activity
