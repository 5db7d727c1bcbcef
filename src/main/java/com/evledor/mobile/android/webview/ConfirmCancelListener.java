/*
 * Cancel path of a JavaScript confirm dialog: the negative button and the dialog's own cancel
 * (Back or a touch outside) both cancel the JsResult, so the page's confirm() returns false.
 */
package com.evledor.mobile.android.webview;

import android.content.DialogInterface;
import android.webkit.JsResult;

class ConfirmCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final WebViewChromeClient parent;
    final JsResult result;

    ConfirmCancelListener(WebViewChromeClient parent, JsResult result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel handler for onJsConfirm
        result.cancel();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a touch outside the dialog
        result.cancel();
    }
}
