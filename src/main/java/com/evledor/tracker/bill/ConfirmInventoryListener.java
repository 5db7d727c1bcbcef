/*
 * Answers whether the pending-confirm SKU is already owned. After a successful query with billing
 * ready, it calls confirmOwnership with true or false. It then calls handlePurchaseSuccess with
 * the owned Purchase, or with null when the SKU is not owned. A failed query or unready billing
 * goes to onPurchaseError with the query result or code -1016. activity.pendingConfirm must be set
 * before the query finishes.
 */
package com.evledor.tracker.bill;

import com.app.billing.iab.util.BillingResult;
import com.app.billing.iab.util.Inventory;
import com.app.billing.iab.util.QueryInventoryListener;
import com.evledor.billing.Purchase;
import com.evledor.mobile.android.util.Logger;

/**
 * Inventory listener that confirms whether the pending SKU is already owned.
 */
class ConfirmInventoryListener implements QueryInventoryListener {

  final AbstractPurchaseActivity activity;
  
  ConfirmInventoryListener(AbstractPurchaseActivity activity) {
    this.activity = activity;
  }
  
  
  @Override
  public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
    Logger.logInfo("ConfmListnr", "Query inventory finished for mConfirmInventoryListener");
    if (result.isFailure()) {
      Logger.logVerbose("ConfmListnr", "Failed to query inventory: "+ result);
      activity.onPurchaseError(result);
      return;
    }
    else if (!activity.billingReady) {
      BillingResult noSetupResult = new BillingResult(-1016, null);
      Logger.logVerbose("ConfmListnr", "Billing not setup: "+ noSetupResult);
      activity.onPurchaseError(noSetupResult);
      return;
    }
    
    Logger.logInfo("ConfmListnr", "Query inventory was successful.");
    // Unlike the buy listener, this dumps SKUs only after a successful query.
    activity.dumpSkus(inventory);
    // Do we have the SKU already?
    String sku = activity.pendingConfirm.getSku();
    
    if(inventory.hasPurchase(sku)) {
      Logger.logVerbose("ConfmListnr", "We've already got a: " + sku);
      // In both branches confirmOwnership runs before handlePurchaseSuccess.
      activity.confirmOwnership(activity.pendingConfirm, true);  
      Purchase purchase = inventory.getPurchase(sku);
      activity.handlePurchaseSuccess(result, purchase);
    }
    else {
      Logger.logVerbose("ConfmListnr", "We don't already own a : " + sku);
      activity.confirmOwnership(activity.pendingConfirm, false);
      // A successful result paired with a null purchase is how "not owned" reaches
      // handlePurchaseSuccess.
      activity.handlePurchaseSuccess(result, null);
      Logger.logInfo("ConfmListnr", "End confirm flow.");
    }
  }
}
