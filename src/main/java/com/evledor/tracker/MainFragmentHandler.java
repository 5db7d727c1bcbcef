/*
 * Handler that calls updateSpinnerAdapters for every message, whatever the message holds, using
 * the flag and text fixed at construction. The call runs on the thread that owns the handler's
 * looper.
 */
package com.evledor.tracker;

import android.os.Handler;
import android.os.Message;

class MainFragmentHandler extends Handler {

    final MainFragment owner;
    final boolean flag;
    final String text;
    
    MainFragmentHandler(MainFragment owner, boolean flag, String text) {
        
        this.owner = owner;
        this.flag = flag;
        this.text = text;
    }    

    @Override
    public void handleMessage(Message msg) {
    
        owner.updateSpinnerAdapters(flag, text);
        
    }
    
}
