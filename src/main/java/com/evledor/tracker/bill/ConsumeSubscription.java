package com.evledor.tracker.bill;

import android.content.Intent;
import android.os.Bundle;

import com.app.billing.iab.util.BillingResult;
import com.evledor.billing.Purchase;
import com.evledor.mobile.android.billing.ItemState;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.bill.products.Product;

import org.joda.time.DateTime;

/***************************************************************************************
 * Utility activity class that implements a subscription consumption. IAPs are
 * made to act like subscriptions by consuming an item once its computed expiry
 * has passed.
 ***************************************************************************************/

public class ConsumeSubscription extends AbstractPurchaseActivity {
  private Purchase purchase;
  private Product skuItem;
  private String skuName;
  private boolean owned;
  private boolean consumed;
  /**
   * Guards releaseBilling so the result is set and finish runs only once, even when several
   * callbacks reach it.
   */
  private boolean finished2;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.logInfo("Consume", "onCreate - starting...");
    super.onCreate(savedInstanceState); // a no-brainer

    // Default result is cancelled until releaseBilling reports a consumption.
    setResult(RESULT_CANCELED);

    finished2 = false;
    owned = false;
    consumed = false;

    Logger.logInfo("Consume", "onCreate - ... done!");
  }

  private boolean checkReset() {
    boolean success = true;

    Intent intent = getIntent(); // this activity was called with the 'bundle' of our params
    Bundle b = intent.getExtras();

    if (null == b) {
      success = false;
      Logger.logWarning("Consume", "getBundleParams -- called without 'extras'... EXITING");
    }
    else {
      String s = b.getString("com.evledor.tracker.sku.name");

      if (null == s) {
        success = false;
        Logger.logVerbose("Consume", "getBundleParams -- called without 'SKU_NAME'... EXITING");
      }
      else {
        // The raw name is kept even though the item is resolved, so the result intent echoes the
        // caller's name.
        skuName = s;
        skuItem = SubscriptionManager.resolveIap(skuName, false); // may return null value
        success = (skuItem != null);

        if (!success) {
          Logger.logVerbose("Consume", "getBundleParams -- failed to convert '" + skuName + "' to a purchasable item! ... EXITING");
        }
      }
    }

    return success;
  }

    @Override
    protected void checkSetupDone() {
        // Releasing here reports owned and consumed as they currently stand, normally both false.
        logMessage("Sorry we can't update your subscription at this time");
        Logger.logVerbose("Consume", "Sorry we can't update your subscription at this time");
        releaseBilling();
    }

  @Override
  protected void checkSetup() {
    if (checkReset()) {
      // check whether the sku to consume differs from the one in the stored purchase data
      String skuToPurchase = AppSettings.getInstance().getSkuFromPurchaseJson();
      Product inPurchaseMem = SubscriptionManager.findIap(skuToPurchase);
      // A mismatch is only logged. Ownership is still checked for the SKU from the extras.
      if (null != skuToPurchase && inPurchaseMem != null && !skuName.equals(skuToPurchase)) {
        Logger.logWarning("Consume", "dealWithIabSetupSuccess -- names don't match; sku: " + skuToPurchase + " iap: " + skuName);
      }
      confirmItemOwned(skuItem);
    }
    else {
      releaseBilling();
    }
  }

  @Override
  protected void handlePurchaseSuccess(BillingResult bf, Purchase purchase) {
    Logger.logInfo("Consume", "dealWithPurchaseSuccess...");

    super.handlePurchaseSuccess(bf, purchase); // do what base-class does

    /* keep the purchase for processing once consumption has finished */
    this.purchase = purchase;
  }

  @Override
  protected void onPurchaseError(BillingResult bf) {
    Logger.logInfo("Consume", "dealWithPurchaseFailed...");

    // Drops any purchase kept by the success path before the result is released.
    purchase = null;
    super.onPurchaseError(bf); // do what base-class does
    releaseBilling();
  }

  /**
   * Runs at most once, and later calls only log. The intent always carries name, owned and
   * consumed. The result is RESULT_OK only when consumed.
   */
  private void releaseBilling() {
    if (finished2) {
      Logger.logInfo("Consume", "processAndReturn being called again?!?");
    }
    else {
      finished2 = true;

      // This local shadows the field and reads it through the getter.
      boolean consumed = getConsumed();

      if (consumed) {
        // make it so we can purchase this sku again ;-)
        updatePurchaseSettings(purchase, false, true);
      }

      Intent i = new Intent(getApplicationContext(), SubscriptionManager.class);
      i.putExtra("com.evledor.tracker.sku.name", skuName);
      i.putExtra("com.evledor.tracker.sku.owned", owned);
      i.putExtra("com.evledor.tracker.sku.consumed", consumed);

      if (consumed) {
        setResult(RESULT_OK, i);
      }
      else {
        setResult(RESULT_CANCELED, i);
      }

      Logger.logInfo("Consume", "processAndReturn -- name: " + skuName + ", owned?: " + owned + ", consumed?: " + consumed);
      finish();
    }
  }

  private boolean getConsumed() {
    return consumed;
  }

  private void setConsumed(boolean consumed) {
    this.consumed = consumed;
  }

  /**
   * Determines if the consumption of the purchase passed in should be allowed
   * currently, or not. Consumption is allowed once the computed expiry of the
   * item lies in the past.
   *
   * @param pur is the purchase that we are considering to consume.
   */

  protected boolean isConsumptionAllowed(Purchase pur) {
    Logger.logVerbose("Consume", "isConsumptionAllowed -- checking this iap: " + (this.skuItem != null ? this.skuItem.getClass().getSimpleName() : "UNKNOWN"));
    boolean allowed = false;

    Logger.logVerbose("Consume", "isConsumptionAllowed -- its a real SKU so do more checking...");
    DateTime nowDT = new DateTime();
    // The purchase and skuItem are both passed in; the expiry is computed from them.
    DateTime expiryDT = computeExpiry(this.skuItem, pur);

    // isBefore is strict, so an expiry equal to now counts as not expired. For example, an expiry
    // 1 ms ahead is refused.
    if (expiryDT.isBefore(nowDT)) {
      Logger.logVerbose("Consume", "isConsumptionAllowed -- ... its expired!");
      allowed = true;
    }
    else {
      Logger.logVerbose("Consume", "isConsumptionAllowed -- ... not yet expired.");
      allowed = false; // NOT_YET_EXPIRED
    }

    return allowed;
  }

  /**
   * Decides whether the given purchase may be consumed now. Consumption is
   * used to model the expiry of subscriptions.
   *
   * @param p the purchase to check
   * @return true if the purchase is present and its consumption is allowed,
   * otherwise false.
   */
  @Override
  public boolean canConsumePurchase(Purchase p) {
    Logger.logInfo("Consume", "canConsume -- purchase: " + (null != p ? p.toString() : "NULL"));

    boolean allowed = false;

    // Reset before each check, so a success from an earlier consumption is not reported for this
    // one.
    setConsumed(false);

    checkCleanup(); // do pre-consumption clean-up

    // A null purchase is never allowed, but checkCleanup has already run.
    if (null != p) {
      allowed = isConsumptionAllowed(p);
    }

    return allowed;
  }

  @Override
  public void notifyItemConsumed(Purchase p) {
    String pnc = (null != p ? p.toString() : "UNKNOWN");
    setConsumed(true);

    Logger.logInfo("Consume", "notifyItemConsumed -- consumption SUCCESS for: " + pnc);
    // Status and expiry are updated before releaseBilling, because releaseBilling finishes the
    // activity.
    updateBillingStatus(ItemState.CONSUMED); // we know it has been consumed
    updateExpiry(0L);
    releaseBilling();
  }

  @Override
  public void notifyItemNotConsumed(Purchase p) {
    String pnc = (null != p ? p.toString() : "UNKNOWN");
    setConsumed(false);

    Logger.logVerbose("Consume", "notifyItemNotConsumed -- consumption FAILURE for: " + pnc);
    releaseBilling();
  }

  @Override
  public void confirmOwnership(Product iab, boolean owned) {
    if (null != iab) {
      String skuName = iab.getSku();
      Logger.logVerbose("Consume", "Ownership status of: " + skuName + " -- " + owned);
      // Only an owned report for the same SKU sets owned. Nothing here clears it.
      if (owned && null != this.skuItem && this.skuItem.getSku().equals(skuName)) {
        Logger.logInfo("Consume", "  found a match :-)");
        this.owned = true;
      }
    }
  }
}
