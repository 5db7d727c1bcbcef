/*
 * OK-button listener for a JavaScript alert dialog: confirming the stored JsResult lets the page's
 * waiting alert() call return.
 */
package com.evledor.mobile.android.webview;

import android.content.DialogInterface;
import android.webkit.JsResult;

class AlertConfirmListener implements DialogInterface.OnClickListener {
    final WebViewChromeClient parent;
    /**
     * Must be resolved, or the page's script keeps waiting on the dialog.
     */
    final JsResult result;

    AlertConfirmListener(WebViewChromeClient parent, JsResult result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // onClick handler for alert
        result.confirm();
    }
}
