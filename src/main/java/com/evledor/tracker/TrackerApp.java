/*
 * Sets up the application process and holds process-wide state that activities reach through
 * static methods. onCreate runs its startup steps in a fixed order: crash handler, application
 * context, settings, the device-strings thread, the error-reporting client, then data observers.
 * Each step runs only while startupFailureStage is still 0, and a failed step records its stage
 * number before rethrowing. The static fields hold the stored context, the frontmost activity and
 * the state of device-id registration. setFrontmostActivity feeds getFrontmostActivity, which
 * requestDeviceId uses to hand registration to a capable activity.
 */
package com.evledor.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.evledor.mobile.android.datastore.DataManager;
import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.BaseCheckedException;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.DeviceUtils;
import com.evledor.mobile.android.util.LogHelper;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.NoMessageException;
import com.evledor.helper.SentryHelper;

public class TrackerApp extends Application
{
    protected static int startupFailureStage;               // Index of the startup step that failed; 0 if none did.

    /**
     * Guards frontmostActivity and frontmostActivityName so that setFrontmostActivity and the
     * three getters see a consistent pair.
     */
    private static final Object activityLock = new Object();

    private static boolean contextReady = false;            // Set true once context has been acquired and stored statically.
    private static Context appContext   = null;             // The application (global) context
    
    private static Activity frontmostActivity = null;       // houses the current activity set by the activities itself
    private static String frontmostActivityName = null;     // simple class name of the last non-null frontmost activity
    static boolean frontmostActivitySet = false;            // true once a non-null activity has been set
    static boolean sentryStarted = false;                   // true once initSentry has completed

    /**
     * Created in the constructor but only installed as the process default at the start of
     * onCreate.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    /**
     * Guards the check-then-create of deviceStringsThread in waitForDeviceStrings so that two
     * callers cannot both start a waiter.
     */
    private static final Object deviceStringsLock = new Object();
    private static Thread deviceStringsThread = null;       // thread for acquiring/creating device strings
    private static boolean deviceIdRequestPending = false;  // set true if in the middle of registering this device
    /**
     * Counts down only when an activity accepts a request, so at most three requests are ever
     * started; resetDeviceIdRequest does not restore it.
     */
    private static int deviceIdRetriesLeft = 3;             // how many more attempts will be made to get a new deviceID

    public TrackerApp()
    {
        uncaughtExceptionHandler = new CrashHandler(this);
    }

    /**
     * Clears the pending flag so requestDeviceId may start another attempt, and nulls the thread
     * so the next waitForDeviceStrings call starts a fresh waiter.
     */
    public static void resetDeviceIdRequest()
    {
        deviceIdRequestPending = false;
        deviceStringsThread = null;     // this is no longer valid
    }

    /**
     * Returns whether a request is pending after this call, which can be true from an earlier call
     * even when nothing new was started here.
     */
    static boolean requestDeviceId()
    {
        boolean invalid = !AppSettings.getInstance().isDeviceIdValid();
        Logger.logInfo("CycleTracker", "requestDeviceId -- deviceId INVALID? " + invalid);

        // A new request is started only if the stored id is invalid, retries remain and none is
        // already pending; with 3 retries, three accepted requests leave 0 and later calls just
        // report the pending flag.
        if (invalid && (deviceIdRetriesLeft > 0) && !deviceIdRequestPending)
        {
            Activity activity = TrackerApp.getFrontmostActivity();
            if (activity != null)
            {
                if (activity instanceof DataChangeListeningActivity)
                {
                    DataChangeListeningActivity listeningActivity = (DataChangeListeningActivity) activity;
                    // The activity decides whether it can start registration; only a true result
                    // marks the request pending and spends a retry.
                    boolean checkResetResult = listeningActivity.checkReset();

                    if (checkResetResult)
                    {
                        deviceIdRequestPending = true;
                        deviceIdRetriesLeft--;
                        Logger.logInfo("CycleTracker", "requestDeviceId -- Requesting deviceId from PW server. Retries left: " + deviceIdRetriesLeft);
                    }
                }
                else
                {
                    Logger.logDebug("CycleTracker", "requestDeviceId -- this activity does not know how handle device registrations");
                    // This is the same check onCreate uses as its debug-build flag, so an activity
                    // that cannot register is fatal only in that mode and is merely logged
                    // otherwise.
                    if (DeviceUtils.isNotSupported())
                    {
                        throw new NoMessageException(
                                "requestDeviceId -- this activity does not know how handle device registrations");
                    }
                }
            }
            else
            {
                Logger.logInfo("CycleTracker", "requestDeviceId -- no active activity. Ignoring...");
            }
        }
        return deviceIdRequestPending;
    }

    /**
     * Returns without waiting on the thread it starts; it only ensures a single waiter exists
     * while deviceStringsThread is non-null.
     */
    public static void waitForDeviceStrings()
    {
        synchronized (deviceStringsLock)
        {
            if (deviceStringsThread == null)
            {
                deviceStringsThread = new DeviceStringsWaiter();
                deviceStringsThread.start();
            }
            else
            {
                Logger.logVerbose("CycleTracker", "waitForDeviceStrings -- thread already created.");
            }

        }
    }

    // Loads these classes early; any failure is ignored.
    private static void preloadClasses()
    {
        // Each load has its own try, so a failure for one class does not stop the others from
        // loading.
        try
        {
            Class.forName("android.os.AsyncTask");
        }
        catch (Throwable t)
        {
        }
        try
        {
            Class.forName("com.joshdholtz.sentry.Sentry");
        }
        catch (Throwable t)
        {
        }
        try
        {
            Class.forName("android.webkit.WebView");
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void onCreate()
    {
        // Reset on every onCreate; each later step runs only while this remains 0.
        startupFailureStage = 0;

        try
        {
            Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        }
        catch (Exception e)
        {
            startupFailureStage = 1;
            Logger.logDebug("CycleTracker", "problem setting 'uncaught' exception handler", e);
        }
        // When stage 1 failed, the context is never stored, and every later stage-guarded step is
        // skipped as well.
        if (startupFailureStage == 0)
        {
            try
            {
                initAppContext();            // do this first
                Context ctx = TrackerApp.getAppContext();
                if (ctx == null)
                {
                    // This brings us to the CrashHandler as well.
                    throw new BaseRuntimeException("getContext() returned null!");
                }
            }
            catch (BaseRuntimeException t)
            {
                startupFailureStage = 2;
                Logger.logDebug("CycleTracker", "Problem getting/setting context", t);
                // BaseRuntimeException is rethrown as is, while other exceptions are wrapped in
                // one, so the crash handler always receives a BaseRuntimeException here.
                throw t;
            }
            catch (Exception e)
            {
                startupFailureStage = 2;
                Logger.logDebug("CycleTracker", "Problem getting/setting context", e);
                // This brings us to the CrashHandler as well.
                throw new BaseRuntimeException( "Problem getting/setting context", e );
            }
        }

        // Runs even after a stage 1 failure, since only the context step is guarded above it.
        super.onCreate();

        preloadClasses();

        boolean debugBuild = false;
        try
        {
            // Throws IllegalStateException if the context was never stored (stage 1), which is
            // caught below, so version info is not logged and debugBuild stays false.
            TrackerApp.getAppContext();
            debugBuild = DeviceUtils.isNotSupported();

            Logger.logUnconditional("CycleTracker", "### --- CycleTracker App has started. Version Info: code=" +
                                    DeviceUtils.getVersionCode() + " ; name=" + DeviceUtils.getVersionName() +
                                    " ; debug-build=" + debugBuild + " --- ###");
        }
        catch (Exception e)
        {
            Logger.logDebug("CycleTracker", "Problem displaying version info", e);
        }

        AppSettings appSettings = null;
        if (startupFailureStage == 0)
        {
            try
            {
                // Settings are loaded before the device-strings and data steps, and
                // clearChangedKeys runs right after loading so the load itself does not count as
                // unsaved changes.
                appSettings = AppSettings.getInstance();
                PWSharedSettings.loadPrefs();

                appSettings.clearChangedKeys(); //remove spurious change keys
            }
            catch (BaseRuntimeException t)
            {
                startupFailureStage = 4;
                Logger.logDebug("CycleTracker", "Problem with V1 settings", t);
                throw t;
            }
            catch (Exception e)
            {
                startupFailureStage = 4;
                Logger.logDebug("CycleTracker", "Problem with V1 settings", e);
                // This brings us to the CrashHandler as well.
                throw new BaseRuntimeException( "Problem with V1 settings", e );
            }
        }

        if (startupFailureStage == 0)
        {
            try
            {
                waitForDeviceStrings();
            }
            catch (BaseRuntimeException t)
            {
                startupFailureStage = 5;
                Logger.logDebug("CycleTracker", "Problem with userAgent", t);
                throw t;
            }
            catch (Exception e)
            {
                startupFailureStage = 5;
                Logger.logDebug("CycleTracker", "Problem with userAgent", e);
                // This brings us to the CrashHandler as well.
                throw new BaseRuntimeException( "Problem with userAgent", e );
            }
        }


        if (startupFailureStage == 0)
        {
            try
            {
                SentryHelper.initSentry(this);
                // Set only when initSentry returns normally, so other code can tell whether error
                // reporting is running.
                sentryStarted = true;
            }
            catch (BaseRuntimeException t)
            {
                startupFailureStage = 6;
                Logger.logDebug("CycleTracker", "Problem with Sentry setup", t);
                throw t;
            }
            catch (Exception e)
            {
                startupFailureStage = 6;
                Logger.logDebug("CycleTracker", "Problem with Sentry setup", e);
                // This brings us to the CrashHandler as well.
                throw new BaseRuntimeException( "Problem with Sentry setup", e );
            }
        }


        if (startupFailureStage == 0)
        {
            try
            {
                DataManager dataManager = DataManager.getInstance();
                // The data manager registers itself as an observer along with the club tracker, so
                // both are notified of data changes.
                dataManager.addObserver(dataManager);
                dataManager.addObserver(ClubTracker.getInstance());
            }
            catch (Exception e)
            {
                startupFailureStage = 7;
                Logger.logDebug("CycleTracker", "Problem with DataManager setup", e);
                // This brings us to the CrashHandler as well.
                throw new BaseRuntimeException( "Problem with DataManager setup", e );
            }
        }


        // debugBuild can only be true when the context step succeeded, and the settings step then
        // ran or threw, so appSettings is set here.
        if (debugBuild)
        {
            // In debug mode we want to test the "dirty-needs-saving" flag to make
            // sure that even without any other changes to startup settings, a save
            // is still required.
            try
            {
                // After a forced dirty flag, hasUnsavedChanges must be true; if it is false the
                // check fails, the failure is only logged, and startup continues.
                appSettings.setDirtyNeedsSavingFlag(); // FORCES a save attempt
                boolean unsavedChanges = appSettings.hasUnsavedChanges();
                if (!unsavedChanges)
                {
                    throw new BaseCheckedException(
                            "V1 Settings should require saving, but apparently didn't change!");
                }
                appSettings.clearChangedKeys();

                PWSharedSettings.loadPrefs(); // we're good; reload
            }
            catch (RuntimeException t)
            {
                // forward this straight to the uncaught exception handler
                throw t;
            }
            catch (Exception e)
            {
                Logger.logDebug("CycleTracker", "Settings problem", e);
            }
        }

        // Reached with a non-zero stage only after stage 1, because every later failed step throws
        // out of onCreate before getting here.
        if (startupFailureStage != 0)
        {
            LogHelper.forwardWarning("CycleTracker", "onCreate() -- One or more startup issues; index was: " + startupFailureStage);
        }
        else
        {
            Logger.logVerbose("CycleTracker", "Startup successful!");
        }
    }

    /*
     * Store context statically, thereby making it available to any activity.
     */
    private void initAppContext()
    {
        // The application context outlives any activity, so storing it statically does not hold an
        // activity past its lifetime.
        appContext = getApplicationContext();
        contextReady = true;
    }

    public static Context getAppContext()
    {
        // Separates "never stored" (exception) from "stored but null" (logged and returned as
        // null), so callers can still receive null.
        if (!contextReady)
        {
            throw new IllegalStateException("Attempting to call getContext() before it was set!");
        }
        if (appContext == null)
        {
            Logger.logDebug("CycleTracker", "Yikes, our global application context was null!!!");
        }

        return appContext;
    }

    /**
     * Activities call this with themselves when they come to the front and with null when they
     * leave, so a normal sequence alternates null and non-null.
     */
    public static void setFrontmostActivity(Activity activity)
    {
        // A change from null to null, or from one activity to another, is logged as suspicious.
        int suspicionAmt = 1;

        synchronized (activityLock)
        {
            // ----------------------------------
            Activity previousValue = frontmostActivity;
            // ----------------------------------
            frontmostActivity = activity;
            // ----------------------------------

            if (((activity == null) && (previousValue == null)) ||
                ((activity != null) && (previousValue != null)))
            {
                // A switch from activity A straight to B, or null to null, raises the count from 1
                // to 2 and triggers the debug log below.
                suspicionAmt++;
            }

            if (frontmostActivity != null)
            {
                frontmostActivitySet = true;
                // The name is not cleared when null is set, so it keeps the last non-null activity
                // for getFrontmostActivityName.
                frontmostActivityName = frontmostActivity.getClass().getSimpleName();
                Logger.logVerbose( "CycleTracker", "setFrontmostActivity -- " + frontmostActivityName );
            }
            else
                Logger.logInfo("CycleTracker", "setFrontmostActivity -- set to null; (changing activities, or screen asleep?)");

            if (suspicionAmt > 1)
                Logger.logDebug( "CycleTracker", "setFrontmostActivity -- suspect activity change (null->null, or value->value -- CHECK THIS OUT" );
        }
    }

    /*
     * Returns the frontmost activity as a context.
     */
    public static Context getActivityContext()
    {
        synchronized (activityLock)
        {
            // Returns the same object as getFrontmostActivity, typed as a Context, and is null
            // whenever no activity is in front.
            return frontmostActivity;
        }
    }

    public static Activity getFrontmostActivity()
    {
        synchronized (activityLock)
        {
            return frontmostActivity;
        }
    }

    public static String getFrontmostActivityName()
    {
        synchronized (activityLock)
        {
            // Returns "-null-" only until the first non-null activity is set; after that, the last
            // name is kept even while the current activity is null.
            return ( (frontmostActivityName == null) ? "-null-" : frontmostActivityName );
        }
    }
    
}
