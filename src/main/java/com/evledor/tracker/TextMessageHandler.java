/*
 * Handler that, on any message, sets the main fragment's status text to the text fixed at
 * construction; the message content is ignored, and nothing happens without a main fragment.
 */
package com.evledor.tracker;

import android.os.Handler;
import android.os.Message;

import com.evledor.mobile.android.util.MainThreadCheck;

/**
* Handler that updates the text message
*/
class TextMessageHandler extends Handler {
    final MainActivity activity;
    final String text;

    TextMessageHandler(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override public void handleMessage(Message m) {
        MainThreadCheck.warnMainThreadDisabled();
        if (null != MainActivity.mainFragment)
            MainActivity.mainFragment.updateStatusText(text);
    }
}
