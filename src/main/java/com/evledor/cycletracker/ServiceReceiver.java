/*
 * Dispatches broadcast intents to a LocationService by action string. Each recognised action reads
 * its extras and calls the matching service method. Unrecognised actions are logged at debug
 * level. Any exception, such as a null action or an intent with no extras, is caught and logged
 * rather than thrown.
 */
package com.evledor.cycletracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.evledor.mobile.android.util.Logger;

/***
 * This class is used by the Service class in order to receive notifications
 * about certain events that occur via Intents.
 ***/

final class ServiceReceiver extends BroadcastReceiver {

    private final String tag;
    final LocationService service;

    ServiceReceiver(LocationService service) {
        super();

        this.tag = ServiceReceiver.class.getSimpleName();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            // A null action makes the first equals call throw, which the catch at the end handles.
            String action = intent.getAction();
            Logger.logInfo(tag, "onReceive -- reqested action: " + action);

            if (action.equals("com.evledor.cyclettracker.action.setRate")) {
                Bundle bundle = intent.getExtras();
                // Bundle.getLong returns 0 when the key is absent, so a missing rate reaches
                // setRate as 0. A null extras bundle throws here instead.
                long rate = bundle.getLong("updateRateMillis");
                service.setRate(rate);
            } else if (action.equals("com.evledor.cyclettracker.action.setTrackingEnabled")) {
                // Both id fields are written directly on the service before setTrackingEnabled
                // runs. getString yields null for a missing key.
                service.trackingId = intent.getExtras().getString("trackingId");
                service.deviceUid = intent.getExtras().getString("deviceId");
                // getBoolean defaults to false, so an intent without this extra turns tracking
                // off.
                boolean tracking = intent.getExtras().getBoolean(
                        "trackingEnabled");
                service.setTrackingEnabled(tracking);
            } else if (action.equals("com.evledor.cyclettracker.action.serviceSummary")) {
                service.printSummary();
            } else if (action.equals("com.evledor.cyclettracker.action.setConnected")) {
                boolean theConnectionState = intent.getExtras().getBoolean(
                        "setConnected.connectionState");

                Logger.logDebug(tag, "connectionState is: " + theConnectionState);
                service.setConnected(theConnectionState);

            }

            else if (action.equals("com.evledor.cyclettracker.action.setRaceTimes")) {
                // Missing start or end keys each read as 0 rather than failing.
                long theStart = intent.getExtras().getLong("setRaceTimes.start");
                long theEnd = intent.getExtras().getLong("setRaceTimes.end");

                Logger.logDebug(tag, "start is: " + theStart + " ; end is: "
                        + theEnd);
                service.setRaceTimes(theStart, theEnd);

            } else {
                String msg = "Invalid Action!";
                Logger.logDebug(tag, msg);
            }

        } catch (Exception e) {

            Logger.logDebug(tag, "problem in onReceive", e);
        }
    }
}
