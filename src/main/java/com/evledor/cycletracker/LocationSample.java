package com.evledor.cycletracker;

/**
 * dto class holding a single location sample (coordinates and fix time).
 * 
 */

final class LocationSample {
    public double latitude;
    public double longitude;
    public long time;
    final LocationService service;

    /**
     * time is in epoch milliseconds, as GpsListener passes Location.getTime().
     */
    public LocationSample(LocationService service, double lat, double lng,
            long timeMillis) {
        super();
        this.service = service;
        latitude = lat;
        longitude = lng;
        time = timeMillis;
    }

}
