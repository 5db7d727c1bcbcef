/*
 * Runs a script string in the activity's web view on the thread it is posted to, renaming that
 * thread first. A missing web view is only logged.
 */
package com.evledor.tracker;

import android.os.Build;
import android.webkit.WebView;

import com.evledor.mobile.android.util.Logger;

/**
 * Runnable which runs the given javascript in the web view, using evaluateJavascript()
 * where available and falling back to loadUrl() otherwise.
 */
class JavascriptInjectTask
    implements Runnable
{
    final WebActivity  activity;
    final String script;

    JavascriptInjectTask(WebActivity activity, String script)
    {
        this.activity = activity;
        this.script = script;
    }

    public void run()
    {
        Thread.currentThread().setName("R-injector");

        WebView webview = activity.getWebView();

        if (null != webview) {
            boolean useLoadUrl = false;
            // evaluateJavascript exists only from API 19 (KitKat), so older devices go straight to
            // loadUrl.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // evaluateJavascript() is given the script without the "javascript:" prefix
                    String js = script.startsWith("javascript:") ?
                                script.substring("javascript:".length()) :
                                script;
                    // A null callback discards the script's result; an IllegalStateException from
                    // this call falls back to loadUrl with the unmodified script, "javascript:"
                    // prefix included.
                    webview.evaluateJavascript(js, null);
                }
                catch(IllegalStateException xpt)
                { useLoadUrl = true; }
            }
            else
            { useLoadUrl = true; }
            if (useLoadUrl) webview.loadUrl(script);
        }
        else
            Logger.logInfo("R-injector", "There is no webview to inject javascript into!");
    }
}
