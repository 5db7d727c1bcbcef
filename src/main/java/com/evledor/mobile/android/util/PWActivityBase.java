package com.evledor.mobile.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.evledor.helper.Alerter;
import com.evledor.helper.SentryHelper;
import com.evledor.tracker.TrackerApp;

import java.util.Locale;

/**
 * Add features for EvleDor activities.
 * Use of this baseclass helps to reduce the code size of the
 * concrete activities. It enforces a call sequence for common
 * methods; subclasses ought to make full use of these features!
 */
public abstract class PWActivityBase extends AppCompatActivity {
    /** keep track of the activity which is currently in the foreground */
    private static Context frontmostActivity;

	/**
	 * Guards frontmostActivity and the TrackerApp update so both change together when called from
	 * more than one thread.
	 */
	private static final Object sLock = new Object();
    /**
     * One Handler is shared by every activity. The no-argument constructor binds it to the Looper
     * of the thread that first loads this class.
     */
    private static Handler sHandler = new Handler();

    private String mTag;
    private boolean mInitCalled;
    private boolean mSetupCalled;
    private boolean mSetupDoneCalled;
    private boolean mCleanupCalled;
    private boolean mResetCalled;
    private boolean mFinishRequested;

    private boolean mFinished;

    public PWActivityBase() {
        // The tag is the class name without its package, with '$' turned into '.', e.g.
        // "a.b.MainActivity$Inner" gives "MainActivity.Inner".
        mTag = Logger.simplifyClassName(this.getClass().getName());
    }

    public String getTag() {
        return mTag;
    }

    public Handler getHandler() {
        // Returns null once the activity is finishing, so callers must check for null before
        // posting.
        return isFinishing() ? null : sHandler;
    }

    /**
     * Called when the screen is first created, before setup().
     * It's a chance to do any one-time initialisation tasks for
     * the activity.
     * (Be sure to call this, too!)
     */
    protected void init() {
        // mInitCalled is set only if Sentry initialisation returns normally. Otherwise the
        // exception is swallowed here and checkInit() in onCreate throws.
        try {
            SentryHelper.initSentry(this);
            mInitCalled = true;
            return;
        }
        catch(Exception ex) {
            Logger.logDebug("ActivityBase", "Problem in PWActivityBase.init()", ex);
        }
    }

    /**
     * Assert that super.init() was called in a subclass.
     * (Called automatically of course...)
     * @throws BaseRuntimeException if super.init() wasn't called
     */
    private void checkInit() throws BaseRuntimeException {
        if (!mInitCalled) {
            String msg = "PWActivityBase.init() [" + getTag() + "]" +
                " was not called. Did you forget to call super.init() ?";
            throw new BaseRuntimeException(msg);
        }
    }

    /**
     * Performs whatever initialisation work is needed to present
     * the screen to the user.
     * (Be sure to call this, too, if overriding!)
     */
    protected void setup() {
        mSetupCalled = true;
    }

    private void checkSetup() throws BaseRuntimeException {
        if (!mSetupCalled) {
            String msg = "PWActivityBase.setup() [" + getTag() + "]" +
                " was not called. Did you forget to call super.setup() ?";
            throw new BaseRuntimeException(msg);
        }
    }

    /**
     * Runs after setup(). Overrides must call super so that checkSetupDone() passes.
     */
    protected void setupDone() {
        mSetupDoneCalled = true;
    }

    private void checkSetupDone() throws BaseRuntimeException {
        if (!mSetupDoneCalled) {
            String msg = "PWActivityBase.setup_done() [" + getTag() + "]" +
                " was not called. Did you forget to call super.setup_done() ?";
            throw new BaseRuntimeException(msg);
        }
    }

    /**
     * Allows the activity to clean up before it is torn down.
     * (Be sure to call this, too, if overriding!)
     */
    protected void cleanup() {
        mCleanupCalled = true;
    }

    private void checkCleanup() throws BaseRuntimeException {
        if (!mCleanupCalled) {
            String msg = "PWActivityBase.cleanup() [" + getTag() + "]" +
                " was not called. Did you forget to call super.cleanup() ?";
            throw new BaseRuntimeException(msg);
        }
    }

    /**
     * Release semantics; called from onDestroy() after cleanup().
     * (Be sure to call this, too, if overriding!)
     */
    protected void markReset() {
        mResetCalled = true;
    }

    private void checkReset() throws BaseRuntimeException {
        if (!mResetCalled) {
            String msg = "PWActivityBase.reset() [" + getTag() + "]" +
                " was not called. Did you forget to call super.reset() ?";
            throw new BaseRuntimeException(msg);
        }
    }

    /**
     * Checked in onStart(). When it is true, the activity finishes itself there.
     */
    protected boolean isFinishRequested() {
        Logger.logVerbose("ActivityBase", "PWActivityBase.finishRequested() [" + getTag()
                          + "] -- mFinishRequested? " + mFinishRequested);
        return mFinishRequested;
    }

    /** Override and return false if the screen orientation should not be locked
     * on a configuration change.
     */
    protected boolean shouldReleaseOnConfigChange() {
        return true;
    }

    /**
     * Locks the current screen orientation unless shouldReleaseOnConfigChange() is overridden to
     * return false.
     */
    protected void releaseOnConfigChange() {
        if(shouldReleaseOnConfigChange()) {
            DeviceUtils.lockScreenOrientation(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration nextConfig) {
        Logger.logInfo("ActivityBase", "onConfigurationChanged called...");
        super.onConfigurationChanged(nextConfig);

        // The orientation is locked only after the framework has applied the new configuration.
        releaseOnConfigChange();
    }

    /**
     * Locks the screen orientation if requested and allowed,
     * then releases the activity's resources.
     *
     * @param ifOrientationChange true -> also lock the screen orientation
     */
    protected void teardown(boolean ifOrientationChange) {
        // The lock needs both the argument and shouldReleaseOnConfigChange() to be true.
        if ((ifOrientationChange == true) && (shouldReleaseOnConfigChange())) {
            DeviceUtils.lockScreenOrientation(this);
        }

        // Runs on every teardown, including the first one from onCreate, so implementations must
        // cope with nothing having been set up yet.
        releaseResources();
    }

    /**
     * Performs a teardown followed by setup() and setupDone(),
     * checking that each was called.
     */
    protected void initAll(boolean ifOrientationChange) {
        // Resources are released before setup() builds them again; swapping these steps would
        // release what setup() just made.
        teardown(ifOrientationChange);

        setup();
        checkSetup();

        setupDone();
        checkSetupDone();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            init();
            checkInit();

            // A cold start passes true, so the orientation is locked before the first setup() when
            // allowed.
            final boolean ifOrientationChange = true; // cold start
            initAll(ifOrientationChange);
            Logger.logInfo("ActivityBase", getTag() + ".onCreate -- done.");
        }
        catch (Exception inner) {
            // An exception from init, setup or any check stops the sequence here. The activity
            // stays created with the later steps not run.
            Logger.logDebug("ActivityBase", "problem in PWActivityBase.onCreate", inner);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // finish() here lets onStart() complete; the framework then runs the usual pause, stop and
        // destroy steps.
        if (isFinishRequested()) {
            Logger.logWarning("ActivityBase",
                              "WARNING: onStart(" + getTag() + ") -- finishRequested() > calling finish()!");
            finish();
        }

        Logger.logInfo("ActivityBase", getTag() + ".onStart -- done.");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set in onResume and cleared in onPause, so this activity is frontmost only while it is
        // in the foreground.
        setFrontmostActivity(this);

        Logger.logInfo("ActivityBase", getTag() + ".onResume -- done.");
    }

    /** Craft a logging message of the form: <tag>:- <message> */
    private static String formatLogMessage(String tag, String msg) {
        // Locale.US keeps upper-casing the same on every device language, e.g. tag "net" and
        // message "down" give "NET:- down".
        return (tag.toUpperCase(Locale.US) + ":- " + msg);
    }



    /**
     * These instance log methods show toasts rather than writing log lines, each through a
     * different DeviceUtils toast.
     */
    public void logMessage(String message) {
        DeviceUtils.showToast(this, message);
    }

    public void logVerbose(String tag, String message) {
        DeviceUtils.showToast(this, formatLogMessage(tag, message));
    }

    /**
     * Must release whatever setup() creates; teardown() calls it before each setup().
     */
    protected abstract void releaseResources();

    public void logDebug(String tag, String message) {
        DeviceUtils.showErrorToast(this, formatLogMessage(tag, message));
    }

    public void logInfo(String tag, String message) {
        DeviceUtils.showDebugToast(this, formatLogMessage(tag, message));
    }

    public void logWarning(String tag, String message) {
        DeviceUtils.showBetterToast(this, formatLogMessage(tag, message));
    }

    @Override
    protected void onPause() {
        super.onPause();

        setFrontmostActivity(null);

        Logger.logInfo("ActivityBase", getTag() + ".onPause -- done.");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.logInfo("ActivityBase", getTag() + ".onStop -- done.");
    }

    /**
     * Dismisses the current alert, finishes the activity and
     * records that finish() was called.
     */
    @Override
    public void finish() {
        // The current alert is dismissed first, and mFinished is set only after super.finish()
        // returns.
        Alerter.dismissCurrent();
        super.finish();
        mFinished = true;

        Logger.logInfo("ActivityBase", getTag() + ".finish() -- done.");
    }

    @Override
    protected void onDestroy() {
        final String tag = this.getTag();

        try {
            // super.onDestroy() runs before cleanup(), so subclass cleanup follows the framework's
            // own destroy work.
            super.onDestroy();

            cleanup();
            checkCleanup();

            // markReset() comes after cleanup(). An exception in either skips what follows, but
            // onDestroy still returns normally.
            markReset();
            checkReset();
        }
        catch (RuntimeException ex) {
            Logger.logDebug("ActivityBase", tag + ".onDestroy -- runtime exception", ex);
        }
        catch (Exception ex) {
            Logger.logDebug("ActivityBase", tag + ".onDestroy - exception", ex);
        }

        Logger.logInfo("ActivityBase", tag + ".onDestroy -- done.");
    }

    public void setFrontmostActivity(Activity activity) {
        try {
            if (null == sLock) {
                Logger.logVerbose("ActivityBase", new NoMessageException("setFrontmostActivity() - lock was null!"));
            }

            synchronized (sLock) {
                // This is diagnostic only: setting null when it is already null is allowed, and
                // the assignment below still runs.
                if (TrackerApp.getActivityContext() == null && activity == null) {
                    Logger.logDebug("ActivityBase", (getTag() + ".setFrontmostActivity -- setting null, "
                                                                   + "but was already null!"));
                }

                // Both are assigned inside the lock, so concurrent calls reach the field and
                // TrackerApp in the same order.
                frontmostActivity = activity;
                TrackerApp.setFrontmostActivity(activity);
            }
        }
        catch (Exception ex) {
            // Any exception is swallowed, because this runs from onResume and onPause.
            Logger.logVerbose("ActivityBase", ex);
        }
    }
}
