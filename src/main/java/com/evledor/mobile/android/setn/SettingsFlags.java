package com.evledor.mobile.android.setn;

/**
 * Holds the state of the settings flags.
 */
public class SettingsFlags {

    /**
     * Whether the settings have been loaded.
     */
    protected static boolean loaded = false;
}
