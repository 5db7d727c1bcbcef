/*
 * Buys one subscription. Once billing setup succeeds, checkSetup reads the SKU name from the
 * launching intent, looks it up with SubscriptionManager.findIap and starts
 * purchaseItemIfNotOwned. A validated purchase passes through the base handlePurchaseSuccess,
 * which tries to consume it, and then through processAndReturn. That method stores purchase JSON,
 * billing state, last-checked time and expiry, saves preferences and returns RESULT_OK with
 * bought, owned and name extras. Errors and missing input finish with RESULT_CANCELED. Purchase
 * state is kept in static fields that the constructor resets and the notify callbacks set.
 */
package com.evledor.tracker.bill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.app.billing.iab.util.BillingResult;
import com.evledor.billing.Purchase;
import com.evledor.mobile.android.billing.ItemState;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.bill.products.AnnualSubscription;
import com.evledor.tracker.bill.products.Product;
import com.evledor.tracker.bill.products.QuarterlySubscription;
import com.evledor.tracker.bill.products.RandomLabelTestProduct;

import org.joda.time.DateTime;

public class BuySubscription extends AbstractPurchaseActivity {

    /**
     * Per instance, so the guard in processAndReturn lets it run at most once for this activity.
     */
    private boolean processed;

    /**
     * Static, so the value is shared by all instances and reset whenever a new instance is
     * constructed. It is set by notifyNewPurchase and by checkSetup.
     */
    private static boolean purchaseMade;
    /**
     * Set by notifyItemConsumed and notifyItemNotConsumed, then read in processAndReturn.
     */
    private static boolean itemConsumed;
    private static Product selectedItem;

    /**
     * The SKU name read from the intent by getBundleParams.
     */
    private static String skuName;

    /**
     * Resets the shared static state, so each new activity starts with no recorded purchase,
     * consumption, item or name.
     */
    public BuySubscription() {
        purchaseMade = false;
        itemConsumed = false;
        selectedItem = null;

        skuName = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logInfo("Buy", "onCreate - starting...");

        super.onCreate(savedInstanceState);

        // fail unless you actually make it
        setResult(Activity.RESULT_CANCELED);

        Logger.logInfo("Buy", "onCreate - ... done!");
    }

    // reads the name of the SKU to purchase from the intent extras into 'skuName'
    private boolean getBundleParams() {
        // Returns true only when the extras exist and hold the SKU-name string. Otherwise skuName
        // keeps its earlier value, which is null after construction.
        boolean result = false;

        Bundle data = getIntent().getExtras();
        if (data == null) {
            Logger.logWarning("Buy", "getBundleParams -- BuySubscription called without 'extras'... (BAD)");
        }
        else {
            String wantedSkuName = data.getString("com.evledor.tracker.sku.name");
            if (wantedSkuName == null) {
                Logger.logVerbose("Buy", "getBundleParams -- BuySubscription called without 'SKU_NAME'... (BAD)");
            }
            else {
                skuName = wantedSkuName;
                result = true;
            }
        }

        return result;
    }

    /**
     * Failure path: shows and logs the message, then finishes with the RESULT_CANCELED set
     * earlier.
     */
    @Override
    protected void checkSetupDone() {
        String m = "Sorry buying a subscription is not available at this current time";
        logMessage(m);
        Logger.logVerbose("Buy", m);

        finish();
    }

    @Override
    protected void checkSetup() {

        // Clears any flag left over from an earlier purchase before a new one is started.
        purchaseMade = false;

        RandomLabelTestProduct randomPurchase = new RandomLabelTestProduct();
        AnnualSubscription sub1 = new AnnualSubscription();
        QuarterlySubscription sub2 = new QuarterlySubscription();

        Product wantedItem = null;
        if (getBundleParams()) {
            // findIap may return null for an unknown name. That case is handled below by finishing
            // with RESULT_CANCELED.
            wantedItem = SubscriptionManager.findIap(skuName);
        } else {
            Logger.logWarning("Buy", "dealWithIabSetupSuccess -- don't know what we're buying");
        }

        selectedItem = wantedItem;
        if (selectedItem != null) {
            // The inventory result goes to the listener registered in the base class.
            purchaseItemIfNotOwned(selectedItem);
        } else {
            Logger.logWarning("Buy", "iap was null!");
            finish();
        }
    }

    /**
     * Handles a successful purchase, then processes it and returns.
     */
    @Override
    protected void handlePurchaseSuccess(BillingResult response, Purchase info) {

        // do standard handling...
        super.handlePurchaseSuccess(response, info);

        // then add any post processing
        processAndReturn(info);
    }

    /**
     * Process the purchase, the result of the purchase, and return to the main activity.
     */
    private void processAndReturn(Purchase recentPurchase) {
        if (processed) {
            Logger.logWarning("Buy", "processAndReturn being called again?!?");
        } else {
            processed = true;

            // This class keeps the default canConsumePurchase, so super.handlePurchaseSuccess has
            // already called notifyItemNotConsumed and itemConsumed is false here.
            updatePurchaseSettings(recentPurchase, purchaseMade, itemConsumed);
            if (! itemConsumed) {
                updateBillingStatus(ItemState.PURCHASED);
            }
            else {
                updateBillingStatus(ItemState.CONSUMED);
            }
            checkCleanup();

            // Uses selectedItem from checkSetup. A non-consumable product gives 0, stored as no
            // expiry.
            DateTime expiry = computeExpiry(selectedItem, recentPurchase);
            updateExpiry(expiry.getMillis());

            // Saves preferences after all the settings writes above.
            savePrefs();

            // intent, then finish activity
            Intent data = new Intent(this.getApplicationContext(), SubscriptionManager.class);

            String sku = selectedItem.getSku();
            // Example: when purchaseMade is false, bought is false and owned is true.
            data.putExtra("com.evledor.tracker.sku.bought", purchaseMade);

            // if it wasn't bought now, it was already owned
            data.putExtra("com.evledor.tracker.sku.owned", (!purchaseMade));
            data.putExtra("com.evledor.tracker.sku.name", sku);

            setResult(Activity.RESULT_OK, data);

            Logger.logInfo("Buy", "processAndReturn -- name: "
                                                                        + sku
                                                                        + ", bought?: "
                                                                        + purchaseMade
                                                                        + ", consumed?: "
                                                                        + itemConsumed);

            finish();
        }
    }

    @Override
    protected void onPurchaseError(final BillingResult result) {
        // log the error...
        super.onPurchaseError(result);

        // then leave the activity
        setResult(Activity.RESULT_CANCELED);
        // The base onPurchaseFinished also calls finish() after this returns.
        finish();
    }

    /**
     * Records whether the purchase was a new one.
     */
    @Override
    public void notifyNewPurchase(boolean isNewPurchase) {
        // Read by processAndReturn to fill the bought and owned extras.
        purchaseMade = isNewPurchase;

        Logger.logInfo("Buy", "notifyNewPurchase -- new purchase: " + purchaseMade);
    }

    /**
     * Called after the item has been consumed.
     */
    @Override
    public void notifyItemConsumed(Purchase item) {
        String itemAsString = (item != null) ? item.toString() : "UNKNOWN";

        // Read by processAndReturn to choose ItemState.CONSUMED and to clear the stored purchase.
        itemConsumed = true;
        Logger.logInfo("Buy", "notifyItemConsumed -- consumption SUCCESS for: " + itemAsString);
    }

    /**
     * Called if the item could not be consumed.
     */
    @Override
    public void notifyItemNotConsumed(Purchase item) {
        String itemAsString = (item != null) ? item.toString() : "UNKNOWN";

        // With the default canConsumePurchase, every consume attempt ends here.
        itemConsumed = false;
        Logger.logVerbose("Buy", "notifyItemNotConsumed -- consumption FAILURE for: " + itemAsString);
    }

    @Override
    public void confirmOwnership(Product product, boolean owned) {
        throw new BaseRuntimeException(getTag() + " -- confirmOwnership not implemented");
    }
}
