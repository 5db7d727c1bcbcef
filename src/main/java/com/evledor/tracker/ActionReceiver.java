/*
 * Receives broadcast intents and routes them into the WebActivity by action string. The "alert"
 * action reads title and message extras and shows them as a dialog, "emit" forwards a message
 * line, and "callback" forwards a callback name with its JSON text. Every handled action reads its
 * values from the intent's extras bundle.
 */
package com.evledor.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evledor.mobile.android.util.Logger;

/**
 * Handles broadcast requests to alert, emit or callback.
 */
final class ActionReceiver
    extends BroadcastReceiver
{
    final WebActivity activity;
    private final String tag = ActionReceiver.class.getSimpleName();

    ActionReceiver(WebActivity a)
    {
        this.activity = a;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (action.equals("com.evledor.cyclettracker.action.alert")) {
            String title   = intent.getExtras().getString("title");
            String message = intent.getExtras().getString("message");
            Logger.logInfo(tag, "onReceive() got 'alert' -- title: "+title+" ; message: "+message);
            activity.showMessage(title, message);
        }
        else if (action.equals("com.evledor.cyclettracker.action.emit")) {
            String message = intent.getExtras().getString("message");
            activity.emit(message);
        }
        else if (action.equals("com.evledor.cyclettracker.action.callback")) {
            String name   = intent.getExtras().getString("name");
            String json   = intent.getExtras().getString("json");
            Logger.logInfo(tag, "onReceive() got 'callback' -- name: "+name+" ; json: "+json);
            activity.callback(name, json);
        }
        else {
            // An unrecognised action is both logged and emitted, so the unexpected value shows up
            // in the log and wherever emitted lines are displayed.
            String msg = "onReceive() got invalid action: " + action;
            Logger.logDebug(tag, msg);
            activity.emit(msg);
        }
    }
}
