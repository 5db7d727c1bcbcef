/*
 * An activity that checks whether the stored subscription item is owned and returns the answer to
 * the caller. After billing setup, checkSetup validates the SKU name in the launching intent. It
 * then looks up the item named in the stored purchase data and asks confirmItemOwned about it.
 * confirmOwnership records a matching owned report in skuOwned, and handlePurchaseSuccess returns
 * that flag and the SKU name with RESULT_OK. Every failure path finishes with RESULT_CANCELED.
 */
package com.evledor.tracker.bill;

import android.content.Intent;
import android.os.Bundle;

import com.app.billing.iab.util.BillingResult;
import com.evledor.billing.Purchase;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.bill.products.Product;

/***************************************************************************************
 * Utility activity class that confirms ownership of a subscription item and
 * reports the result back to the caller.
 ***************************************************************************************/

public class ConfirmSubscription extends AbstractPurchaseActivity {
  /**
   * Static, so it is shared by all instances of this activity; the shown code only ever sets it to
   * true.
   */
  private static boolean skuOwned = false;
  private Product skuItem;

  @Override
  @SuppressWarnings("hiding")
  protected void onCreate(Bundle savedInstanceState) {
    Logger.logVerbose("Confirm", "onCreate...");
    super.onCreate(savedInstanceState); // a no-brainer
    // Default result, so any finish before handlePurchaseSuccess reports a cancel to the caller.
    setResult(RESULT_CANCELED);
  }

  /**
   * Returns true only when extras exist, hold the SKU name and resolve to a product; it also sets
   * skuItem as a side effect.
   */
  private boolean getBundleParams() {
    boolean success = true;

    Logger.logInfo("Confirm", "getBundleParams...");

    Intent intent = getIntent(); // this activity was called with the 'bundle' of our params
    Bundle b = intent.getExtras();

    if (null == b) {
      success = false;
      Logger.logWarning("Confirm", "getBundleParams -- called without 'extras'... EXITING (false)");
    }
    else {
      String skuName = b.getString("com.evledor.tracker.sku.name");

      if (null == skuName) {
        success = false;
        Logger.logVerbose("Confirm", "getBundleParams -- called without 'SKU_NAME'... EXITING (false)");
      }
      else {
        skuItem = SubscriptionManager.resolveIap(skuName, false); // may return null value

        // The "NULL" text is used only in the log line below.
        String iapName = (null != skuItem ? skuItem.getSku() : "NULL");
        Logger.logInfo("Confirm", "getBundleParams -- skuName[" + skuName + "], iapName[" + iapName + "]");
        success = (null != skuItem);
        Logger.logInfo("Confirm", "getBundleParams -- result? " + success);
      }
    }

    return success;
  }

    @Override
    protected void checkSetupDone() {
        Logger.logVerbose("Confirm", "Sorry confirming a subscription is not available at this current time");
        // Finishes with the RESULT_CANCELED set in onCreate.
        finish();
    }

  @Override
  protected void checkSetup() {

    // The bundle check only gates the flow; skuItem is replaced below by the item from the stored
    // purchase data.
    boolean success = getBundleParams();

    if (success) {
      // look up the item named by the stored purchase data
      String skuToPurchase = AppSettings.getInstance().getSkuFromPurchaseJson();
      skuItem = SubscriptionManager.findIap(skuToPurchase);

      if (null == skuItem) {
        Logger.logWarning("Confirm", "IAPToConfirm was null/empty. Have we bought a SKU, or has it expired?");
        // Routed through onPurchaseError so the result is cancelled, settings are snapshotted and
        // the activity finishes.
        onPurchaseError(new BillingResult(-1012, "Unknown sku to confirm."));
      }
      else {
        confirmItemOwned(skuItem);
      }
    }
    else {
      Logger.logWarning(
              "Confirm",
              "Incorrect bundle params, or un-purchasable IAP to confirm");
      // Leaves with the RESULT_CANCELED set in onCreate.
      finish();
    }
  }

  @Override
  protected void handlePurchaseSuccess(BillingResult bf, Purchase purchase) {
    Logger.logInfo("Confirm", "dealWithPurchaseSuccess...");

    super.handlePurchaseSuccess(bf, purchase);

    // prepare an intent for our result ...
    Intent i = new Intent();
    i.putExtra("com.evledor.tracker.sku.name", skuItem.getSku());
    i.putExtra("com.evledor.tracker.sku.owned", skuOwned);
    Logger.logInfo("Confirm", "adding this to resultIntent: sku_name(" + skuItem.getSku() + "), sku_owned(" + skuOwned + ")");

    // RESULT_OK is sent even when skuOwned is false, so the caller must read the owned extra.
    setResult(RESULT_OK, i);

    // now, bye bye ...
    Logger.logInfo("Confirm", "dealWithPurchaseSuccess ... about to finish(), but logging settings first");
    // Settings are snapshotted before finishing; onPurchaseError does the same.
    PWSharedSettings.fillSnapshot(true);
    finish();
  }

  @Override
  protected void onPurchaseError(BillingResult bf) {
    Logger.logVerbose("Confirm", "dealWithPurchaseFailed...");

    super.onPurchaseError(bf);

    setResult(RESULT_CANCELED);
    PWSharedSettings.fillSnapshot(true);
    finish();
  }

  @Override
  public void notifyItemConsumed(Purchase purchase) {
    // Confirmation never consumes, so this callback throws if it is ever invoked.
    throw new BaseRuntimeException(getTag() + " -- notifyItemConsumed not implemented");
  }

  @Override
  public void notifyItemNotConsumed(Purchase purchase) {
    String pnc = (null != purchase ? purchase.toString() : "UNKNOWN");
    Logger.logVerbose("Confirm", "notifyItemNotConsumed -- consumption FAILURE for: " + pnc);
  }


  @Override
  public void confirmOwnership(Product iab, boolean owned) {
    String skuName = iab.getSku();
    Logger.logVerbose("Confirm", "Confirming ownership of: " + skuName + " -- " + owned);
    // Only an owned report for the same SKU string as skuItem sets the flag; a not-owned report
    // leaves it unchanged.
    if (owned && skuItem != null && skuItem.getSku().equals(skuName)) {
      skuOwned = true;
    }
  }
}
