package com.evledor.mobile.android.bridge;

/**
 * Empty placeholder class.
 */
public class Placeholder {
}
