/*
 * Positive-button listener for a JavaScript confirm dialog; confirming the stored JsResult makes
 * the page's confirm() call return true.
 */
package com.evledor.mobile.android.webview;

import android.content.DialogInterface;
import android.webkit.JsResult;

class ConfirmOkListener implements DialogInterface.OnClickListener {
    final WebViewChromeClient parent;
    final JsResult result;

    ConfirmOkListener(WebViewChromeClient parent, JsResult result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // onClick handler for onJsConfirm
        result.confirm();
    }
}
