/*
 * Forwards Android location callbacks to a LocationService. Each new fix becomes a LocationSample
 * passed to updateCoordinates. A disabled provider emits a message and notifies tracking failure.
 * An enabled provider, or a status change, reapplies service.trackingEnabled through
 * setTrackingActive, except OUT_OF_SERVICE, which calls failTracking. Every callback wraps its
 * work in try/catch, so an exception is emitted through the service with an "[Exception]" prefix
 * and logged instead of propagating to the caller.
 */
package com.evledor.cycletracker;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import com.evledor.mobile.android.util.Logger;

/**
 * GPSListener implements the LocationListener interface from the Android Location Services API.
 * 
 */
final class GpsListener implements LocationListener {

    private final String TAG;
    final LocationService service;

    GpsListener(LocationService aService) {
        TAG = GpsListener.class.getSimpleName();
        service = aService;
    }


    @Override
    public void onLocationChanged(Location location) {

        try {

            String msg = "onLocationChanged. New sample.";
            Logger.logUnconditional(TAG, msg);

            // Location.getTime() is the fix time in epoch milliseconds, which is the unit
            // LocationSample expects for its time field.
            service.updateCoordinates(new LocationSample(service,
                    location.getLatitude(), location.getLongitude(),
                    location.getTime()));

        } catch (Exception ex) {
            String fmsg = String.format("locChanged: %1$s", ex.toString());
            service.emit("[Exception] " + fmsg);
            Logger.logUnconditional(TAG, "GPSListener.onLocationChanged", ex);
        }
    }

    @Override
    public void onProviderDisabled(String aProvider) {

        try {

            String msg = String.format("Provider Now Disabled: %1$s", aProvider);

            Logger.logUnconditional(TAG, msg);
            service.emit(msg);
            // The message is emitted before the service is told tracking failed, so the provider
            // name reaches the service's output even if notifyTrackingFailed throws.
            service.notifyTrackingFailed();

        } catch (Exception ex) {
            String fmsg = String.format("locDisabled: %1$s", ex.toString());
            service.emit("[Exception] " + fmsg);
            Logger.logUnconditional(TAG, "GPSListener.onProviderDisabled", ex);
        }
    }

    @Override
    public void onProviderEnabled(String aProvider) {

        try {

            String msg = String.format("Provider Now Enabled: %1$s", aProvider);

            Logger.logUnconditional(TAG, msg);
            service.emit(msg);

            // For "gps" the tracking state is first forced off and then set to trackingEnabled, so
            // with trackingEnabled true the sequence is false then true, a restart. For any other
            // provider only the second call runs. The null check keeps equals from throwing on a
            // null provider name.
            if (aProvider != null && aProvider.equals("gps")) {
                Logger.logUnconditional(TAG,
                        "onProviderEnabled -- calling setTrackingActive(false)");
                service.setTrackingActive(false);
            }

            service.setTrackingActive(service.trackingEnabled);
            Logger.logUnconditional(TAG,
                    "onProviderEnabled -- calling setTrackingActive("
                            + service.trackingEnabled + ")");

        } catch (Exception ex) {
            String fmsg = String.format("locEnabled: %1$s", ex.toString());
            service.emit("[Exception] " + fmsg);
            Logger.logUnconditional(TAG, "GPSListener.onProviderEnabled", ex);
        }
    }

    @Override
    public void onStatusChanged(String aProvider, int aStatus, Bundle bundle) {
        try {

            // Status values other than these three constants match no case and are ignored.
            switch (aStatus) {

                case LocationProvider.OUT_OF_SERVICE: {

                    String msg = "onStatusChanged. OUT_OF_SERVICE";
                    Logger.logUnconditional(TAG, msg);
                    // Only OUT_OF_SERVICE ends tracking. The two other statuses just reapply the
                    // enabled flag, so a temporary outage does not stop tracking.
                    service.failTracking("Location services are not available.");

                    break;
                }

                case LocationProvider.TEMPORARILY_UNAVAILABLE: {

                    String msg = "onStatusChanged. TEMPORARILY_UNAVAILABLE";
                    Logger.logUnconditional(TAG, msg);
                    service.setTrackingActive(service.trackingEnabled);

                    break;
                }

                case LocationProvider.AVAILABLE: {

                    String msg = "onStatusChanged. AVAILABLE";
                    Logger.logUnconditional(TAG, msg);
                    service.setTrackingActive(service.trackingEnabled);

                    break;
                }

            }

        } catch (Exception ex) {
            String fmsg = String.format("locStatus: %1$s", ex.toString());
            service.emit("[Exception] " + fmsg);
            Logger.logUnconditional(TAG, "GPSListener.onStatusChanged", ex);
        }
    }


}
