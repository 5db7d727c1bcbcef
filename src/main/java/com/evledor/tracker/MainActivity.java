package com.evledor.tracker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import com.evledor.helper.Alerter;
import com.evledor.cycletracker.R;
import com.evledor.mobile.android.menu.ActionBarHelper;
import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.SettingNotLoadedException;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.DeviceUtils;
import com.evledor.mobile.android.util.LogHelper;
import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.request.ClubRequest;
import com.evledor.tracker.request.RaceTrackerGetRequest;
import com.evledor.tracker.request.RaceTrackerSetRequest;
import com.evledor.tracker.request.RegisterDeviceRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <B>Cycle Tracker Activity</B><BR><BR>
 * 
 * This activity hosts the fragments which display the UI for this application and 
 * communicates with the location service through local broadcasts.
 * 
 */
public abstract class MainActivity extends DataChangeListeningActivity implements TrackerCallbacks, TrackerCallbacks2, RacerListener {
	
	// _____ LOCAL VARIABLES ______________________________________________________________________
	/** 
	 * This is a final String which contains the tag which is used to identify this activity when
	 * written to the device log. 
	 */
    final String logTag = getLogTag();
    
    private MainReceiver receiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * All instances share these static locks. stateLock guards the flags below through their
     * accessors, updateLock only serializes posting spinner refreshes, and dialogLock serializes
     * the dialog check-and-post.
     */
    private static final Object stateLock = new Object();
    private static final Object updateLock = new Object();
    private static final Object dialogLock = new Object();
    
    
    /**
     * Static, so it outlives a single activity instance. The constructor resets it and onCreate
     * restores it from a saved bundle.
     */
    private static boolean firstRun;
    private static boolean serviceRunning;
    
    private static boolean trackingOn;
    
    private boolean busy;
    private boolean inProgress;
    private boolean connected;
    private boolean clubsLoaded;
    private boolean settingsLoaded;
    private boolean dialogShowing;
    
    /**
     * The last rate sent to the service, in milliseconds; see onTick.
     */
    private long rateMillis;
    /**
     * Default update interval, used only when the stored tracking rate is 0.
     */
    private int updateIntervalSeconds = 30;  // seconds
    
	static MainFragment mainFragment;
	static TrackerWebFragment controlFragment;
	
	Thread serviceThread = null;
	
	final static Object sharedLock = new Object();
	
	static boolean resumed;
	
	
	/**
	 * By the time this body runs, the logTag initializer has already called getLogTag(). That call
	 * happens before any subclass field initializer or constructor body, so a subclass's getLogTag
	 * must return its tag without relying on its own fields. firstRun is static, so creating any
	 * instance resets it for all of them.
	 */
	public MainActivity() {
	    // every new instance starts as a first run
	    firstRun = true;
	}

	
	/**
	 * This method returns the tag that a subclass needs to return to identify itself 
	 * in the device log.
	 * 
	 * @return
	 * 			the tag of the subclass.
	 */
	protected abstract String getLogTag();
	
	
	
	/**
	 * Writes the flag that isSettingsLoaded returns. setup passes whether the stored club id is
	 * valid, and onClubDataUpdated passes true.
	 */
	private void setSettingsLoaded(boolean loaded) {
	    synchronized (stateLock) {
	        settingsLoaded = loaded;
        }
	}
	
	final boolean isSettingsLoaded() {
	    synchronized (stateLock) {
            return settingsLoaded;
        }
	}
	
	
	
	void setBusy(boolean isBusy) {
	    synchronized (stateLock) {
	        busy = isBusy;
        }
	}
	
	private boolean isBusy() {
	    synchronized (stateLock) {
	        return busy;
        }
	}
	
	
	
	private void setClubsLoaded(boolean isLoaded) {
        synchronized (stateLock) {
            clubsLoaded = isLoaded;
        }
	}
	
	final boolean isClubsLoaded() {
        synchronized (stateLock) {
            return clubsLoaded;
        }
    }
	
	
	
	private void setInProgress(boolean isStarted) {
        synchronized (stateLock) {
            inProgress = isStarted;
        }
	}
	
	final boolean isInProgress() {
        synchronized (stateLock) {
            return inProgress;
        }
	}
	
	
	
	private void setConnected(boolean isConnected) {
	    synchronized (stateLock) {
	        connected = isConnected;
        }
	}
	
	final boolean isConnected() {
        synchronized (stateLock) {
            return connected;
        }
    }
	
	
	
	private void setDialogShowing(boolean alreadyShown) {
	    synchronized (stateLock) {
	        dialogShowing = alreadyShown;
        }
	}
	
	private boolean isDialogShowing() {
        synchronized (stateLock) {
            return dialogShowing;
        }
	}
	
	
	/**
	 * Returns the resource ID of the layout which contains the fragments.
	 * 
	 * @return
	 * 			The resource ID for the FrameLayout containing fragments.
	 */
	private int getContainerId() {
		return R.id.container;
	}
	
	
	@Override
	protected void releaseResources() {
		setContentView(R.layout.activity_main);
	}	
	
	
	public boolean isReady() {
		return true;
	}

	
	
	@Override
	protected void setup() {
		super.setup();
		setupReceiver();
		AppSettings settings = AppSettings.getInstance();
		int clubId = settings.getClubId();
		boolean settingsOk = AppSettings.isClubIdValid(clubId);
		// The settings-loaded flag starts out as the validity of the stored club id.
		setSettingsLoaded(settingsOk);
	}

	
	final void showAppropriateFragment() {
	    boolean showingSettings;
	    // Until a control fragment exists, the control fragment is the one shown. After that the
	    // result of n() decides, and true shows the main fragment.
	    if (controlFragment == null) {
	        showingSettings = false;
	    } else {
	        showingSettings = controlFragment.isVisible();
	    }
        if (showingSettings) {
            showMainFragment();
        }
        else {
            showControlFragment();
        }
    }
	
	
	private void transitionToFragment(android.support.v4.app.Fragment f, String tag) {
    	try {
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
			if (f.isAdded()) {
				ft.show(f);
			} else {
				ft.replace(getContainerId(), f);
			}
			
			ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						
			// The tag becomes the back stack entry name. Every transition adds one entry, and
			// resumeFragment counts these entries.
			ft.addToBackStack(tag);
			ft.commit();
		} catch (RuntimeException e) {
			// Failures are logged and not rethrown, so a failed transition leaves the current
			// fragment in place.
			Logger.logDebug(logTag, "problem in transitionToFrag (re)", e);
		}
		catch (Exception e) {
			Logger.logDebug(logTag, "problem in transitionToFrag", e);
		}
    }
	
	
	private void showMainFragment() {
    	if (mainFragment == null) {
    		mainFragment = new MainFragment();
    	}
    	transitionToFragment(mainFragment, MainFragment.TAG);
    }
	
	
	private void showControlFragment() {
	    if (controlFragment == null) {
	        controlFragment = new TrackerWebFragment();
	    }
    	transitionToFragment(controlFragment, TrackerWebFragment.logTag);
    }
	
	
	
	/**
	 * Utility method for refreshing the main fragment by replacing it within the
	 * container .
	 */
	private void refreshMainFragment() {
        // Does nothing while mainFragment is null. No back stack entry is added, so the count
        // resumeFragment relies on is unchanged.
        if (mainFragment != null) {
	        try {
	            android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
	            android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
	            
	            ft.detach(mainFragment);
	            ft.attach(mainFragment);
	            ft.replace(getContainerId(), mainFragment);
	            
	            ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	            
	            ft.commit();
	        } catch (RuntimeException e) {
	            Logger.logDebug(logTag, "problem in forceUpdateMainFragment (re)", e);
	        }
	        catch (Exception e) {
	            Logger.logDebug(logTag, "problem in forceUpdateMainFragment", e);
	        }
        }
	}
	
	
	/**
	 * Refreshes the main fragment and then calls its show handler. 
	 */
	private void resumeMainFragment() {
		Logger.logInfo(logTag, "resumeFragment -- forcing update...");
		
		refreshMainFragment();

		Logger.logInfo(logTag, "resumeFragment -- calling onShow");

		// Called from resumeFragment only when the top fragment is a MainFragment.
		mainFragment.configureMenuBar();
		DeviceUtils.showDebugToast(this, "resumeMainFragment");
	}
	

	/**
	 * The resumeFragment method resumes the fragment at the top of the back stack, or 
	 * finishes the activity when no fragments are left on the stack. 
	 */
	final void resumeFragment() {
		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			int fc = fm.getBackStackEntryCount();
			Logger.logInfo(logTag, "resumeFragment - stack frag count now: " + fc);
			// An empty back stack leaves nothing to show, so the activity is closed.
			if (fc == 0) {
		        Logger.logWarning(logTag, "resumeFragment -- no frags on the stack ; Calling finish()");
		        finish();
		    }
			else {
				// Skipped while finishing, so no transaction is started on an activity that is
				// going away.
				if (!isFinishing()) {
					try {
						List<android.support.v4.app.Fragment> fragments = fm.getFragments();
						// The back stack count is used as an index into getFragments(). An index
						// outside the list throws, and the catch below logs it.
						android.support.v4.app.Fragment frag = (android.support.v4.app.Fragment) fragments.get(fc - 1);
						if (frag == null) {
							Logger.logWarning(logTag, "resumeFragment -- can't get top fragment");
						}
						else {
							if (frag instanceof MainFragment) {
								resumeMainFragment();
							}
							
							Logger.logInfo(logTag, "resumeFragment - Done");
						}
					}
					catch (Exception e) {
						Logger.logDebug(logTag, "problem in resumeFragment", e);
					}
				}
			}
		} else {
			Logger.logWarning(logTag, "resumeFragment -- unable to get fragment manager!");
		}
	}
	
	
	/**
	 * Creates the listener which is registered with the fragment manager in onCreate.
	 */
	private android.support.v4.app.FragmentManager.OnBackStackChangedListener createFragmentListener() {

	    return new BackStackListener(this);
	}
	
	
	
	/**
     * Called when the activity is first created. This is where you should do 
     * all of your normal static set up: create views, bind data to lists, etc. 
     * This method is also provided with a Bundle containing the activity's
     * previous state, if that state was captured. Always followed by onStart().
     * 
     * @param savedInstanceState
     * 			if the activity is being re-initialized after previously being
     * 			shut down then this Bundle contains the data it most recently 
     * 			supplied in onSaveInstanceState. 
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		Logger.logInfo(logTag, "onCreate -- starting");
		
		// Fragments are only added on a fresh start. After a restore, firstRun is read from the
		// saved bundle instead and is false when the key is absent.
		if (savedInstanceState == null) {        	
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			
			// A fragment already registered under TAG is reused rather than added again, keeping
			// a single main fragment in the container.
			mainFragment = (MainFragment) fm.findFragmentByTag(MainFragment.TAG);
			if (mainFragment == null) {
				Logger.logInfo(logTag, "onCreate -- creating new main fragment");
				mainFragment = new MainFragment();
				// The back stack entry makes the count 1, so resumeFragment does not finish the
				// activity while the main fragment is shown.
				fm.beginTransaction().add(getContainerId(), mainFragment, MainFragment.TAG).addToBackStack(null).commit();
			}
			else {
				Logger.logInfo(logTag, "onCreate -- reusing main fragment");
				fm.beginTransaction().show(mainFragment).setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
			}
		}
		else {
			// restore first run flag
		    
		    firstRun = savedInstanceState.getBoolean("firstRun");
		}
		
		// Registered on every creation, including after a restore.
		getSupportFragmentManager().addOnBackStackChangedListener(createFragmentListener());
		
		// configure the action bar with a blank title
		if (AppConfig.testMode) {
			ActionBarHelper.configureActionBar(this, "", null, false, false, getTag() + ".onCreate");
		}
	}
	
	
	/**
     * Saves the first run flag so it can be restored in onCreate.
     * 
     * @param state
     * 			the Bundle in which the state is saved. 
     */
	@Override
	public void onSaveInstanceState(Bundle state) {
		// firstRun is static and the constructor resets it to true. The copy saved here is what
		// restores it when the activity is recreated.
		super.onSaveInstanceState(state);
		
		// store whether this is the first time app ran
		
		state.putBoolean("firstRun", firstRun);
	}
	
	


	final void refreshSpinners(boolean clearTrackingSelection) {
	    // The lock covers creating and posting the task only. The refresh itself runs outside it,
	    // either later on the UI thread or at once when called from the UI thread.
	    synchronized (updateLock) {
	        RefreshSpinnersTask task = new RefreshSpinnersTask(this, clearTrackingSelection);
	        runOnUiThread(task);
	    }
    }
	
	
	private void showEnterSettingsIfNeeded() {
	    // ask for settings when no name has been saved yet
	    String tmp = AppSettings.getInstance().getName();
	    // A null or empty stored name prompts for settings.
	    if (tmp == null || "".equals(tmp)) {
	        showEnterSettingsMessage("Enter settings.");
	    }
	}

	
	private void updateStatusText() {
        AppSettings settings = AppSettings.getInstance();
        // Until a valid tracking id is stored, a waiting text is shown instead of the tracking
        // text.
        if (!AppSettings.isTrackingIdValid()) {
        	showTrackingStatus("... Please wait ...", false);
		} else {
			// show tracking status
			String enabled = settings.getTrackingText();
			showStatusText(enabled);
		}
    }
	
	
	final void refreshUi() {
	    runOnUiThread(new ShowDownloadingTask(this));
	}
	
	
	/**
	 * Starts the club downloads; notifyUpdateCompleted handles their results.
	 */
	final void openMainScreen() {
	    requestFullClubData();
	    requestClubListData();
	}
	
	
	/**
	 * Persists the changed settings.
	 */
	private void notifyDataChanged() {
	    savePrefs();
	}
	
	

	private void downloadSettings(boolean isTracking) {
	    Logger.logInfo(logTag, "downloadSettings -- trackingEnabled? " + isTracking);
	    
	    String name = getTag();
	    
	    // firstRun is cleared before the task is queued, so the first-run task is attempted at
	    // most once even when the handler is null or posting fails. It never runs while tracking
	    // is enabled.
	    if (firstRun && !isTracking) {
            firstRun = false;
            
            // Set before queuing so the pending flag read below is already true, and the spinners
            // are refreshed on this pass.
            ClubTracker.setRebuildPending(true);
            
            FirstRunTask task = new FirstRunTask(this);
            Handler h = getHandler();
            if (h != null) {
                try {
                	// queue task for execution
	            	h.post(task);
                } catch (Exception e) {
                	LogHelper.forwardDebug(logTag, name + " -- problem with queuing task", e);
                }
            }
            else {
                Logger.logWarning(logTag, name + " -- Unable to Request Club data " +
                		"from server -- handler was null! Task not run.");
            }
        } 
        else {
            Logger.logInfo(logTag, name + " -- mFirstRun is false");
        }
        
        // Read after the first-run branch, so a rebuild flagged just above also triggers the
        // spinner refresh.
        boolean refreshPending = ClubTracker.isRebuildPending(); 
        updateGuiAfterClubData(refreshPending);
	}
	
	
	private void registerOrDownload() {
	    AppSettings settings = AppSettings.getInstance();
	    boolean registration = !AppSettings.isDeviceIdValid();
        boolean tracking = settings.isTrackingEnabled();
        if (registration) {
            Logger.logInfo(logTag, "registerOrDownload >> registrationIncomplete"); 
            // Registration is not finished, so no download starts here. notifyUpdateCompleted
            // calls this method again once the register request succeeds.
            TrackerApp.waitForDeviceStrings();
        }
        else {
            Logger.logInfo(logTag, "registerOrDownload >> downloadSettings");
            
            downloadSettings(tracking);
        }
	}
	
	
    /**
	 * This method is called to start resuming the Activity - either after it's been created or after 
	 * it has been paused. Unless the activity is finishing, it refreshes the settings state and 
	 * makes sure the location service is running.<BR><BR> 
	 */
	@Override
	public void onResume() {
        Logger.logInfo(logTag, "onResume - starting....");
        super.onResume();
        // Set before the cancellation check, so it is true even for a resume that does nothing
        // else.
        resumed = true;
        
		// check for cancelled status
        boolean cancelled = isFinishing() || isFinishRequested();
        if (!cancelled) {
	        showEnterSettingsIfNeeded();
	        
	        updateStatusText();
	        
	        // The status text is set before registration or download starts, and the location
	        // service is started last.
	        registerOrDownload();
	        
	        // ensure service exists
	        startAndConfigureService();
        }
        
        Logger.logInfo(logTag, "onResume - DONE");
    }    
    
	
	@Override
	public void onPause() {
        Logger.logInfo(logTag, "onPause - starting....");
        // Cleared before the superclass pause runs.
        resumed = false;
        super.onPause();
    }
	
	
	/* ---------------------
	 * beginning of tracking
	 * ---------------------
	 */
	
	
	private void updateGuiAfterClubData(boolean clearTrackingSelection) {
		if (mainFragment != null) {
		    // The spinners are refreshed with the current rebuild flag, which may differ from the
		    // argument.
		    if (clearTrackingSelection) {
		        refreshSpinners(ClubTracker.isRebuildPending());
		    }		    
		    
		    boolean active = isSettingsLoaded();
		    boolean enabled = !isBusy();
		    
		    // enable/disable menu items based on whether settings are loaded
		    mainFragment.enableMenuItems(active);
		    
		    // enable/disable menu based on whether we are busy updating
		    mainFragment.applyMenuState(enabled);
		    
		    mainFragment.updateTrackingBox("MainActivity.updateGUIAfterClubDataAvailable");
		}
	}
	
	
	private void onClubDataUpdated(boolean clearTrackingSelection) {
	    setBusy(false);
	    // Marks settings as loaded once a club or race update succeeds.
	    setSettingsLoaded(true);
        String label = ClubTracker.getRaceLabel();
        // The message is the race label followed by "s Updated"; a label "Race" gives "Races
        // Updated".
        showEnterSettingsMessage(label + "s Updated");
        
        refreshSpinners(clearTrackingSelection);
        // false because the spinners were refreshed just above.
        updateGuiAfterClubData(false);
	}
	
	
	/**
	 * This is a straightforward method which displays a message when it is necessary to advise that
	 * a problem was encountered trying to connect to the EvleDor server.
	 */
	private void showConnectError() {
	    String cannotConnect = "Cannot connect to EvleDor.";
	    String sorryStr = "There was a problem activating Tracking. Please try again."; 
        Alerter.show(this, cannotConnect, sorryStr, true, new TrackingFailureListener(this));
        // Passing true lets stopTracking ask the service to turn tracking off.
        callbackTrackingFailed(true);
	}
	
	
	/**
	 * This method is called when a data update task has completed, and reacts to the outcome
	 * based on which task it was.
	 * 
	 */
	@Override
	public void notifyUpdateCompleted(AsyncTask origTask) {
	    String name = origTask.getClass().getSimpleName();
		boolean error = checkSetup();
		
		Logger.logInfo(logTag, getTag() + " -- data updates completed for " + name + ". Error? " + error);
		
		// The finished task is identified by comparing its simple class name with each request's
		// tag constant; a name matching none of them is only logged. The result of checkSetup
		// serves as the error flag for whichever task finished.
		if (RegisterDeviceRequest.TAG.equals(name)) {
		    if (!error) {
		        registerOrDownload();
		    } else {
		        String problemRegistering = "There was a problem registering with EvleDor.";
                String tryAgainStr = " Please try again later.";
                String sorryStr = problemRegistering + tryAgainStr;
                String connectStr = "Cannot connect to EvleDor."; 
                Alerter.show(this, connectStr, sorryStr, true, new RegistrationFailureListener(this));
		    }
		}
		else if (RaceTrackerGetRequest.TAG.equals(name) || ClubRequest.TAG.equals(name)) {
	        /* 
	         * Club and race updates are handled the same way.  
	         */
	        if (!error) {
	        	boolean incomplete = false;
	        	if (ClubRequest.TAG.equals(name)) {
		        	ClubRequest task = (ClubRequest) origTask;
		        	// Completeness is checked only for a ClubRequest; race updates go straight to
		        	// onClubDataUpdated.
		        	incomplete = !task.ensureComplete();
	        	}
	        	
	        	if (incomplete) {
	        		setClubsLoaded(true);
	        	}
	        	
	            onClubDataUpdated(true);
	        } else {
	        	// Cleared here so a later downloadSettings call does not queue the first-run task
	        	// again after a failed download.
	        	firstRun = false;
	        	boolean tracking = isInProgress();
                // The alert and the tracking shutdown are skipped while the service reports
                // tracking in progress, so a failed club or race refresh leaves a running session
                // alone.
                if (!tracking) {
                    Alerter.show(this, "Cannot connect to EvleDor.", 
                    			 "There was a problem getting or updating club information.", 
                    			 true, 
                    			 new ClubFailureListener(this));
                    // With false, applyTrackingEnabled only updates the UI and does not ask the
                    // service to turn GPS off.
                    boolean notInitiatedByUser = false;
                    callbackTrackingFailed(notInitiatedByUser);
                    showHandlerMessage("Cannot connect to EvleDor.");
                    sendTrackingMessage(false);
                }
	        }
		}
		else if (RaceTrackerSetRequest.TAG.equals(name)) {
            if (!error) {
                Logger.logInfo(logTag, "tracking request succeeded, so do some futher checks, then start...");
                AppSettings settings = AppSettings.getInstance();
                // A successful set request is not enough on its own. Tracking starts only if a
                // valid tracking id is now stored; otherwise the connect-error path runs.
                if (AppSettings.isTrackingIdValid()) {
                    startTrackingAfterRequest();
                }
                else {
                    showConnectError();
                    showHandlerMessage("Invalid 'trackingId' received from server.");
                }
            } 
            else {
                showConnectError();
                showHandlerMessage("Cannot connect to EvleDor.");
            }
		}
		else {
		    // log for now
		    Logger.logDebug(logTag, "notifyUpdatesComplete -- unrecognized task");
		}
	}
	
	
	/**
	 * The onPrepareOptionsMenu method does local conditioning of the options menu and always
	 * hides the settings item, since the settings menu is not used.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// we don't use the settings menu item so we hide it here
		MenuItem item = menu.findItem(R.id.action_settings);
		// Relies on the inflated menu containing action_settings, since findItem returns null for
		// an item that is not there.
		item.setVisible(false);
		
		return true;
	}
	

	/**
	 * The onCreateOptionsMenu method constructs the options menu and loads the associated menu
	 * which is defined in menu_main.xml. 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		
		return true;
	}

	
	/**
	 * The onOptionsItemSelected method is called when any menu item is selected by the user and 
	 * is the mechanism supplied by the framework to implement the menu item functionality. It 
	 * dispatches requests to handle menu item selections through the app. 
	 * 
	 * @see #onCreate(Bundle)
	 * @see #onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
			// Selecting the hidden settings item is consumed without any action.
			case R.id.action_settings:
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	
	
	private void openControlFragment() {
	    showControlFragment();
	}

	
	/* ------------------------
	 * display/input/alert
	 * ------------------------
	 */

	
	private void showEnterSettingsMessage(String message) {
		ShowNotificationTask task = new ShowNotificationTask(this, message);
		runOnUiThread(task);
	}

	
	void showStatusMessage(String message, boolean flag) {
		ShowNotificationFlaggedTask task = new ShowNotificationFlaggedTask(this, message, flag);
		runOnUiThread(task);
	}

	
	void showStatusText(String message) {
	    ShowNotificationTask2 task = new ShowNotificationTask2(this, message);
		runOnUiThread(task);
	}

	
	private void showTrackingStatus(String message, boolean flag) {
	    ShowNotificationFlagTask task = new ShowNotificationFlagTask(this, message, flag);
		runOnUiThread(task);
	}
	
	
	/**
	 * This method shows a notification on the UI thread.
	 * 
	 * @param message
	 * 			the message to display.
	 * @param callBack
	 * 			the callback for the notification; when <i>null</i> the notification is unconditional.
	 */
	final void showNotification(String message, String callBack) {
	    boolean unconditional = (callBack == null);
	    ShowNotificationChoiceTask task = new ShowNotificationChoiceTask(this, unconditional, message, callBack);
		runOnUiThread(task);
	}
	
	
	private void applyTrackingEnabled(boolean isExplicit) {
		AppSettings settings = AppSettings.getInstance();
		boolean flag = settings.isTrackingEnabled();
		boolean trackingIdValid = AppSettings.isTrackingIdValid();
		String trackingId = settings.getTrackingId();
		
		Logger.logInfo(logTag, "applyTrackingEnabled -- starting...");
		
		// With no valid tracking id, only the failure text is shown. trackingOn is not updated,
		// the service is not told and no summary is requested.
		if (!trackingIdValid) {
			showStatusText("Tracking Failed.");
		}
		else {
			// set previous state to new state
			trackingOn = flag;
			
    		// show alert
    		if (trackingOn) {
    			showStatusText("Tracking Started.");
    		}
    		else {
    			showStatusText("Tracking Stopped.");
    		}
    
    		// Only explicit requests reach the service. Non-explicit calls update trackingOn and
    		// the status text only, and still request a summary.
    		if (isExplicit) {
    		    Logger.logInfo(logTag, "applyTrackingEnabled -- request service change state...");
    			setGpsEnabled(flag, trackingId);
    		}
    		else {
    		    Logger.logInfo(logTag, "applyTrackingEnabled -- NOT user initiated. Ignoring.");
    		}
    		
    		// refresh service summary
    		requestServiceSummary();
    		
    		Logger.logInfo(logTag, "applyTrackingEnabled -- Done.");
		}
	}

	
	final void stopTrackingByUser() {
	    stopTracking(true);
	}
	
	
	private void stopTracking(boolean isUserInitiated) {
	    AppSettings settings = AppSettings.getInstance();
	    // The setting is written before applyTrackingEnabled, which reads it back to decide what
	    // to show and send.
	    settings.setTrackingEnabled(false);
        
        if (mainFragment != null) {
            mainFragment.setTrackingOff();
        }
        
        // make sure tracking ui matches setting !!!
        applyTrackingEnabled(isUserInitiated);
	}

	
	private void startTrackingAfterRequest() {
		AppSettings settings = AppSettings.getInstance();
		// Same ordering as stopTracking. Starting is always treated as explicit, so the service is
		// always told.
		settings.setTrackingEnabled(true);
        
        if (mainFragment != null) {
            mainFragment.setTrackingOn();
        }
        
        // make sure tracking ui matches setting !!!
        applyTrackingEnabled(true);
	}
	
	

	@Override
	public void attemptTracking(android.support.v4.app.DialogFragment racer) {
	    Handler h = getHandler();
	    if (h != null) {
	        // The start attempt runs later on the handler's thread. With no handler it is dropped
	        // after a warning.
	        AttemptStartTask task = new AttemptStartTask(this, racer);
	        h.post(task);
	    }
	    else {
	        Logger.logWarning(logTag, "attemptTracking -- handler is null!");
	    }
	}
	

	@Override
	public void cancelTracking(android.support.v4.app.DialogFragment racer) {
	    Handler h = getHandler();
        if (h != null) {
            CancelStartTask task = new CancelStartTask(this, racer);
            h.post(task);
        }
        else {
            Logger.logWarning(logTag, "attemptTracking -- handler is null!");
        }
	}
	

	final void showEnterRaceDialog() {
	    synchronized (dialogLock) {
	        // dialogLock makes the check and the post a single step. The post is skipped while
	        // dialogShowing is set.
	        Handler h = getHandler();
	        if (h != null) {
	        	// if dialog is already shown, then don't start another
	        	if (isDialogShowing()) {
		        	Logger.logWarning(logTag, "showEnterRaceDialog -- already created a dialog. Don't do that again...");
	        	}
	        	else {
		            ShowEnterRaceDialogTask task = new ShowEnterRaceDialogTask(this);
		            Logger.logInfo(logTag, "showEnterRaceDialog -- posting runnable");
		            h.post(task);
	        	}
	        }
	        else {
	            Logger.logWarning(logTag, "showEnterRaceDialog -- handler is null!");
	        }
        }
	}
	
	
	/**
	 * This method applies the passed flag on the UI thread.
	 * 
	 * @param flag
	 * 			the flag to apply.
	 */
	@Override
	public void setInteractive(boolean flag) {
        ChangeTrackingTask task = new ChangeTrackingTask(this, flag);
        runOnUiThread(task);
	}	 
	
	
	/**
	 * This method saves the passed name, and notifies of the change when it differs from the 
	 * previously saved one.
	 * 
	 * @param message
	 * 			the name to be saved.
	 */
	@Override
	public void showMessage(String message) {
		if (message != null) {
		    AppSettings settings = AppSettings.getInstance();
			String oldName = settings.getName();
			
	        settings.setName(message);
            
	        // The name is saved whenever message is non-null. notifyDataChanged is called only
	        // when a previous name existed and differs, so saving the first name (old value null)
	        // or the same name sends no notification.
	        boolean nameChanged = oldName != null && !oldName.equals(message);
			if (nameChanged) {
    			Logger.logInfo(logTag, "updateName -- new name saved: [" + message + "]");
				notifyDataChanged();
			}
		}	
	}
	
	
	@Override
	public void showProgress(int clubId) {
		// isReady always returns true, so only clubId decides; -1 starts no update. The tracking
		// hint below is shown whatever clubId is.
		if (isReady() && -1 != clubId) {
			Logger.logInfo(logTag, "updateSelectedClub -- about to request a club update for clubId: " + clubId);
			
			startClubUpdate(clubId);
		}
		
		AppSettings settings = AppSettings.getInstance();
		boolean trackingEnabled = settings.isTrackingEnabled();
		if (!trackingEnabled) {
			// show toggle tracking text
			String enabled = "Tap switch to turn tracking on.";
			showStatusText(enabled);
		}
		
	}
	
	
	/**
	 * Opens the control fragment when the {@link #mainFragment} can display the map, otherwise 
	 * asks the user to select a club and race first.  
	 */
	@Override
	public void onReset() {
		if (mainFragment != null) {
			if (mainFragment.canDisplayMap()) {
				notifyDataChanged();
				
				openControlFragment();
			}
			else {
				logVerbose(String.format("%s Settings", ClubTracker.getRaceLabel()), 
						"Please select a club and race before viewing.");
			}
		}
	}
	

	@Override
	public void showStatus(String errMsg) {
		AccessCodeValidationTask task = new AccessCodeValidationTask(this, errMsg);
		runOnUiThread(task);
	}
	

	@Override
	public void onTrackerReady() {
		// NOTE: don't do anything here
	}
	
	
	/**
	 * This method displays the passed message using a TextMessageHandler.
	 * 
	 * @param html
	 * 			text to be displayed to the user. 
	 */
	public void showHandlerMessage(String html) {
	    Handler handler = new TextMessageHandler(this, html);
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
	}
	

	final void sendTrackingMessage(boolean flag) {
        Handler handler = new FlagMessageHandler(this, flag);
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }
	
	
	/**
	 * This method displays the passed message and alters the tracking state accordingly.
	 * 
	 * @param message
	 * 			text to be displayed to the user. 
	 */
	public void updateTrackingMessage(String message) {
		updateTrackingState(message, true);
	}
	
	
	/**
	 * This method displays the passed message using a LabelMessageHandler. 
	 * 
	 * @param message
	 * 			text to be displayed to the user.
	 * @param changeStatus
	 * 			pass <i>false</i> to NOT alter the tracking state based on what the messages is.
	 */
	public void updateTrackingState(String message, boolean changeStatus) {
		try {
			Handler handler = new LabelMessageHandler(this, message, changeStatus);
	        if (handler != null) {
	            handler.sendEmptyMessage(0);
	        }
		}
		catch (Exception e) {
			Logger.logDebug(logTag, "problem in updateTrackingState", e);
		}
	}
	
	
	/**
	 * This method is called when the fragment is shown; if the service is running, the current 
	 * connection state is reported again.    
	 */
	@Override
	public void onTrackingStarted() {
		Logger.logInfo(logTag, "fragmentOnShow -- starting");
		
		// The connection state is re-reported only after doStartService has marked the service
		// running.
		if (serviceRunning) {
			reportConnectionChange(isConnected(), isInProgress());
		}
		
		Logger.logInfo(logTag, "fragmentOnShow -- DONE");
	}
	
	
	@Override
	public void onTrackingStopped() {
	    // refresh spinners
	    refreshSpinners(true);
	}
	
	
	/* ----------------
	 * android services
	 * ----------------
	 */
	
	
	private void startClubUpdate(int clubIndex) {
		// No new update thread is started while serviceThread is set, and this method never clears
		// it.
		if (serviceThread == null) {
			serviceThread = new Thread(new WaitAndApplyTask(this, clubIndex));
			serviceThread.start();
		}
	}
	
	
	private void setupReceiver() {
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
		// The receiver is registered only once per instance; later calls only refresh
		// broadcastManager. The action strings must match the sender's exactly, or the broadcasts
		// are never delivered here.
		if (receiver == null) {
	        // add web message receiver
		    receiver = new MainReceiver(this);
            IntentFilter ifilter = new IntentFilter(); 
            
            ifilter.addAction("com.evledor.cyclettracker.action.alert");
            ifilter.addAction("com.evledor.cyclettracker.action.emit");
            ifilter.addAction("com.evledor.cyclettracker.action.callback");
            
            ifilter.addAction("com.evledor.cyclettracker.action.reportTrackingEnabled");
            ifilter.addAction("com.evledor.cyclettracker.action.reportConnectionChange");
            ifilter.addAction("com.evledor.cyclettracker.action.reportStatus");
            
            broadcastManager.registerReceiver(receiver, ifilter);
    		Logger.logVerbose(logTag, "setupReceiver -- adding web receiver");
		}
		else {
			Logger.logVerbose(logTag, "setupReceiver -- mLocalBroadcastManager already set");
		}
	}

	
	private void cleanupReceiver() {
		if (receiver != null && broadcastManager != null) {
			broadcastManager.unregisterReceiver(receiver);
			// Nulling broadcastManager makes a repeated call a no-op.
			broadcastManager = null;
			
			Logger.logVerbose(logTag, "cleanupReceiver -- removing web receiver");
		}
	}
	
	
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the platform returns. Entries are
        // matched by fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        
        return false;
    }
	
    
    private void doServiceUpgrade() {
        Intent serviceIntent = new Intent(this, LocationServiceHolder.getServiceClass());
        boolean success = stopService(serviceIntent);
        
        // serviceRunning becomes the inverse of the stop result: false after stopService reports a
        // stop, true when it reports nothing stopped.
        serviceRunning = !success;
        if (success) {
            try {
                Logger.logInfo(logTag, "doServiceUpgrade -- sleeping for a bit " + 
                                     "to wait for service to finish up");
                // Blocks the calling thread for 3000 ms so the stopped service can shut down
                // before it is started again. This path must not run on the UI thread.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            Logger.logInfo(logTag, "doServiceUpgrade -- service should now be stopped. " + 
                                 "Attemping to restart");
            // Passing true keeps the restart from calling doServiceUpgrade again, which would
            // otherwise repeat for as long as the stored version stays unchanged.
            doStartService(true);
        } else {
            Logger.logInfo(logTag, "doServiceUpgrade -- service failed to stop");
        }   
    }
    
	
	final void doStartService(boolean alreadyUpgraded) {
	    try {
            Logger.logVerbose(logTag, "doStartService -- starting...");
            AppSettings settings = AppSettings.getInstance();
            int requiredVersion = settings.getServiceVersion();
            
            Class<?> serviceClass = LocationServiceHolder.getServiceClass();
            boolean isRunning = isServiceRunning(serviceClass);
            
            Logger.logVerbose(logTag, "doStartService -- alreadyStarted? " + isRunning);
            
            // A stored service version of 0 means no version requirement. Any other value except 1
            // sends the service through the stop-and-restart path. If the second pass
            // (alreadyUpgraded true) still finds such a version, nothing is started and only the
            // failure is logged.
            if (requiredVersion != 0 && 
            	1 != requiredVersion) {
                Logger.logVerbose(logTag, "doStartService -- service requires upgrade! Stopping...");

                if (!alreadyUpgraded) {
                    doServiceUpgrade();
                }
                else {
                    Logger.logDebug(logTag, "doStartService -- upgrade failed!");
                }
            }
            else {
	            if (!isRunning) { 
	                String userAgent = settings.getUserAgent();
	                Intent serviceIntent = new Intent(this, serviceClass);
	                serviceIntent.putExtra("com.evledor.cycletracker.LocationService.userAgent", userAgent); 
	                startService(serviceIntent);
	                
	                try {
	                    Logger.logInfo(logTag, "doStartService -- sleeping for a bit " +
	                                         "to wait for service to come up");
	                    // Another 3000 ms block so the service can come up before the connection
	                    // status broadcast below is sent.
	                    Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
	                Logger.logInfo(logTag, "doStartService -- starting service");
	            }
	            else {
	                Logger.logInfo(logTag, "doStartService -- already started");
	            }
	            
	            // Reached both after a fresh start and when the service was already running. Every
	            // pass without an upgrade therefore re-broadcasts the connected state and marks
	            // serviceRunning.
	            setConnectionStatus(true);
	            serviceRunning = true;
	            
	            Logger.logVerbose(logTag, "doStartService -- Done.");
            }
        } catch (Exception e) {
            Logger.logDebug(logTag, "problem in doStartService",e );
        }
	}
	

	private void startLocationService(boolean alreadyVerified) {
	    try {
	        if (!isFinishing()) {
	        	Runnable runnable = new StartLocationServiceTask(this);
				// The work runs on a new thread, not the caller's. Nothing is started while the
				// activity is finishing.
				Thread t = new Thread(runnable);
	        	t.start();
	        }
        } catch (Exception e) {
            Logger.logDebug(logTag, "problem in startLocationService", e);
        }
	}
	
	
	final void doConfigureService()  {
	    try {
	        Logger.logInfo(logTag, "doConfigureService -- Interacting with service...");
		
			AppSettings settings = AppSettings.getInstance();
			
			long rate = settings.getTrackingRate();
			if (0L == rate) {
				// A stored rate of 0 means none has been set, so the default interval is sent
				// instead: 30 s * 1000 = 30000 ms.
				onTick(updateIntervalSeconds * 1000);
			}
			else {
				// set rate explicitly in service to match setting
				applyRateChange();
			}
			boolean enabled = settings.isTrackingEnabled();
			String id = settings.getTrackingId();
			
			setGpsEnabled(enabled, id);
			
			requestServiceSummary();
			
			Logger.logInfo(logTag, "doConfigureService -- Service Summary should appear soon");
		}
        catch (Exception e) {
            Logger.logDebug(logTag, "problem in doConfigureService", e);
        }
	}
	

	private void startAndConfigureService() {
        startLocationService(false);
        
        Logger.logInfo(logTag, "startAndConfigureService -- starting service");
	}
	
	
	private void requestServiceSummary() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.evledor.cyclettracker.action.serviceSummary");
            
            // Local broadcast to the service; any exception, including one from an unset manager,
            // is only logged.
            broadcastManager.sendBroadcast(intent);
        } catch (Exception e) {
        	Logger.logDebug(logTag, "problem in requestServiceSummary", e);
        }
    }

	
	private void setConnectionStatus(boolean isConnected) {
	    try {
	        Intent intent = new Intent();
	        intent.setAction("com.evledor.cyclettracker.action.setConnected");
	        
	        intent.putExtra("setConnected.connectionState", isConnected);
	        
	        Logger.logInfo(logTag, "setConnectionStatus -- " + isConnected);
	        
	        broadcastManager.sendBroadcast(intent);
	    } 
	    catch (Exception e) {
            Logger.logDebug(logTag, "problem in setConnectionStatus", e);
        }
	}
	
	
	private void setRaceTimes(long start, long end) {
	    try {
	        Intent intent = new Intent();
	        intent.setAction("com.evledor.cyclettracker.action.setRaceTimes");
	        
	        intent.putExtra("setRaceTimes.start", start);
	        intent.putExtra("setRaceTimes.end", end);
	        
	        Logger.logInfo(logTag, "setRaceTimes -- start: " + start + " ; end: " + end);
	        
	        broadcastManager.sendBroadcast(intent);
	    } catch (Exception e) {
            Logger.logDebug(logTag, "problem in setRaceTimes",e );
        }
	}
	
	
	/**
	 * This method calls through to {@link #showAlert(String, String, String)} to display 
	 * the passed message <i>without</i> a callback -- the value <i>null</i> is passed for 
	 * that argument.
	 * 
	 * @param title
	 * 			the title of the alert.
	 * @param message
	 * 			the text of the alert.
	 */
	public void alert(String title, String message) {
		showAlert(title, message, null);
	}
	
	
	/**
	 * This method posts a runnable which shows an alert with the passed title and text after 
	 * a delay of one second. 
	 * 
	 * @param title
	 * 			the text to use for the Alert dialog's title.
	 * @param text
	 * 			the text to use for the content in the Alert dialog.
	 * @param callback
	 * 			the callback for the alert, or <i>null</i>.
	 */
	public void showAlert(String title, String text, String callback) {
		try {
	        Handler h = getHandler();
	        if (h != null) {
	            Runnable t = new AlertRunnable(this, callback, title, text);
	            // Shown after 1000 ms. With no handler the alert is dropped and the exception is
	            // only logged.
	            h.postDelayed(t, 1000);
	        } 
	        else {
				throw new BaseRuntimeException("alert -- Unable to get " +
											   "handler to post a runnable!");
			}
		} catch (Exception e) {
			Logger.logDebug(logTag, "problem in alert", e);
		}
	}
	
	
	/**
	 * This method passes the incoming message to the control fragment to be emitted.
	 * 
	 * @param json
	 * 			this property holds the message to be emitted.
	 */
	public void emitMessage(String json) {
		if (controlFragment == null) {
			Logger.logWarning(logTag, "emit -- fragment is null!");
		} else {
			controlFragment.emitEvent(json);
		}
	}
	
	
	/**
	 * This method gets the current time and formats it up in a human-readable format.
	 * 
	 * @return
	 * 			a String containing the current time in human-readable format
	 */
	private String currentTimeText() {
		Date d = new Date();
		// 12-hour clock with an AM/PM marker in the default locale: 14:05 appears as "02:05 PM".
		SimpleDateFormat fmt = new SimpleDateFormat("hh:mm a");
		return fmt.format(d);
	}
	

	final void callbackTrackingFailed(boolean userInitiated) {
	    // stopTracking may post "Tracking Stopped." through applyTrackingEnabled. Posting
	    // "Tracking Failed." afterwards makes the failure text the one left showing, since both go
	    // through runOnUiThread in this order.
	    stopTracking(userInitiated);
		showStatusText("Tracking Failed.");
		Logger.logInfo(logTag, "callbackTrackingFailed -- callback or alert was cancelled; userInitiated: " + userInitiated);
	}
	
	
	
	@Override
	public void applyRateChange() {
		AppSettings settings = AppSettings.getInstance();
		long rate = settings.getTrackingRate();
		// onTick expects milliseconds and sends only when the value differs from the last rate
		// sent.
		onTick(rate);
	}


	@Override
	public void applyRaceTimeChanges() {
		try {
        	AppSettings settings = AppSettings.getInstance();
        	long start = settings.getRaceStartTime();
        	long end = settings.getRaceEndTime();
    	    Logger.logInfo(logTag, "applyRaceTimeChanges -- start: " + start + " ; end: " + end);
    		setRaceTimes(start, end);
		} 
        catch(SettingNotLoadedException e) {
	        // Thrown when race times have not been stored yet; it is logged and nothing is sent.
	        Logger.logInfo(logTag, "applyRaceTimeChanges -- reading races times before they're set. " +
	        		       "Naughty!", e);
        }
		catch (Exception e) {
			Logger.logVerbose(logTag, "problem in applyRaceTimeChanges", e);

		}
	}
	
	
	/**
	 * This method parses the passed String as a JSON object and processes it with 
	 * {@link #processJsonAsObject(JSONObject)}.
	 * 
	 * @param json
	 * 			this property holds a JSON data structure expressed in the form of a String.
	 */
	public void processJsonAsString(String json) {	    	
		// Null or empty input is logged and skipped without parsing.
		if (json != null && json.length() > 0) {
			// the object may hold these properties:
			
			// rate -- update interval in seconds
			// startTime -- race start time
			// endTime -- race end time
			
			try {			
				JSONObject jsonObj = new JSONObject(json);
				processJsonAsObject(jsonObj);
			} 
			catch (JSONException e) {
			    Logger.logInfo(logTag, "problem in processJsonAsString", e);
			}
		}
		else {
		    Logger.logInfo(logTag, "processJsonAsString -- empty JSON.");
		}
	}
	
	
	/**
	 * The method reads the optional 'rate', 'startTime' and 'endTime' values from the passed 
	 * object and saves any non-zero ones in the settings; a new rate is also applied.
	 * 
	 * @param jsonObj
	 */
	public void processJsonAsObject(JSONObject jsonObj) {
	    AppSettings settings = AppSettings.getInstance();
		try {
			// getInt throws when 'rate' is absent or not a number, and the catch below treats that
			// as optional. The value is in seconds; 0 keeps the current rate.
			int rate = jsonObj.getInt("rate");
			if (rate != 0) {
	            // Converted in int arithmetic, so 15 s becomes 15000 ms. The rate must stay at or
	            // below 2147483 s for the product to fit in an int.
	            rate *= 1000;
	            settings.setTrackingRate(rate);
	            applyRateChange();
	        }
	    }
		catch (JSONException e) {
	        Logger.logInfo(logTag, "processJsonAsObject -- 'rate' missing, " +
	        		       "but OPTIONAL. Continuing..."); 
	    }
		
	    // returns zero if no start time provided in JSON as property
		if (jsonObj != null) {
		    try {
		    	// optLong returns the default 0 when 'startTime' is absent, and 0 leaves the saved
		    	// start time unchanged. The same holds for 'endTime' below.
		    	long startTime = jsonObj.optLong("startTime", 0);        
		    	if (0 != startTime) {
		    	    settings.setRaceStartTime(startTime);
		        }
			} 
		    catch (Exception e) { 
		        Logger.logInfo(logTag, "problem in processJsonAsObject -- " +
		        		       "'startTime' missing, but OPTIONAL", e);
			}
		}
		
		if (jsonObj != null) {
		    try {
		        long endTime = jsonObj.optLong("endTime", 0);
		        if (0 != endTime) {
		            settings.setRaceEndTime(endTime);
		        }
		    } 
			catch (Exception e) { 
		        Logger.logInfo(logTag, "problem in processJsonAsObject -- " +
		                       "'endTime' missing, but OPTIONAL", e);
		    }
		}
	}
	
	
	/**
	 * The handleServiceEvent method processes commands sent by the service. The 
	 * arguments determine how process is approached.
	 * 
	 * @param command
	 * 			this holds a specific command sent by the service.
	 * @param data
	 * 			this holds JSON data sent by the service.
	 */
	public void handleServiceEvent(String command, String data) {
		boolean handled = false;
		
		// These tests are independent ifs, not else-ifs. Each command matches at most one of them
		// and then still reaches the forwarding step at the end.
		if ("trackingFailed".equals(command)) {
			callbackTrackingFailed(false);
		}
		
		if ("gpsFailure".equals(command)) {
			showStatusText("Failed to send position.");
		}

		if ("gpsSuccess".equals(command)) {
			// show tracking status if tracking is currently on
			AppSettings settings = AppSettings.getInstance();
			boolean on = settings.isTrackingEnabled();
			if (on) {
				String time = currentTimeText();
				String text = "Last position sent at" + " " + time + ".";
				showStatusText(text);
			}
			else {
				// position reports while tracking is off are not passed on
				handled = true;
			}
			
			// The data is parsed even when tracking is off, so a rate or race times carried with a
			// position report are saved either way.
			processJsonAsString(data);
		}

		if ("trackingDisabled".equals(command)) {
			stopTracking(false);
			String name = ClubTracker.getRaceLabel();
			showStatusText(name + " finished.");
		}
		
		// Every command is passed on to the control fragment, including the ones handled above and
		// unknown ones. The only exception is a gpsSuccess received while tracking is off. Nothing
		// is forwarded while controlFragment is null.
		if (!handled && controlFragment != null) {
			controlFragment.runCallback(command, data);
		}
	}
	
	
	final void reportTrackingEnabled(boolean flag) {
	    Logger.logInfo(logTag, "reportTrackingEnabled -- trackingOn? " + flag);
	    
		setInProgress(flag);
		if (mainFragment != null) {
			mainFragment.updateTrackingBox("MainActivity.reportTrackingEnabled");
		}
	}
	
	
	void reportConnectionChange(boolean flag, boolean trackingOn) {
	    try {
	    	setConnected(flag);
	    	// The trackingOn parameter here hides the static field of the same name; only
	    	// inProgress is updated.
	    	setInProgress(trackingOn);

        	Logger.logInfo(logTag, "reportConnectionChange -- connected? " + flag + " inProgress? " + trackingOn);
        	
           Handler handler = getHandler();
           if (handler != null) {
               Runnable t = new ConnectionChangeRunnable(this, flag);
               // The UI update is posted 200 ms later. With no handler it is dropped and logged.
               handler.postDelayed(t, 200);
           } 
           else {
               throw new BaseRuntimeException("reportConnectionChange -- Unable to get " +
                                              "handler to post a runnable!");
           }
        } catch (Exception e) {
           Logger.logDebug(logTag, "problem in reportConnectionChange", e);
        }
	}
	
	
	private void reportServiceMessage(String json) {
		notifyDataChanged();
		
		if (DeviceUtils.isNotSupported()) {
			showHandlerMessage("SRVC: " + json);
		}
	}
	
	
	@Override
	protected void cleanup() {
		// also when the activity is destroyed without finish(), e.g. on rotation
		cleanupReceiver();
		super.cleanup();
	}


	/**
	 * This method reports to the service that the UI is no longer connected and removes 
	 * the broadcast receiver before finishing.
	 */
	@Override
	public void finish() {
		Logger.logInfo(logTag, "finish called");
        
        // Must run before cleanupReceiver, which nulls the broadcast manager this call sends
        // through. Reversing the order would lose the disconnected message.
        setConnectionStatus(false);
        
		cleanupReceiver();		
		super.finish();
	}

	
	/**
	 * This method posts a runnable which hides the map after a delay of one second. 
	 */
	@Override
	public void onHomeClicked() {
        try {
           Handler handler = getHandler();
           if (handler != null) {
               Runnable t = new HideMapRunnable(this);
               handler.postDelayed(t, 1000);
           } 
           else {
               throw new BaseRuntimeException("hideMap -- Unable to get " +
                                              "handler to post a runnable!");
           }
        } catch (Exception e) {
            Logger.logDebug(logTag, "problem in hideMap", e);
        }
	}
	
	
	/**
	 * This helper method handles open location settings.
	 */
	final void openLocationSettingsNow() {
	    	try {
			boolean success = false;
			
			if (Settings.ACTION_LOCATION_SOURCE_SETTINGS != null && 					
				Settings.ACTION_LOCATION_SOURCE_SETTINGS.length() > 0) { 				
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 	
				if (intent != null) { 								
					try { 									
						// success is set only when the launch does not throw.
						startActivityForResult(intent, 0); 	
						success = true;
					} 								
					catch (Exception e) {
						Logger.logDebug(logTag, "problem in openLocationSettings", e);
					}
				}															
			}
			
			if (!success) {
				// Falls back to an alert when the location settings screen could not be opened.
				alert("Tracking Unavailable", "Please enable Location Services");
			}
		}
		catch (Exception e) {
			Logger.logDebug(logTag, "problem in openLocationSettings", e);
		}
	}
	
	
	/**
	 * This method shows the location settings after a delay of a few seconds.<BR> 
	 */
	@Override
	public void openLocationSettings() {
		// 5 s, posted as 5 * 1000 = 5000 ms.
		int delay = 5;
		
		showLocationSettingsLater(delay);
	}
	
	
    /**
     * This posts a task which opens the location settings after the passed delay.<BR>
     * 
     * @param delaySec
     * 			the delay (in seconds) to countdown before displaying the dialog prompt. 
     */
	void showLocationSettingsLater(int delaySec) {
		try {
			Handler handler = getHandler();
			Runnable task = new OpenLocationSettingsTask(this);
			// A null handler makes postDelayed throw. The catch below logs it and nothing opens.
			handler.postDelayed(task, (delaySec * 1000));
		}
		catch (Exception e) {
			Logger.logDebug(logTag, "problem in showLocationSettings", e);
		}
	}
	
	
	@Override
	public void setGpsEnabled(boolean isEnabled, String trackingId) {
		if (isEnabled) {
		    boolean isRaceInProgress = isInProgress();
		    
            // Race times are sent only when enabling with no race in progress, so times already
            // sent for a running race are left untouched.
            if (!isRaceInProgress) {
            	// only update times when no race in progress
            	Logger.logInfo(logTag, "setTrackingEnabled(1,2) -- applyRaceTimeChanges...");
            	applyRaceTimeChanges();
            } else {
                Logger.logUnconditional(logTag, "setTrackingEnabled -- race in progress. " + 
           		                              "NOT updating times...");
            }
		}
		else {
		    Logger.logInfo(logTag, "setTrackingEnabled -- request tracking be turned off...");
		    
			// clear previously saved times and notify service
		    AppSettings settings = AppSettings.getInstance();
		    // Disabling clears the saved race times before sending them. If reading the cleared
		    // times throws SettingNotLoadedException, applyRaceTimeChanges only logs it.
		    settings.clearRaceTimes();
			applyRaceTimeChanges();
		}
		 
        Intent intent = new Intent();
        intent.setAction("com.evledor.cyclettracker.action.setTrackingEnabled");
        
        intent.putExtra("trackingEnabled", isEnabled);
        intent.putExtra("trackingId", trackingId);
        
        AppSettings settings = AppSettings.getInstance();
        String setting = settings.getDeviceId(false);
        intent.putExtra("deviceId", setting);
        
        Logger.logInfo(logTag, "setTrackingEnabled(1,2) -- Request Service do something " + 
        		       "with these values; trackingEnabled: " + isEnabled + 
        		       "; trackingId: " + trackingId + "; deviceId: " + setting);
        
        // Sent for both enable and disable, with the tracking id and the device id from settings.
        broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * This method notifies the service of a rate change, when the passed rate differs from 
	 * the one sent before.
	 * 
	 * @param rate
	 * 			this holds the new rate in milli-seconds.
	 */
	@Override
	public void onTick(long rate) {
		// Only a rate different from the last one sent is broadcast. rateMillis starts at 0 for
		// each instance, so a first call with 0 sends nothing, and a repeated value is never
		// re-sent to the service.
		if (rateMillis != rate) {
			rateMillis = rate;
			
			Logger.logInfo(logTag, "setRate -- new rate (msec): " + rate);
			
		    Intent intent = new Intent();
		    intent.setAction("com.evledor.cyclettracker.action.setRate");
		    
		    intent.putExtra("updateRateMillis", rate);
		    
		    Logger.logInfo(logTag, "setRate -- " + rate);
		    
		    broadcastManager.sendBroadcast(intent);
		}
	}
}
