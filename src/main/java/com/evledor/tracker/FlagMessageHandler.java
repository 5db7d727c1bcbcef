/*
 * Handler that, for every message whatever it holds, sets the main fragment's menu flags to the
 * value fixed at construction; nothing happens while no main fragment exists.
 */
package com.evledor.tracker;

import android.os.Handler;
import android.os.Message;

import com.evledor.mobile.android.util.MainThreadCheck;

/**
* Handler that passes a flag to the main fragment
*/
class FlagMessageHandler extends Handler {
    final MainActivity activity;
    final boolean flag;

    FlagMessageHandler(MainActivity activity, boolean flag) {
        this.activity = activity;
        this.flag = flag;
    }

    @Override public void handleMessage(Message m) {
        MainThreadCheck.warnMainThreadDisabled();
        if(null != MainActivity.mainFragment) MainActivity.mainFragment.setMenuFlags(flag);
    }
}
