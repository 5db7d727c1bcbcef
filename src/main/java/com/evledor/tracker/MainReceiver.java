/*
 * Broadcast receiver that turns service intents into calls on MainActivity. It matches the action
 * string, reads the named extras and forwards them to showAlert, emitMessage, handleServiceEvent,
 * reportTrackingEnabled, reportConnectionChange or showStatusText. Every branch runs inside one
 * try block, so a malformed intent is logged instead of being thrown back to the broadcast
 * dispatcher.
 */
package com.evledor.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evledor.mobile.android.util.Logger;

final class MainReceiver   extends BroadcastReceiver {

    final MainActivity activity;
    private final String tag = MainReceiver.class.getSimpleName(); 

    MainReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null action, or an intent without extras, raises a NullPointerException inside this
        // block, and the catch below logs it at debug level.
        try {

            String serviceAction = intent.getAction();

            if (serviceAction.equals("com.evledor.cyclettracker.action.alert")) {

                String title = intent.getExtras().getString("title");
                String message = intent.getExtras().getString("message");
                String buttonLabel = intent.getExtras().getString("callback");

                Logger.logInfo(tag, "onReceive() got 'alert' -- title: " + title  + " ; message: " + message + " ; callback: " + buttonLabel);

                activity.showAlert(title, message, buttonLabel);

            } else if (serviceAction.equals("com.evledor.cyclettracker.action.emit")) {

                String message = intent.getExtras().getString("message");

                activity.emitMessage(message);

            } else if (serviceAction.equals("com.evledor.cyclettracker.action.callback")) {

                String name = intent.getExtras().getString("name");
                String json = intent.getExtras().getString("json");

                Logger.logInfo(tag, "onReceive() got 'callback' -- name: " + name + " ; json: " + json);

                activity.handleServiceEvent(name, json);

            } else if (serviceAction.equals("com.evledor.cyclettracker.action.reportTrackingEnabled")) {

                // Bundle.getBoolean yields false when the key is absent, so a missing state reads
                // as tracking disabled.
                boolean trackingEnabled = intent.getExtras().getBoolean("reportTrackingEnabled.state");

                Logger.logInfo(tag, "onReceive() got 'reportTrackingEnabled' -- state: " + trackingEnabled);

                activity.reportTrackingEnabled(trackingEnabled);

            } else if (serviceAction.equals("com.evledor.cyclettracker.action.reportConnectionChange")) {

                // Both flags default to false when missing, which reads as disconnected with no
                // race in progress.
                boolean connected = intent.getExtras().getBoolean("reportConnectionChange.state");
                boolean raceInProgress = intent.getExtras().getBoolean("reportConnectionChange.raceInProgress");

                Logger.logInfo(tag, "onReceive() got 'reportConnectionChange' -- connected: " + connected + " ; raceInProgress: " + raceInProgress);

                activity.reportConnectionChange(connected, raceInProgress);

            } else if (serviceAction.equals("com.evledor.cyclettracker.action.reportStatus")) {

                String message = intent.getExtras().getString("reportStatus.message");

                Logger.logInfo(tag, "onReceive() got 'reportStatus' -- message: " + message);

                activity.showStatusText(message);

            } else {

                // An unrecognised action is logged and also passed to emitMessage, so it reaches
                // the user-visible output as well.
                String message = "onReceive() got invalid action: " + serviceAction;
                Logger.logDebug(tag, message);

                activity.emitMessage(message);

            }

        } catch (Exception ex) {

            Logger.logDebug(tag, "problem in onReceive", ex);

        }

    } // end onReceive()

} // end MainReceiver
