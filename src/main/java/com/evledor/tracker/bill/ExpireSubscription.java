/*
 * Reuses the consumption flow of ConsumeSubscription, but allows consumption whenever the app
 * setting permits expiry, whatever the purchase's date.
 */
package com.evledor.tracker.bill;

import com.evledor.billing.Purchase;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.util.Logger;

public class ExpireSubscription extends ConsumeSubscription {

    @Override
    protected boolean isConsumptionAllowed(Purchase pur) {
      // The purchase argument is ignored; only the stored toggle decides.
      boolean allowed = AppSettings.getInstance().isExpiryAllowed();
      Logger.logInfo("ExpireSubscription", "ExpireSubscription.isConsumptionAllowed -- returning " + allowed + " [toogle with menu item]");
      return(allowed);
    }

}
