/*
 * Handles the positive button of an AlertDialogTask prompt by dismissing the dialog and sending
 * the page a javascript: URL naming the owner's callback. The URL is loaded straight into the
 * webView1 view.
 */
package com.evledor.tracker;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.evledor.cycletracker.R;

class PromptClickListener2
    implements DialogInterface.OnClickListener
{
    final AlertDialogTask owner;

    PromptClickListener2(AlertDialogTask owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int buttonId) {
        dialog.dismiss();
        owner.dialog = null;

        String js;
        if (null != owner.input) {
            String value = owner.input.getText().toString();
            // Backslashes are doubled before single quotes are escaped, so the entry fits the
            // single-quoted argument; for example, it's becomes it\'s.
            value = value.replace("\\", "\\\\");
            value = value.replace("'", "\\'");
            js = String.format("javascript:void(%1$s('%2$s'))", owner.callbackName, value);
        }
        else
            js = String.format("javascript:void(%1$s)", owner.callbackName);

        WebView webview = (WebView) owner.activity.findViewById(R.id.webView1);

        webview.loadUrl(js);
    }
}
