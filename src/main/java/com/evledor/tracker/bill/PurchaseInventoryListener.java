/*
 * Handles the inventory query that comes before a purchase on AbstractPurchaseActivity. After
 * dumping the inventory to the log, it stops with onPurchaseError if the query failed or billing
 * is not ready. Otherwise it checks whether the SKU of the activity's pendingPurchase is already
 * owned. An owned SKU is reported as a successful purchase without buying again, and an unowned
 * one is bought through purchaseItem2. Either way, notifyNewPurchase tells the activity whether a
 * real purchase was started.
 */
package com.evledor.tracker.bill;

import com.app.billing.iab.util.BillingResult;
import com.app.billing.iab.util.Inventory;
import com.evledor.billing.Purchase;
import com.app.billing.iab.util.QueryInventoryListener;
import com.evledor.mobile.android.util.Logger;

class PurchaseInventoryListener implements QueryInventoryListener {

    final AbstractPurchaseActivity  ourActivity;

    PurchaseInventoryListener(AbstractPurchaseActivity activity) {
        this.ourActivity = activity;
    }

    @Override
    public void onQueryInventoryFinished( BillingResult result, Inventory inventory) {

        Logger.logInfo("BuyListnr","BuyInventoryListener -- starting...");

        ourActivity.dumpSkus( inventory );
        
        if (result.isFailure()) {
            Logger.logVerbose("BuyListnr", "Failed to query inventory: " + result);
            ourActivity.onPurchaseError(result);
            return;
        }
        // This is checked only after a successful query, so a failed query reports its own result
        // rather than the -1016 code.
        if (!ourActivity.billingReady) {
            result = new BillingResult(-1016, null);    // billing not set up
            Logger.logVerbose("BuyListnr", "Billing not setup: " + result);
            ourActivity.onPurchaseError(result);
            return;
        }
        
        Logger.logInfo("BillBase", "BuyInventoryListener -- Querying inventory was successful.");
        
        // pendingPurchase must already be set on the activity when this callback runs, because its
        // SKU decides between the two branches below.
        String pendingSku = ourActivity.pendingPurchase.getSku();
        
        
        if( inventory.hasPurchase( pendingSku ) ) {
            
            Logger.logVerbose("BuyListnr", "We've already got a: " + pendingSku );
            Purchase ourPurchase = inventory.getPurchase( pendingSku );
            
            ourActivity.handlePurchaseSuccess(result, ourPurchase );

            ourActivity.notifyNewPurchase( false ) ;    // We didn't actually buy an item
            
        }
        else {  // Purchase for this feature isn't available yet. Buy it.
            
            Logger.logVerbose("BuyListnr","We don't already own a : " + pendingSku + " so lets buy one...");
            
            ourActivity.purchaseItem2( ourActivity.pendingPurchase );
            // notifyNewPurchase(true) is sent as soon as purchaseItem2 returns, before any result
            // of that purchase is known.
            ourActivity.notifyNewPurchase( true );
        }


        Logger.logInfo("BuyListnr", "BuyInventoryListener -- done");
    }
}
