/*
 * Posted to the fragment's Handler by injectJavascript, it runs a javascript: URL string in the
 * current WebView. When checkSetup reports no ready WebView, it only logs and does nothing. On
 * KitKat and later it strips the scheme and uses evaluateJavascript; older platforms, or an
 * IllegalStateException from that call, fall back to loading the full URL.
 */
package com.evledor.tracker;

import android.os.Build;
import android.webkit.WebView;

import com.evledor.mobile.android.util.Logger;

class JavascriptInjector implements Runnable
{

    final TrackerWebFragment fragment;
    final String jscript;
    JavascriptInjector(TrackerWebFragment fragment, String jscript)
    {
        this.fragment = fragment;
        this.jscript = jscript;
    }

    @Override
    public void run()
    {
        final String tag = "T-injector";
        Thread.currentThread().setName(tag);
        final WebView webView = fragment.checkSetup();
        if (webView != null)
        {
            //can't do evaluateJavascript with older versions (API <= 18)
            boolean useLegacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

            if (!useLegacy)
            {
                try
                {
                    final String escaped;
                    // evaluateJavascript takes bare script, so javascript:(function(){...})();
                    // becomes (function(){...})();.
                    if (jscript.startsWith("javascript:"))
                        escaped = jscript.substring("javascript:".length());
                    else
                        escaped = jscript;
                    webView.evaluateJavascript(escaped, null);
                    useLegacy = false;
                } catch (IllegalStateException ise)
                {
                    useLegacy = true;
                }
            }

            if (useLegacy)
                webView.loadUrl(jscript);
        }
        else
            Logger.logInfo(tag, "There is no webview to inject javascript into!");
    }
}
