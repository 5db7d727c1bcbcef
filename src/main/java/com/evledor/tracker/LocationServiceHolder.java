/*
 * Static accessor returning the cycletracker LocationService class, so callers can refer to the
 * service through this package.
 */
package com.evledor.tracker;

import com.evledor.cycletracker.LocationService;

/**
 * Provides the location service class.
 */
public class LocationServiceHolder extends AppConfig
{

    /**
     * Return the location service class.
     *
     * @return the location service class
     */
    public static Class getServiceClass()
    {
        return LocationService.class;
    }
}
