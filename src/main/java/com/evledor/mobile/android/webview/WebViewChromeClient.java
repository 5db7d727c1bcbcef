package com.evledor.mobile.android.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;

import com.evledor.mobile.android.util.Logger;

/**
 * Handles calls made from JavaScript: alerts, prompts, confirms, console output and app cache quota requests.
 */
public final class WebViewChromeClient extends WebChromeClient {

    /**
     * Handle JavaScript alerts by showing a native dialog.
     *
     * @param view          the associated WebView
     * @param url           the URL for this particular call
     * @param message       the message to show
     * @param result        the result confirmed when the dialog is dismissed
     *
     * @return  true -we've dealt with this
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

        final Context context = view.getContext();

        // Not cancelable, so the dialog closes only through OK, which confirms the result the page
        // waits on.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new AlertConfirmListener(this, result))
                .setCancelable(false)
                .create()
                .show();

        // Returning true means this client, not the WebView, completes the result.
        return true;
    }

    /**
     * Handle JavaScript prompts by showing a native dialog with a text field.
     *
     * @param view          the associated WebView
     * @param url           the URL for this particular call
     * @param message       the prompt message to show
     * @param defaultValue  the default value to show
     * @param result        the result confirmed or cancelled by the dialog
     *
     * @return  true -we've dealt with this
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {

        Context context = view.getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message);

        // text field holding the answer
        final EditText input = new EditText(context);
        // The field starts with the page's default value.
        input.setText(defaultValue);
        builder.setView(input);

        // OK returns the field's text, and Cancel, Back or a touch outside cancels the prompt.
        builder.setPositiveButton(android.R.string.ok, new PromptConfirmListener(this, input, result));
        builder.setNegativeButton(android.R.string.cancel, new PromptCancelListener(this, result));
        builder.setOnCancelListener(new PromptCancelListener(this, result));

        // actually show the builder
        builder.show();

        return true;
    }

    /**
     * Handle JavaScript confirms by showing a native dialog.
     *
     * @param view          the associated WebView
     * @param url           the URL for this particular call
     * @param message       the confirmation message to show
     * @param result        the result confirmed or cancelled by the dialog
     *
     * @return  true -we've dealt with this
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        final Context context = view.getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message);

        // OK makes the page's confirm() return true, and Cancel, Back or a touch outside makes it
        // return false.
        builder.setPositiveButton(android.R.string.ok, new ConfirmOkListener(this, result));
        builder.setNegativeButton(android.R.string.cancel, new ConfirmCancelListener(this, result));
        builder.setOnCancelListener(new ConfirmCancelListener(this, result));

        // actually show the builder
        builder.show();

        return true;
    }

    /**
     * Log JavaScript console messages according to their level.
     *
     * @param message   the console message
     *
     * @return  true -we've dealt with this
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        final String TAG = "{js}";

        // Logger: .ERROR (debug), .WARNING (warning), .DEBUG (info), others (verbose)
        ConsoleMessage.MessageLevel ml = message.messageLevel();
        // Example: "x is undefined -- From line 12 of app.js".
        String txt = message.message() + " -- From line " + message.lineNumber() + " of " + message.sourceId();

        if (ConsoleMessage.MessageLevel.ERROR == ml)
            Logger.logDebug(TAG, txt);
        else if (ConsoleMessage.MessageLevel.WARNING == ml)
            Logger.logWarning(TAG, txt);
        else if (ConsoleMessage.MessageLevel.DEBUG == ml)
            Logger.logInfo(TAG, txt);
        else
            Logger.logVerbose(TAG, txt);

        // Returning true marks the message as handled by this client.
        return true;
    }

    /**
     * Handle requests for a larger app cache by granting twice the needed space.
     *
     * @param spaceNeeded   the space needed
     * @param currentQuota  the current quota
     * @param quotaUpdater  a callback to handle this request
     *
     */
    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long currentQuota, WebStorage.QuotaUpdater quotaUpdater) {
        final String TAG = "{wcc}";

        // The quota is double the space needed, and currentQuota is ignored; 5 MB needed gives a
        // 10 MB quota.
        quotaUpdater.updateQuota(spaceNeeded * 2);
        Logger.logInfo(TAG, "Request to expand cache beyond current quota");
    }

}
