/*
 * Fragment that owns one WebView showing the bundled index.html and bridges it to the app.
 * setupFragment builds the view once, openBrowser creates and configures the WebView, and
 * releaseViews tears it down through closeBrowser, which schedules a delayed WebViewDestroyer.
 * mWebViewReady gates every use: checkSetup hands out the WebView only while it is true. JsBridge
 * calls arrive on a WebView thread and are answered through emitEvent, runCallback and the dialog
 * methods. These all post DialogRunnable work to the activity's UI thread, and only log until
 * onActivityCreated has set mActivity.
 */
package com.evledor.tracker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evledor.mobile.android.webview.WebViewChromeClient;
import com.evledor.mobile.android.menu.BaseMenuFragment;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.DeviceUtils;
import com.evledor.mobile.android.util.LogHelper;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.NoMessageException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Helper fragment to provide web interaction.
 */
public class TrackerWebFragment extends BaseMenuFragment
{
/// Statics
    public static final String logTag = TrackerWebFragment.class.getSimpleName();
    /*package*/ static final int kSdkIntMinForChromeDebug = Build.VERSION_CODES.KITKAT;

    /// Member vars
    private RelativeLayout mWebArea;
    /**
     * Replaced on every openBrowser and set to null once closeBrowser has handed it to
     * WebViewDestroyer.
     */
    private WebView mWebView;
    /**
     * Null until onActivityCreated; the dialog and event methods skip or only log while it is
     * null.
     */
    private Activity mActivity;
    /**
     * mSetupDone and mCleanedUp are flipped together by setupFragment and doCleanup, so each runs
     * once per view cycle.
     */
    private boolean mSetupDone;
    /**
     * True only after setupWebViewInternals finishes. It is cleared at the start of openBrowser
     * and during closeBrowser, so callers never get a half-built or torn-down WebView.
     */
    private boolean mWebViewReady;
    private boolean mCleanedUp;

    @Override
    protected int getLayoutId() { return com.evledor.cycletracker.R.layout.fragment_web; }

    private int getWebAreaId() { return com.evledor.cycletracker.R.id.wvf_web_area; }

    /**
     * Static, so opening and closing are serialized across all instances. openBrowser calls
     * closeBrowser while holding it, which works because Java monitors are reentrant.
     */
    private static final Object browserLock = new Object();
    /**
     * Written by DialogRunnable and cleared by showMenuAndEnable, so a new dialog or cleanup
     * closes the previous one.
     */
    AlertDialog lastAlert = null;


    public WebView checkSetup()
    {
        return (mWebViewReady) ? mWebView : null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(kSdkIntMinForChromeDebug)
    private void setupWebViewInternals()
    {
        if (mWebView == null)
            Logger.logDebug(logTag, getClassName()+".setup -- Cannot find webview!");
        else
        {
            // Software layering is applied only where the call exists, Honeycomb and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setSupportZoom(false);
            // Built-in zoom is on with its on-screen controls hidden; closeBrowser turns it off
            // again.
            webSettings.setBuiltInZoomControls(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                webSettings.setDisplayZoomControls(false);

            // set UserAgent from AppSettings
            String userAgent = AppSettings.getInstance().getUserAgent();
            Logger.logInfo(logTag, "setupWebviewInternals -- setting User-Agent to: " + userAgent);
            webSettings.setUserAgentString(userAgent);

            mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            // enable web view debug via Chrome only in debug mode
            if (AppConfig.debugMode && (Build.VERSION.SDK_INT >= kSdkIntMinForChromeDebug))
                WebView.setWebContentsDebuggingEnabled(true);

            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(true);
            mWebView.setVerticalScrollBarEnabled(false);

            JsBridge jsBridge = new JsBridge(this);
            // pwAndroid is the name page scripts use to reach JsBridge.appCall; closeBrowser
            // removes the same name.
            mWebView.addJavascriptInterface(jsBridge, "pwAndroid");

            mWebView.setWebChromeClient(new WebViewChromeClient());
            // JavaScript is switched on only after the bridge and chrome client are attached.
            webSettings.setJavaScriptEnabled(true); // enable JavaScript

            mWebViewReady = true; // done - last step!
        }
    }

    protected void refreshMenu()
    {
        // Loads the bundled start page. When the WebView is not ready, it throws only on devices
        // DeviceUtils marks unsupported and otherwise does nothing.
        WebView webView = checkSetup();
        if (webView != null)
        {
            webView.loadUrl("file:///android_asset/index.html");
        }
        else
        {
            if (DeviceUtils.isNotSupported())
                throw new NoMessageException("loadDefaultUrl -- webview not setup correctly!");
        }
    }

    @Override
    protected boolean isMenuEnabled()
    {
        return false;
    }

    private boolean openBrowser()
    {
        synchronized (browserLock)
        {
            // Cleared first so checkSetup returns null to other threads while the WebView is being
            // replaced.
            mWebViewReady = false;
            String className = getClassName();
            try
            {
                // An existing WebView is fully torn down and scheduled for destruction before a
                // new one is made.
                if (mWebView != null)
                    closeBrowser(className + ".openBrowser");

                if (mWebArea != null)
                {
                    // A new WebView is built on every open, using the activity as its context and
                    // filling the web area.
                    mWebView = new WebView(getActivity());
                    mWebView.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                    mWebArea.addView(mWebView);
                    setupWebViewInternals();
                    mWebViewReady = true; // final say...
                } else
                    Logger.logWarning(logTag, "openBrowser -- mWebArea was null. Exiting...");
            } catch (Exception ex)
            {
                LogHelper.forwardDebug(logTag, "problem in " + className + ".openBrowser", ex);
            }
        }

        // False when mWebArea is missing or setup threw before finishing.
        return mWebViewReady;
    }

    private void clearWebView()
    {
        if (mWebView != null)
        {
            mWebView.stopLoading();
            mWebView.loadUrl("about:blank");
        }
    }

    private void closeBrowser(final String caller)
    {
        synchronized (browserLock)
        {
            Logger.logVerbose(logTag, "closeBrowser() -- staring cleanup! Caller is: " + caller);
            if (mWebView != null)
            {
                clearWebView(); // make sure previous page is unloaded

                // The view is hidden and detached first; then JavaScript, the bridge, both clients
                // and the touch listener are removed. This way the detached view keeps nothing
                // pointing at the fragment while destruction waits.
                mWebView.setVisibility(View.GONE);
                if (mWebArea != null)
                    mWebArea.removeView(mWebView);

                WebSettings ws = mWebView.getSettings();
                if (ws != null)
                {
                    ws.setJavaScriptEnabled(false);
                    ws.setSupportZoom(false);
                    ws.setBuiltInZoomControls(false);
                }

                mWebView.removeJavascriptInterface("pwAndroid");

                mWebView.setWebChromeClient(null);
                mWebView.setWebViewClient(null);
                mWebView.setOnTouchListener(null);

                mWebViewReady = false; // do asap so NOT referencing something already destroyed

                // destroy the webview only after the zoom controls timeout has passed
                long msecs = 1000 + ViewConfiguration.getZoomControlsTimeout();

                // Example: a zoom controls timeout of 3000 ms gives a 4000 ms delay. With no
                // handler, mWebView is kept, not destroyed, and stays non-null, so the next
                // openBrowser or closeBrowser retries the teardown.
                Handler handler = getHandler();
                if (handler == null)
                    Logger.logWarning(logTag, "WARNING: " + getClassName() + ".closeBrowser -- handler was null!");
                else
                {
                    handler.postDelayed(new WebViewDestroyer(this, mWebView), msecs);
                    // The field is dropped only after posting; WebViewDestroyer keeps its own
                    // reference.
                    mWebView = null;
                    Logger.logVerbose(logTag, "closeBrowser() -- DONE");
                }
            }
        }
    }

    @Override
    protected void setupFragment(View rootView)
    {
        // Runs once per view cycle; doCleanup clears mSetupDone so a later view can set up again.
        if (mSetupDone)
            Logger.logVerbose(logTag, "setup("+getClassName()+") already called.");
        else
        {
            super.setupFragment(rootView);
            mWebArea = (RelativeLayout)rootView.findViewById(getWebAreaId());
            try
            {
                // A failure in either call is logged, and the fragment is still marked as set up.
                openBrowser();
                refreshMenu();
            } catch (Exception ex)
            {
                LogHelper.forwardDebug(logTag, "problem in setupFragment", ex);
            }

            mSetupDone = true;
            mCleanedUp = false;
            Logger.logInfo(logTag, "setup(" + getClassName() + ")... done.");
        }
    }

    private void doCleanup()
    {
        Logger.logInfo(logTag, "    ... closing browser");
        closeBrowser("doCleanup()");
        mWebArea = null;
        Logger.logInfo(logTag, "    ... closing browser... done");

        // Also dismisses any dialog still shown for this fragment.
        showMenuAndEnable();

        mCleanedUp = true;
        mSetupDone = false;

        Logger.logUnconditional("f!!", "doCleanup -- DONE!");
    }

    @Override
    protected void releaseViews()
    {
        Logger.logUnconditional("f!!", getClassName()+".cleanupFragment - starting...");
        if (mCleanedUp)
            Logger.logUnconditional("f!!", "    ... already DONE!");
        else
        {
            // The base class releases its views first; doCleanup then runs once until the next
            // setupFragment.
            super.releaseViews();
            doCleanup();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        Logger.logInfo(logTag, getClassName() + ".onActivityCreated...");
        super.onActivityCreated(bundle);

        // Captured here so the event and dialog methods, which JsBridge calls off the UI thread,
        // can post to it.
        mActivity = getActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ok;
        switch (item.getItemId())
        {
            case android.R.id.home:
                Logger.logInfo(logTag, "You clicked the home icon... finishing...");
                // Throws ClassCastException if the host does not implement TrackerCallbacks2.
                TrackerCallbacks2 listener = (TrackerCallbacks2)getHost();
                listener.onHomeClicked();
                ok = true;
                break;
            default:
                ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }

    public void showAlert(String title, String content)
    {
        // The title becomes DialogRunnable's action. A null title is therefore logged as an error
        // there, and a title of emit or callback runs script instead.
        if (mActivity == null)
            Logger.logDebug(logTag, "alert -- no parent activity! Skipping...");
        else
            mActivity.runOnUiThread(new DialogRunnable(this, title, content));
    }

    public void emitEvent(String payload)
    {
        // Without an activity the payload is only logged; the page never sees it.
        if (mActivity != null)
            mActivity.runOnUiThread(new DialogRunnable(this, "emit", payload));
        else
            Logger.logInfo(logTag, "Log emit: "+payload);
    }

    public void runCallback(String name, String payload)
    {
        if (mActivity == null)
            Logger.logVerbose(logTag, "callback -- does '"+name+"' also need to be implemented by the Activity?");
        else if (name == null || name.equals(""))
            Logger.logWarning(logTag, "callback -- 'name' is invalid");
        else
        {
            // Name and payload are joined unchanged: onOk with {"a":1} becomes onOk({"a":1}), and
            // requestUrl's failure path with "" gives onFail().
            String formatted = String.format("%1$s(%2$s)", name, payload);
            mActivity.runOnUiThread(new DialogRunnable(this, "callback", formatted));
        }
    }

    KeyValue getKeyValue(String name)
    {
        AppSettings settings = AppSettings.getInstance();

        // unknown keys are returned with the invalid flag set
        KeyValue container;
        // Keys are matched exactly and case-sensitively; a null name throws NullPointerException.
        if (name.equals("trackingId"))
            container = new KeyValue(this, name, settings.getTrackingId(), true);
        else if (name.equals("boatName"))
            container = new KeyValue(this, name, settings.getName(), true);
        else if (name.equals("trackingEnabled"))
            container = new KeyValue(this, name, settings.isTrackingEnabled(), true);
        else if (name.equals("clubId"))
            container = new KeyValue(this, name, settings.getClubId(), true);
        else if (name.equals("raceId"))
            container = new KeyValue(this, name, settings.getRaceId(), true);
        else if (name.equals("divId"))
            container = new KeyValue(this, name, settings.getDivisionId(), true);
        else if (name.equals("trackingText"))
            container = new KeyValue(this, name, settings.getTrackingText(), true);
        else
            container = new KeyValue(this, name, null, false); // invalid key

        return container;
    }

    final KeyValue setKeyValue(String key, String value)
    {
        AppSettings settings = AppSettings.getInstance();
        // Starts valid and is flipped to false for an unknown key or an unparsable number.
        KeyValue container = new KeyValue(this, key, null, true); // assume valid key
        int intValue; // used when need to store int
        try
        {
            // trackingEnabled stores true only for a case-insensitive "true"; any other text
            // stores false. A null value throws NullPointerException out of this method, since
            // only NumberFormatException is caught.
            if (key.equals("trackingId"))
                settings.setTrackingId(value);
            else if (key.equals("boatName"))
                settings.setName(value);
            else if (key.equals("trackingEnabled"))
                settings.setTrackingEnabled("true".equals(value.toLowerCase()));
            else if (key.equals("clubId"))
            {
                // Example: "12" stores 12, while "12a" or null throws NumberFormatException and
                // nothing is stored.
                intValue = Integer.parseInt(value);
                settings.setClubId(intValue);
            }
            else if (key.equals("raceId"))
            {
                intValue = Integer.parseInt(value);
                settings.setRaceId(intValue);
            }
            else if (key.equals("divId"))
            {
                intValue = Integer.parseInt(value);
                settings.setDivisionId(intValue);
            }
            else if (key.equals("trackingText"))
                settings.setTrackingText(value);
            else
                container.valid = false; // store invalid flag in container
        } catch (NumberFormatException nfe)
        {
            // value is not an integer; nothing was stored
            Logger.logDebug(logTag, "setKeyValue -- unable to convert string to integer!", nfe);
            container.valid = false;
        }

        return container;
    }

    boolean requestUrl(String encodedUrl, String callbackSucc, String callbackFail)
    {
        boolean success = true;
        Logger.logInfo(logTag, "request called");
        String decodedUrl;
        try
        {
            decodedUrl = URLDecoder.decode(encodedUrl, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            emitEvent("FAILED: <br>Failed to decode url");
            return false;
        }

        try
        {
            // log it
            emitEvent(String.format("GET %1$s", decodedUrl));

            // use the user agent from AppSettings
            String userAgent = AppSettings.getInstance().getUserAgent();
            // Runs on the calling thread, which for JsBridge is the WebView's bridge thread, and
            // blocks until the whole body is read.
            String content = UrlFetcher.fetchUrl(getActivity(), encodedUrl, userAgent);

            // Each emit event posts a DialogRunnable, which first dismisses any open dialog.
            emitEvent("GOT " + content);
            runCallback(callbackSucc, content);
        } catch (Exception e)
        {
            emitEvent("FAILED: <br>" + e.toString());
            runCallback(callbackFail, "");
            success = false;
        }

        return success;
    }

    /*! \fn showConfirm
       \param title   the dialog box title
       \param content the text within the content
       \param okLabel the label of the positive button
       \param callback JavaScript callback
     */
    public void showConfirm(String title, String content, String okLabel, String callback)
    {
        // Confirm has no input field, so the callback runs without an argument when the positive
        // button is tapped.
        if (mActivity == null)
            Logger.logDebug(logTag, "confirm -- no parent activity! Skipping...");
        else
            mActivity.runOnUiThread(new DialogRunnable(this, title, content, okLabel, callback, AlertPromptType.kAlertPromptNormal));
    }

    /*! \fn showPrompt
         Open a dialog box with a content string, a text field for user input
         and a positive button.  Once the user taps that button the callback
         method will be called with the input text.
         \param title   the dialog box title
         \param content the text within the content
         \param okLabel the label of the positive button
         \param callback JavaScript callback
     */

    public void showPrompt(String title, String content, String okLabel, String callback)
    {
        if (mActivity == null)
            Logger.logDebug(logTag, "confirm -- no parent activity! Skipping...");
        else
            mActivity.runOnUiThread(new DialogRunnable(this, title, content, okLabel, callback, AlertPromptType.kAlertPromptText));
    }

    /*! \fn showPasswordPrompt
         Open a dialog box with a content string, a password field for user input
         and a positive button.  Once the user taps that button the callback
         method will be called with the input text.
         \param title   the dialog box title
         \param content the text within the content
         \param okLabel the label of the positive button
         \param callback JavaScript callback
     */

    public void showPasswordPrompt(String title, String content, String okLabel, String callback)
    {
        if (mActivity == null)
            Logger.logDebug(logTag, "confirm -- no parent activity! Skipping...");
        else
            mActivity.runOnUiThread(new DialogRunnable(this, title, content, okLabel, callback, AlertPromptType.kAlertPromptPassword));
    }

    @TargetApi(kSdkIntMinForChromeDebug)
    void injectJavascript(String jscript)
    {
        // The script runs later on this handler's thread, not in the caller's stack. When called
        // from DialogRunnable.run, the exception thrown for a missing handler is caught and logged
        // there.
        Handler handler = getHandler();
        if (handler == null)
            throw new BaseRuntimeException("Unable to get handler to post a runnable!");
        handler.post(new JavascriptInjector(this, jscript));
    }

    public void showMenuAndEnable()
    {
        try
        {
            // dismiss any alert that is still showing
            if (lastAlert != null)
            {
                // Only dismisses and forgets lastAlert; DialogRunnable calls it before every
                // action and doCleanup calls it on teardown. If dismissing throws, the failure is
                // logged and lastAlert stays set.
                lastAlert.dismiss();
                lastAlert = null;
            }
        } catch (Exception ex)
        {
            Logger.logInfo(logTag, "problem in cleanupLastAlert", ex);
        }
    }

}
