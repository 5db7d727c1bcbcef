/*
 * Gives a fixed answer for the target store: isAppStoreGoogle always returns true.
 */
package com.evledor.helper;

/**
 * Tells which app store this build is made for.
 */
public class AppStoreHelper {

    /** This build is the Google Play build. */
    public static boolean isAppStoreGoogle() {
        return true;
    }
}
