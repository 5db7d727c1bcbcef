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
     * time stores secs unchanged. GpsListener passes Location.getTime(), which is epoch
     * milliseconds.
     */
    public LocationSample(LocationService service, double lat, double lng,
            long secs) {
        super();
        this.service = service;
        latitude = lat;
        longitude = lng;
        time = secs;
    }

}
