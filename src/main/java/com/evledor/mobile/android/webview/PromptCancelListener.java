/*
 * Cancel path of a JavaScript prompt dialog: the negative button and dialog cancellation both
 * cancel the JsPromptResult, so the page's prompt() returns null rather than any typed text.
 */
package com.evledor.mobile.android.webview;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class PromptCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final WebViewChromeClient parent;
    final JsPromptResult result;

    PromptCancelListener(WebViewChromeClient parent, JsPromptResult result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // onClick handler for prompt
        result.cancel();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a touch outside the dialog
        result.cancel();
    }
}
