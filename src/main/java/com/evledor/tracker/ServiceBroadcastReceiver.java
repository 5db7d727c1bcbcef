/*
 * Routes broadcasts to MapActivity by their action string. An alert action passes its title and
 * message extras to alert, and an emit action passes its message to emit. A callback action passes
 * its name and json extras to callback. Any other action is logged, and its text is emitted so the
 * activity still shows it.
 */
package com.evledor.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.evledor.mobile.android.util.Logger;

/**
 * Broadcast receiver used by MapActivity to handle
 * alert, emit and callback actions.
 *
 *
 */
final class ServiceBroadcastReceiver extends BroadcastReceiver {

    final MapActivity activity;
    private final String TAG = ServiceBroadcastReceiver.class.getSimpleName();

    ServiceBroadcastReceiver(MapActivity a) {
        this.activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg;
        String action = intent.getAction();

        // Each handled branch calls getExtras() without a null check, so each handled action must
        // carry an extras bundle.
        if (action.equals("com.evledor.cyclettracker.action.alert")) {
            String title = intent.getExtras().getString("title");
            String label = intent.getExtras().getString("message");

            Logger.logInfo(TAG, "onReceive() got 'alert' -- title: " + title + " ; message: " + label);
            activity.alert(title, label);
        } else if (action.equals("com.evledor.cyclettracker.action.emit")) {
            msg = intent.getExtras().getString("message");
            activity.emit(msg);

        } else if (action.equals("com.evledor.cyclettracker.action.callback")) {
            String name = intent.getExtras().getString("name");
            String json = intent.getExtras().getString("json");
            Logger.logInfo(TAG, "onReceive() got 'callback' -- name: " + name + " ; json: " + json);
            activity.callback(name, json);

        } else {
            msg = "onReceive() got invalid action: " + action;
            Logger.logDebug(TAG, msg);
            activity.emit(msg);
        }
    }
}
