/*
 * Base activity for in-app purchases. setup() clears the pending state, builds a key from three
 * pieces and starts the BillingClient setup; the outcome reaches subclasses through checkSetup on
 * success or checkSetupDone on failure. A purchase starts in purchaseItem2, or in
 * purchaseItemIfNotOwned by way of an inventory query. The store's answer is passed from
 * onActivityResult to the client, and onPurchaseFinished checks the SKU and payload before
 * handlePurchaseSuccess consumes the item. billingReady guards every billing call and is cleared
 * with the client by releaseBilling in onDestroy. The helpers at the end write purchase, state,
 * timing and expiry values into the AppSettings singleton.
 */
package com.evledor.tracker.bill;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.app.billing.iab.util.BillingClient;
import com.app.billing.iab.util.BillingResult;
import com.app.billing.iab.util.BillingSetupListener;
import com.app.billing.iab.util.ConsumeListener;
import com.app.billing.iab.util.Inventory;
import com.evledor.billing.Purchase;
import com.app.billing.iab.util.PurchaseFinishedListener;
import com.app.billing.iab.util.QueryInventoryListener;
import com.evledor.cycletracker.R;
import com.evledor.mobile.android.billing.ItemState;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.Logger;
import com.evledor.helper.AppStoreHelper;
import com.evledor.tracker.bill.products.Product;

import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateTime;

public abstract class AbstractPurchaseActivity extends PWSharedSettings
        implements PurchaseFinishedListener,
                   BillingSetupListener {

    /**
     * Created in checkInit only when a non-empty key is built; disposed and set to null by
     * releaseBilling.
     */
    private BillingClient billingHelper;

    private boolean dumpLogging = true;          // turns the logging in dumpSkus() on or off

    /**
     * Set by purchaseItemIfNotOwned before its inventory query starts, even when billing is not
     * ready; cleared in setup().
     */
    Product pendingPurchase;
    /**
     * Set by confirmItemOwned only when billing is ready, just before its inventory query; cleared
     * in setup().
     */
    Product pendingConfirm;

    String[] skuList;
    /**
     * Becomes true as soon as startSetup returns, before onBillingSetupFinished reports the
     * outcome; releaseBilling sets it back to false.
     */
    boolean billingReady;

    /**
     * Each listener is built with this activity. This one receives the inventory queried by
     * purchaseItemIfNotOwned.
     */
    QueryInventoryListener purchaseIfNotOwnedListener = new PurchaseInventoryListener(this);

    /**
     * Passed to consumeAsync by consumePurchase.
     */
    ConsumeListener consumeListener = new PurchaseConsumeListener(this);

    /**
     * Receives the inventory queried by confirmItemOwned.
     */
    QueryInventoryListener confirmOwnedListener = new ConfirmInventoryListener(this);

    QueryInventoryListener purchaseFinishedListener = new BuyUnlessInventoryListener(this);

    // called when billing could not be set up
    protected abstract void checkSetupDone();
    // called when billing was set up successfully
    protected abstract void checkSetup();

    /**
     * BuySubscription and CheckBillingAvailable both throw BaseRuntimeException from this method.
     */
    public abstract void confirmOwnership(Product product, boolean owned);

    // called after the item has been consumed
    public abstract void notifyItemConsumed(Purchase purchase);
    // called if the item could not be consumed
    public abstract void notifyItemNotConsumed(Purchase purchase);

    /**
     * Override of the PWSharedSettings hook; here it only sets activity_purchase as the content
     * view.
     */
    @Override
    protected void releaseResources() {
        setContentView(R.layout.activity_purchase);
    }

    /**
     * Returns true only when the app-store check passes and checkReset yields a non-empty key,
     * after startSetup has been called. Exceptions from the BillingClient constructor or from
     * startSetup are not caught here; they propagate to setup(), which then reports failure.
     */
    protected boolean checkInit() {
        billingReady = AppStoreHelper.isAppStoreGoogle();

        if (billingReady) {
            String base64EncodedPublicKey = checkReset();
            if (!TextUtils.isEmpty(base64EncodedPublicKey)) {
                // Cleared before the client is built, so if the constructor or startSetup throws,
                // the flag stays false and billing calls are skipped.
                billingReady = false;
                billingHelper = new BillingClient(this, base64EncodedPublicKey);
                billingHelper.startSetup(this);
                billingReady = true;
            } else {
                Logger.logDebug("BillBase",
                                "AbstractPurchaseActivity.googleBillingSetup() ["
                                + getTag()
                                + "] -- Got an empty or null key!");
            }
        }

        Logger.logInfo("BillBase",
                       "AbstractPurchaseActivity.googleBillingSetup() ["
                       + getTag()
                       + "] -- googleBillingSetup? "
                       + billingReady);

        return billingReady;
    }

    @Override
    protected void setup() {

        // The superclass setup runs first; the billing state is then reset so a new setup starts
        // with no client and no pending items.
        super.setup();

        billingHelper = null;
        pendingPurchase = null;
        pendingConfirm = null;

        skuList = null;

        // The result stays RESULT_CANCELED unless a subclass later sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        // Stays false if checkInit returns false or throws, so the finally block reports failure
        // in both cases.
        boolean setupStarted = false;
        try {
            setupStarted = checkInit();
        }
        catch(Exception ex) {
            Logger.logDebug("BillBase",
                            "AbstractPurchaseActivity.setup() ["
                            + getTag()
                            + "] -- problem setting up billing", ex);
        }
        finally {
            // billing could not be started, so report the failure
            if (!setupStarted) {
                Logger.logVerbose("BillBase",
                                  "AbstractPurchaseActivity.setup() ["
                                  + getTag()
                                  + "] -- setup failed; calling dealWithIabSetupFailure()");

                // Failure path. When setup did start, the outcome arrives later through
                // onBillingSetupFinished instead.
                checkSetupDone();
            }
        }
    }

    /**
     * Joins the pieces returned by BillingHelper.unmaskPiece2 for 1, 2 and 3, in that order. Any
     * exception yields null, which checkInit treats the same as an empty key.
     */
    private String checkReset() {
        StringBuilder base64Key = new StringBuilder();

        try {
            String p1 = BillingHelper.unmaskPiece2(1);
            String p2 = BillingHelper.unmaskPiece2(2);
            String p3 = BillingHelper.unmaskPiece2(3);
            base64Key.append(p1);
            base64Key.append(p2);
            base64Key.append(p3);
        }
        catch(Exception bad_key) {
            Logger.logUnconditional("BillBase", "problem building key", bad_key);
            base64Key = null;
        }

        return (base64Key != null) ? base64Key.toString() : null;
    }

    /**
     * Responds to the billing helper finishing its setup (or failing to).
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Routes the result to the same two hooks that setup() uses: checkSetup on success,
        // checkSetupDone otherwise.
        if (result.isSuccess()) {
            Logger.logInfo("BillBase", "In-app Billing set up. " + result);
            checkSetup();
        }
        else {
            Logger.logVerbose("BillBase",
                              "Problem setting up In-app Billing: " + result);
            checkSetupDone();
        }
    }

    /**
     * Starts the purchase flow for the given item.
     */
    protected void purchaseItem2(Product item) {
        // When billing is not ready this only logs; the caller gets no purchase callback.
        if (! billingReady) {
            Logger.logDebug("BillBase",
                            "purchaseItem - mGoogleBillingSetup is false");
        }
        else {
            String sku = item.getSku();

            // A labelled product sends its label as the developer payload, which validatePurchase
            // later compares with the payload returned in the purchase.
            if (item.hasLabel()) {
                String payload = item.getLabel();
                Logger.logInfo("BillBase",
                               "purchaseItem(" + sku + ") -- with payload=[" + payload + "]");

                // trigger buy or subscription with payload attached
                billingHelper.launchPurchaseFlow(this,
                                                 sku,
                                                 10001,
                                                 this,
                        payload);
            } else {
                Logger.logInfo("BillBase",
                               "purchaseItem(" + sku + ") -- without payload");

                // trigger buy or subscription without payload
                billingHelper.launchPurchaseFlow(this,
                                                 sku,
                                                 10001,
                                                 this);
            }
        }
    }

    /**
     * The inventory result goes to purchaseIfNotOwnedListener, so pendingPurchase is recorded
     * first for that listener to use.
     */
    protected void purchaseItemIfNotOwned(Product item) {
        pendingPurchase = item;

        if (! billingReady) {
            Logger.logDebug("BillBase",
                            "purchaseItemIfNotOwned -- mGoogleBillingSetup is false");
        } else {
            Logger.logInfo("BillBase",
                           "purchaseItemIfNotOwned. Looking to buy: " + item.getSku());

            billingHelper.queryInventoryAsync(purchaseIfNotOwnedListener);
        }
    }

    /**
     * Consumes the purchase, if consuming it is allowed.
     */
    protected void consumePurchase(Purchase purchase) {
        // When billing is not ready, neither notifyItemConsumed nor notifyItemNotConsumed is
        // called.
        if (! billingReady) {
            Logger.logDebug("BillBase",
                            "consumePurchase -- mGoogleBillingSetup is false");
        } else {
            // With the default canConsumePurchase, which returns false, this branch is not taken
            // and notifyItemNotConsumed is called at once.
            if (canConsumePurchase(purchase)) {

                Logger.logVerbose("BillBase",
                                  "AbstractPurchaseActivity.consumePurchase - consuming purchase!");

                billingHelper.consumeAsync(purchase, consumeListener);
            } else {

                Logger.logInfo("BillBase",
                               "AbstractPurchaseActivity.consumePurchase - not allowed to consume this");

                notifyItemNotConsumed(purchase);
            }
        }
    }

    protected void confirmItemOwned(Product item) {
        if (!billingReady) {
            Logger.logDebug("BillBase", "confirmItemOwned -- mGoogleBillingSetup is false");
        } else {
            pendingConfirm = item;
            billingHelper.queryInventoryAsync(confirmOwnedListener);
        }
    }

    /**
     * Default refuses consumption. A subclass must override this for consumePurchase to reach
     * consumeAsync.
     */
    public boolean canConsumePurchase(Purchase purchase) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("BillBase",
                       "onActivityResult(" + requestCode
                       + "," + resultCode
                       + "," + data);

        // The superclass handles the result first; it is then forwarded to billingHelper only if
        // billing is ready.
        super.onActivityResult(requestCode, resultCode, data);

        if (!billingReady) {
            Logger.logDebug("BillBase", "onActivityResult -- mGoogleBillingSetup is false");
        } else {
            // Pass on the activity result to the helper for handling
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called when the purchase flow has finished.
     */
    @Override
    public void onPurchaseFinished(BillingResult result, Purchase info) {

        String detailsPrint = "NULL";
        if (info != null) {
            detailsPrint = info.toString();
        }

        Logger.logInfo("BillBase",
                       "onIabPurchaseFinished -- result: "
                       + result.toString()
                       + " sku details: " + detailsPrint);

        if (result.isFailure()) {
            onPurchaseError(result);
        }
        else {
            try {
                if (info != null) {
                    String sku = info.getProductId();
                    // resolveIap returns null for an SKU it does not know, and that null selects
                    // the error branch below.
                    Product p = SubscriptionManager.resolveIap(sku, false);
                    // known SKU
                    if (p != null) {
                        validatePurchase(result, info, p);
                    }
                    // unrecognised SKU
                    else {
                        Logger.logWarning("BillBase", "onIabPurchaseFinished -- Unknown SKU received: " + sku);
                        // The unknown SKU is reported through the same error path as a store
                        // failure.
                        onPurchaseError(new BillingResult(-1012, "Unrecognized SKU received."));
                    }
                }
                // no purchase details received
                else {
                    onPurchaseError(new BillingResult(-1012, "NULL SKU received."));
                }
            } catch (Exception ex) {
                Logger.logDebug("BillBase", "onIabPurchaseFinished -- problem checking purchase", ex);
            }
        }

        // return to the calling activity
        finish();
    }

    /**
     * Checks the developer payload of the purchase against the item's label, if it has one.
     */
    private void validatePurchase(BillingResult response, Purchase info, Product item) {
        // Starts true, so products without a label pass. Example: label "abc" with payload "abc"
        // passes; a null payload fails, because equals(null) is false.
        boolean payloadIsGood = true;
        if (item.hasLabel()) {
            String payload = info.getDeveloperPayload();
            payloadIsGood = item.getLabel().equals(payload);
        }

        if (!payloadIsGood) {
            onPurchaseError(new BillingResult(-1013, "Payload verification failed."));
        } else {
            Logger.logInfo("BillBase", "validatePurchase -- purchase appears good.");

            handlePurchaseSuccess(response, info);
        }
    }

    /**
     * Just logs the error.
     */
    protected void onPurchaseError(final BillingResult error) {
        // Subclasses extend this; BuySubscription also sets RESULT_CANCELED and finishes.
        Logger.logInfo("BillBase", "Error purchasing: " + error);
    }

    /**
     * Logs the result, then consumes the purchase.
     */
    protected void handlePurchaseSuccess(final BillingResult response, final Purchase info) {
        String msg = response.toString();
        Logger.logInfo("BillBase", msg);

        // Consumption is attempted after logging. In BuySubscription, processAndReturn runs after
        // this call returns.
        consumePurchase(info);
    }

    @Override
    protected void onDestroy() {
        // The client is released before the superclass tears down the activity.
        releaseBilling();

        super.onDestroy();
    }

    /**
     * Handles a null client, so it works both before setup and after an earlier release.
     */
    private void releaseBilling() {
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        billingHelper = null;
        billingReady = false;
    }

    /**
     * Logs the SKUs owned according to the inventory.
     */
    void dumpSkus(Inventory inventory) {
        // n counts the SKUs iterated, m copies n, and total copies the list size; a mismatch is
        // logged. For a null inventory all three stay 0, so no mismatch is logged.
        int n = 0;
        int m = 0;
        int total = 0;

        if (dumpLogging) {

            if (inventory == null) {
                Logger.logWarning("DmpSKUs", "dump_skus -- inventory was null!");
            } else {
                ArrayList<String> lst = inventory.getAllOwnedSkus();

                Iterator<String> it = lst.iterator();
                String nxt;

                int len = lst.size();
                Logger.logInfo("DmpSKUs", "dump_skus -- found this many skus: " + len);
                while (it.hasNext()) {
                    n++;

                    nxt = it.next();
                    Logger.logInfo("DmpSKUs", " . found this SKU: " + nxt);
                }

                m = n;
                total = len;
            }

            if (m != total) {
                Logger.logInfo("DmpSKUs", "dump_skus -- didn't get all the skus!");
            }
        } else {
            Logger.logInfo("DmpSKUs", "dump_skus -- logging turned off");
        }
    }

    /**
     * Hook with no default action. BuySubscription stores the flag in purchaseMade.
     */
    public void notifyNewPurchase(boolean isNewPurchase) {
        // does nothing by default
    }

    /**
     * A null purchase is compared as "{}" and logged as "NULL". A saved value of "{}" means no
     * purchase is stored; otherwise the saved JSON is compared with the new one and a mismatch is
     * only logged. The purchase is stored in every case, and then cleared again when the item was
     * consumed.
     */
    public void updatePurchaseSettings(Purchase info, boolean newPurchase, boolean itemConsumed) {
        String jsonFromPurchase = "{}";
        String nameForLogging = "NULL";
        if (info != null) {
            jsonFromPurchase = info.getPurchaseJson();
            nameForLogging = info.toString();
        }

        Logger.logInfo("BillBase",
                       "updatePurchaseSettings -- new: "
                       + newPurchase
                       + ", consumed: "
                       + itemConsumed
                       + ", details: "
                       + nameForLogging);

        AppSettings settings = AppSettings.getInstance();

        String purchaseSaved = settings.getPurchaseJson();
        boolean purchaseSavedFoundInSettings = ! "{}".equals(purchaseSaved);
        if (purchaseSavedFoundInSettings) {
            // validate previous purchase info
            Logger.logInfo("BillBase", "updatePurchaseSettings -- We already have saved JSON. Checking...");

            if (! purchaseSaved.equals(jsonFromPurchase)) {
                Logger.logWarning("BillBase", "WARNING: Old and new JSON does not match!");
            } else {
                Logger.logInfo("BillBase", "... there's a match. Good!");
            }
        }

        // validate new purchase info
        if ( (! newPurchase) && (! purchaseSavedFoundInSettings) && (! itemConsumed) ) {
            Logger.logWarning("BillBase", "updatePurchaseSettings -- We have an existing purchase [according to the store] but no json in settings. Was it previously rejected for some reason?");
        }

        Logger.logInfo("BillBase", "calling setPurchaseJson_fromPurchase... (should set both Json & purchase Time!)");
        settings.setPurchaseJsonFromPurchase(info);

        // a consumed item clears the saved purchase and its expiry
        if (itemConsumed) {
            // Runs after setPurchaseJsonFromPurchase, so a consumed item overrides what was just
            // stored: the JSON goes back to "{}" and the purchase time and expiry go to 0.
            settings.setPurchaseJson2("{}");
            settings.setPurchaseTime2(0L);
            updateExpiry(0L);
        }
    }

    /**
     * Writes the state to the shared AppSettings singleton.
     */
    protected void updateBillingStatus(ItemState newState) {
        AppSettings.getInstance().setBillingState3(newState);

        // info--debugging
        Logger.logInfo("BillBase",
                       "AbstractPurchaseActivity.updateBillingStatus -- billingState now: " + newState);
    }

    /**
     * Records the current time in milliseconds as the last billing check.
     */
    protected void checkCleanup() {
        AppSettings settings = AppSettings.getInstance();

        long now = System.currentTimeMillis();
        settings.setBillingLastChecked2(now);

        Logger.logInfo("BillBase",
                       "AbstractPurchaseActivity.updateLastChecked -- billingLastChecked now: " + now);
    }

    /**
     * Milliseconds since the epoch; 0 marks no expiry, which computeExpiry reads back through its
     * check for a value greater than 0.
     */
    protected void updateExpiry(long expiryDate) {
        AppSettings.getInstance().setSubscriptionExpiry2(expiryDate);

        // info--debugging
        Logger.logInfo("BillBase", "AbstractPurchaseActivity.updateExpiry -- expiry now: " + expiryDate);
    }

    protected void updateMarketAvailability(boolean hasConnection) {
        AppSettings.getInstance().setMarketAvailable2(hasConnection);

        // info--debugging
        Logger.logInfo("BillBase", "AbstractPurchaseActivity.updateMarketAvailability -- marketAvailability now: " + hasConnection);
    }

    /**
     * A purchase time of 0 falls back to the request time saved in settings. A non-consumable
     * product gets epoch 0, meaning no expiry. A consumable product reuses a saved expiry greater
     * than 0; otherwise it is computed from the purchase time.
     */
    protected DateTime computeExpiry(Product iap, Purchase pObj) {
        AppSettings settings = AppSettings.getInstance();

        // PART1: calculate expiry date
        long longInMills = pObj.getPurchaseTime();

        if (0L == longInMills) {
            Logger.logInfo("BillBase", "computeExpiry -- replacing '0' purchase time with time purchase request was made (from settings)");

            longInMills = settings.getPurchaseTime();
        }

        DateTime expiryDate;
        // DateTime(0) has millis 0, the same value updateExpiry stores to mean no expiry.
        if (! iap.isConsumable()) {
            // no expiry
            expiryDate = new DateTime((long)0);
        }
        // if consumable, get the expiry date (past or future)
        else {

            // already have an expiry
            long expiryValue = settings.getSubscriptionExpiry();
            if (expiryValue > 0) {
                expiryDate = new DateTime(expiryValue);

                Logger.logInfo("BillBase", "computeExpiry -- item already has expiry of: " + expiryValue + " -> " + expiryDate);
            }
            // no previous expiry? calculate from purchase time & length of subscription
            else {
                Logger.logInfo("BillBase", "computeExpiry -- purchase 'long': " + longInMills);
                DateTime purchaseDate = new DateTime(longInMills);
                Logger.logInfo("BillBase", "computeExpiry -- purchaseDate: " + purchaseDate);

                // Example: purchase time T with a 90-day duration and quantity 0 gives T plus 90
                // days. With quantity 5, the next branch replaces that with T plus 5 minutes.
                expiryDate = purchaseDate.plusDays(iap.getDurationDays());
                if (iap.getSku().equals("android.test.purchased") || (iap.getQuantity() > 0)) {
                    Logger.logVerbose("BillBase", "computeExpiry -- shortened expiry date for testing purposes.");
                    expiryDate = purchaseDate.plusMinutes(iap.getQuantity());
                }

                Logger.logInfo("BillBase", "computeExpiry -- expiryDate: " + expiryDate);
            }
        }

        return expiryDate;
    }
}
