/*
 * Takes the result of consuming a purchase and passes it to the owning AbstractPurchaseActivity.
 * If that activity's billing is not ready, it reports an error through onPurchaseError. Otherwise
 * it calls notifyItemConsumed on success or notifyItemNotConsumed on failure.
 */
package com.evledor.tracker.bill;

import com.app.billing.iab.util.BillingResult;
import com.app.billing.iab.util.ConsumeListener;
import com.evledor.billing.Purchase;
import com.evledor.mobile.android.util.Logger;

 class PurchaseConsumeListener implements ConsumeListener {
     
     final AbstractPurchaseActivity ourActivity;
     
     PurchaseConsumeListener(AbstractPurchaseActivity activity) {
         this.ourActivity = activity;
     }
     
      
     @Override
     public void onConsumeFinished(Purchase purchase, BillingResult result) {
         Logger.logInfo("ConsmListnr","Consumption Listener. Purchase: " + purchase + ", result: " + result);

         // billing is not set up: report an error and quit
         if (!ourActivity.billingReady) {
             // The readiness check runs before the result is looked at, so even a successful
             // consumption is reported as an error with code -1016. In that case neither item
             // notification is sent.
             result = new BillingResult(-1016, null);
             Logger.logVerbose("ConsmListnr", "Billing not setup: " + result);
             ourActivity.onPurchaseError(result);
             return;
         }

         if (result.isSuccess()) {
             Logger.logVerbose("ConsmListnr", "Consumption successful. Notifying...");
             ourActivity.notifyItemConsumed(purchase);
         }
         else {
             Logger.logVerbose("ConsmListnr", "Error while consuming: " + result);
             ourActivity.notifyItemNotConsumed(purchase);
         }

         Logger.logInfo("ConsmListnr", "End consumption flow.");
     }
 }
