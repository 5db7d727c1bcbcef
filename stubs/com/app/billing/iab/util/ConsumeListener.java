/*
 * STAND-IN for the in-app billing helper, over no store. Part of the billing stand-in in stubs/:
 * setup succeeds, the inventory holds only what a test gave it, a purchase flow never charges.
 */
package com.app.billing.iab.util;

import com.evledor.billing.Purchase;

public interface ConsumeListener {
    void onConsumeFinished(Purchase purchase, BillingResult result);
}
