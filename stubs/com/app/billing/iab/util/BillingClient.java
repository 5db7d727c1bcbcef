/*
 * STAND-IN for the in-app billing helper, over no store. Part of the billing stand-in in stubs/:
 * setup succeeds, the inventory holds only what a test gave it, a purchase flow never charges.
 */
package com.app.billing.iab.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evledor.billing.Purchase;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Callbacks arrive later on the main thread, never inside the call. Purchases are owned only when
 * a test's own call added them; a purchase flow always ends unpaid ("user cancelled").
 */
public class BillingClient {
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;

    public BillingClient(Activity activity, String publicKey) {
    }

    /** For tests only: the store now reports this purchase as owned. */
    public static synchronized void addOwnedPurchase(Purchase purchase) {
        owned.put(purchase.getProductId(), purchase);
    }

    /** For tests only: the store forgets every purchase. */
    public static synchronized void clearOwnedPurchases() {
        owned.clear();
    }

    private void post(Runnable r) {
        if (!disposed) {
            handler.post(r);
        }
    }

    public void startSetup(final BillingSetupListener listener) {
        post(new Runnable() {
            public void run() {
                setupDone = true;
                listener.onBillingSetupFinished(new BillingResult(0, "Setup successful."));
            }
        });
    }

    private BillingResult check() {
        return setupDone ? new BillingResult(0, "OK") : new BillingResult(-1008, "Billing not set up.");
    }

    public void queryInventoryAsync(final QueryInventoryListener listener) {
        post(new Runnable() {
            public void run() {
                Inventory inventory;
                synchronized (BillingClient.class) {
                    inventory = new Inventory(owned);
                }
                listener.onQueryInventoryFinished(check(), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, requestCode, listener, "");
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final PurchaseFinishedListener listener, String payload) {
        post(new Runnable() {
            public void run() {
                listener.onPurchaseFinished(new BillingResult(-1005, "User cancelled."), null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        post(new Runnable() {
            public void run() {
                boolean removed;
                synchronized (BillingClient.class) {
                    removed = owned.remove(purchase.getProductId()) != null;
                }
                BillingResult result = !setupDone ? check()
                        : removed ? new BillingResult(0, "Consumed.") : new BillingResult(8, "Item not owned.");
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** No purchase flow opens an activity here, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }
}
