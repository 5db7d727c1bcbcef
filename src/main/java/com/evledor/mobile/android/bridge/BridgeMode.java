/*
 * Lists two modes, BRIDGE and NATIVE, with no fields or methods.
 */
package com.evledor.mobile.android.bridge;

public enum BridgeMode {
    BRIDGE,
    NATIVE
}
