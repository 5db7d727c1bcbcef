/*
 * Checks only whether in-app billing can be set up. The base setup() starts the client, and either
 * outcome ends in finishWithResult. That method stores market availability and billing state,
 * saves preferences and returns the flag to the caller: RESULT_OK and true on success,
 * RESULT_CANCELED and false on failure. The purchase, consumption and ownership callbacks throw,
 * since this activity starts none of them.
 */
package com.evledor.tracker.bill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.app.billing.iab.util.BillingResult;
import com.app.billing.iab.util.BillingSetupListener;
import com.evledor.billing.Purchase;
import com.evledor.mobile.android.billing.ItemState;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.bill.products.Product;

public class CheckBillingAvailable extends AbstractPurchaseActivity
        implements BillingSetupListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logInfo("CheckBilling", "onCreate... done!");
    }

    /**
     * Responds to the billing helper finishing its setup (or failing to).
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (result.isSuccess()) {
            Logger.logInfo("CheckBilling", "In-app Billing set up. " + result);
            checkSetup();
        }
        else {
            Logger.logVerbose("CheckBilling", "Problem setting up In-app Billing: " + result);
            checkSetupDone();
        }
    }

    /**
     * Billing is available: return that to the caller.
     */
    @Override
    protected void checkSetup() {
        Logger.logInfo("CheckBilling",
                       "CheckBillingAvailable.dealWithIabSetupSuccess() -- { calling: processAndReturn(true) }");

        finishWithResult(true);
    }

    @Override
    protected void checkSetupDone() {
        Logger.logInfo("CheckBilling",
                       "CheckBillingAvailable.dealWithIabSetupFailure() -- { calling: processAndReturn(false) }");

        finishWithResult(false);
    }

    /**
     * Stores the market availability and billing state, and returns them to the
     * SubscriptionManager in the result intent.
     */
    private void finishWithResult(boolean initSuccess) {
        Intent data = new Intent(this.getApplicationContext(), SubscriptionManager.class);
        data.putExtra("com.evledor.tracker.billing.state", initSuccess);

        if (initSuccess) {
            updateMarketAvailability(true);
            updateBillingStatus(ItemState.AVAILABLE);

            data.putExtra("com.evledor.tracker.market.available", true);
            setResult(Activity.RESULT_OK, data);

            Logger.logVerbose("CheckBilling", "processAndReturn -- Market is available, returning RESULT_OK");
        }
        else {
            updateMarketAvailability(false);
            updateBillingStatus(ItemState.UNAVAILABLE);

            data.putExtra("com.evledor.tracker.market.available", false);
            setResult(Activity.RESULT_CANCELED, data);

            Logger.logVerbose("CheckBilling",
                              "processAndReturn -- Market is UNAVAILABLE, returning RESULT_CANCELED");
        }

        Logger.logInfo("CheckBilling", "processAndReturn ... about to finish()");

        // Saves preferences before finish() so the stored state is written before the activity
        // closes.
        savePrefs();

        finish();
    }

    /*---------- not supported here -->*/

    @Override
    public void notifyItemConsumed(Purchase item) {
        throw new BaseRuntimeException(getTag() + " -- notifyItemConsumed not implemented");
    }

    @Override
    public void notifyItemNotConsumed(Purchase item) {
        throw new BaseRuntimeException(getTag() + " -- notifyItemNotConsumed not implemented");
    }

    @Override
    public void confirmOwnership(Product product, boolean owned) {
        throw new BaseRuntimeException(getTag() + " -- confirmOwnership not implemented");
    }

    /*---------- <-- not supported here ----------*/
}
