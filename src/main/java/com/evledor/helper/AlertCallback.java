/*
 * One-method hook that Alerter runs when a button of its dialog is pressed.
 */
package com.evledor.helper;

/**
 * Called when the user presses a button of an alert shown by Alerter.
 */
public interface AlertCallback {
    void onAction();
}
