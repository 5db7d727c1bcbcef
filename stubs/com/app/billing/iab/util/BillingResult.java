/*
 * STAND-IN for the in-app billing helper, over no store. Part of the billing stand-in in stubs/:
 * setup succeeds, the inventory holds only what a test gave it, a purchase flow never charges.
 */
package com.app.billing.iab.util;

/** A response code (0 is success) and a message. */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = (message == null) ? "response " + response : message;
    }

    public int getResponse() { return response; }

    public boolean isSuccess() { return response == 0; }

    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "BillingResult: " + message + " (response: " + response + ")"; }
}
