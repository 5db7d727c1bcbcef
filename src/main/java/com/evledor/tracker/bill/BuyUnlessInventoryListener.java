/*
 * Handles the inventory query result for a pending purchase on AbstractPurchaseActivity. A failed
 * query, or billing that is not ready, goes to onPurchaseError. Otherwise an owned pending SKU, or
 * else the first owned entry of the activity's skuList, counts as a success without buying. Only
 * when neither is owned does it start purchaseItem2 for the pending purchase. notifyNewPurchase
 * gets false in the already-owned cases and true when a buy starts; activity.pendingPurchase must
 * be set before the query completes.
 */
package com.evledor.tracker.bill;

import com.app.billing.iab.util.BillingResult;
import com.app.billing.iab.util.Inventory;
import com.app.billing.iab.util.QueryInventoryListener;
import com.evledor.billing.Purchase;
import com.evledor.mobile.android.util.Logger;

/**
 * Inventory listener that buys the pending SKU unless it, or an equivalent
 * SKU, is already owned.
 */
class BuyUnlessInventoryListener implements QueryInventoryListener {

  /**
   * Activity whose billing state, pending purchase and SKU list this listener reads and whose
   * callbacks it drives.
   */
  final AbstractPurchaseActivity activity;
  
  BuyUnlessInventoryListener(AbstractPurchaseActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
    Logger.logInfo("BuyUnlessListnr", "BuyInventoryListener -- starting...");
    // dumpSkus runs before the failure check, so it also gets the inventory of a failed query.
    activity.dumpSkus(inventory);
    if (result.isFailure()) {
      Logger.logVerbose("BuyUnlessListnr", "Failed to query inventory: "+ result);
      activity.onPurchaseError(result);
      return;
    }
    else if (!activity.billingReady) {
      // Code -1016 marks billing not set up and goes down the same error path as a failed query.
      BillingResult noSetupResult = new BillingResult(-1016, null);
      Logger.logVerbose("BuyListnr", "Billing not setup: "+ noSetupResult);
      activity.onPurchaseError(noSetupResult);
      return;
    }

    Logger.logInfo("BuyUnlessListnr", "BuyUnlessInventoryListener -- Query inventory was successful.");
    String sku = activity.pendingPurchase.getSku();

    if(inventory.hasPurchase(sku)) {
      Logger.logVerbose("BuyUnlessListnr", "We've already got a: " + sku);
      Purchase purchase = inventory.getPurchase(sku);
      activity.handlePurchaseSuccess(result, purchase);
      activity.notifyNewPurchase(false);
    }
    else {
      // Let's check for an equivalent
      String equivalentSku = null;
      if (activity.skuList != null) {
        int count = activity.skuList.length;
        // The loop stops at the first owned entry, and a miss resets equivalentSku to null, so
        // after the loop it is non-null only when a match was found; skuList order decides which
        // equivalent wins.
        for (int i = 0; i < count; ++i) {
          equivalentSku = activity.skuList[i];
          Logger.logInfo("BuyUnlessListnr", "Looking to see if we have a '" + equivalentSku + "' as an equivalent SKU");
          if (inventory.hasPurchase(equivalentSku)) {
            Logger.logInfo("BuyUnlessListnr", equivalentSku + " << - FOUND as an equivalent SKU");
            break;
          }
          else {
            equivalentSku = null;
          }
        }
      }
      
      if (equivalentSku != null) {  
        Logger.logVerbose("BuyUnlessListnr", "We've got an equivalent: " + equivalentSku);
        Purchase purchase = inventory.getPurchase(equivalentSku);
        activity.handlePurchaseSuccess(result, purchase);
        activity.notifyNewPurchase(false);
      }
      else {
        Logger.logVerbose("BuyUnlessListnr", "We don't already own a : " + sku + " so lets buy one...");
        // This is the only branch that starts a new purchase.
        activity.purchaseItem2(activity.pendingPurchase);
        activity.notifyNewPurchase(true);
      }
    }
    Logger.logInfo("BuyUnlessListnr", "End BuyUnless equivalent flow.");
  }
}
