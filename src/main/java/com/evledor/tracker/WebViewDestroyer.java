/*
 * Delayed task posted by closeBrowser that destroys a WebView already detached from the layout.
 * Any exception from destroy is logged rather than thrown, since it runs on the Handler's thread
 * with no caller to catch it.
 */
package com.evledor.tracker;

import android.webkit.WebView;

import com.evledor.mobile.android.util.Logger;

class WebViewDestroyer implements Runnable
{
    final TrackerWebFragment fragment;
    final WebView webView;

    WebViewDestroyer(TrackerWebFragment fragment, WebView webView)
    {
        this.fragment = fragment;
        this.webView = webView;
    }
    @Override
    public void run()
    {
        try
        {
            if (webView != null)
                webView.destroy();
            Logger.logVerbose("T-webview-destroy", "    ... webview cleaned up!");
        } catch (RuntimeException re)
        {
            Logger.logDebug("T-webview-destroy", "problem disposing of webview", re);
        } catch (Exception ex)
        {
            Logger.logDebug("T-webview-destroy", "problem disposing of webview", ex);
        }
    }
}
