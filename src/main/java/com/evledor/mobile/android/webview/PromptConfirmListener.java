/*
 * Positive-button listener for a JavaScript prompt dialog: it reads the EditText when clicked and
 * confirms the JsPromptResult with that text, which prompt() then returns to the page.
 */
package com.evledor.mobile.android.webview;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

class PromptConfirmListener implements DialogInterface.OnClickListener{
    final WebViewChromeClient parent;
    final EditText input;
    final JsPromptResult result;


    PromptConfirmListener(WebViewChromeClient parent, EditText input, JsPromptResult result) {
        this.parent = parent;
        this.input = input;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // onClick handler for prompt
        String value = input.getText().toString();
        // An empty field yields "", not null.
        result.confirm(value);
    }
}
