/*
 * Joins app name, version, OS version, manufacturer and model into one user-agent string, then
 * adds the device id after a space when one is given.
 */
package com.evledor.helper;

import android.content.Context;

import com.evledor.mobile.android.util.DeviceUtils;

/**
 * Builds the user agent the app sends to its servers.
 */
public class UserAgentHelper {

    /**
     * appName/version (Android os; manufacturer model), then the device id when there is one.
     */
    public static String getUserAgent(Context context, String appName, String deviceId) {
        String agent = appName + "/" + DeviceUtils.getVersionName()
                + " (Android " + DeviceUtils.getOsVersion() + "; "
                + DeviceUtils.getManufacturer() + " " + DeviceUtils.getModel() + ")";
        // For example, name Tracker, version 2.1, Android 9 on maker M model X with id D1 gives
        // Tracker/2.1 (Android 9; M X) D1. A null id leaves the string ending at the closing
        // parenthesis.
        if (deviceId != null) {
            agent += " " + deviceId;
        }
        return agent;
    }
}
