/*
 * Positive-button handler for confirm and prompt dialogs. It dismisses the dialog, clears the
 * owner's dialog field, and runs callbackName in the WebView through loadUrl, passing the typed
 * text when the dialog has an input field.
 */
package com.evledor.tracker;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.evledor.mobile.android.util.Logger;

class PromptClickListener implements DialogInterface.OnClickListener
{
    final DialogRunnable owner;

    PromptClickListener(DialogRunnable owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        owner.dialog = null;

        String jscript;
        if (owner.input == null)
            jscript = String.format("javascript:void(%1$s)", owner.callbackName);
        else
        {
            String value = owner.input.getText().toString();
            // Backslashes are escaped first, then single quotes, to fit the single-quoted literal:
            // it's\ becomes it\'s\\, giving void(cb('it\'s\\')).
            value = value.replace("\\", "\\\\");
            value = value.replace("'", "\\'");
            jscript = String.format("javascript:void(%1$s('%2$s'))", owner.callbackName, value);
        }

        final WebView webView = owner.fragment.checkSetup();
        if (webView != null)
            webView.loadUrl(jscript);
        else
            Logger.logDebug(TrackerWebFragment.logTag, "Unable to find webview!");
    }
}
