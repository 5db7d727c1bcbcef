package com.evledor.tracker.bill;

import static org.junit.Assert.assertEquals;

import com.app.billing.iab.util.BillingResult;
import com.evledor.billing.Purchase;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.tracker.bill.products.AnnualSubscription;
import com.evledor.tracker.bill.products.QuarterlySubscription;
import com.evledor.tracker.bill.products.TestPurchasedProduct;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The purchase rules: the expiry computed per product, an unknown SKU and a payload that doesn't match. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {

    /** BuySubscription, recording the error it is given. */
    public static class RecordingBuy extends BuySubscription {
        BillingResult error;

        @Override
        protected void onPurchaseError(BillingResult result) {
            error = result;
            super.onPurchaseError(result);
        }
    }

    @Test
    public void expiryUnknownSkuAndPayload() throws Exception {
        AppSettings.getInstance().setSubscriptionExpiry2(0);
        long time = 1700000000000L;
        Purchase purchase = new Purchase("{\"productId\":\"x\",\"purchaseTime\":" + time + "}");
        RecordingBuy buy = Robolectric.buildActivity(RecordingBuy.class).create().get();
        assertEquals(new DateTime(time).plusDays(365), buy.computeExpiry(new AnnualSubscription(), purchase));
        assertEquals(new DateTime(time).plusDays(92), buy.computeExpiry(new QuarterlySubscription(), purchase));
        assertEquals(new DateTime(time).plusMinutes(1), buy.computeExpiry(new TestPurchasedProduct(), purchase));
        // a stored expiry is kept
        AppSettings.getInstance().setSubscriptionExpiry2(time + 5);
        assertEquals(time + 5, buy.computeExpiry(new AnnualSubscription(), purchase).getMillis());

        BillingResult ok = new BillingResult(0, "OK");
        buy.onPurchaseFinished(ok, new Purchase("{\"productId\":\"no_such_sku\"}"));
        assertEquals(-1012, buy.error.getResponse());
        buy.onPurchaseFinished(ok, new Purchase("{\"productId\":\"cycletracker_12\",\"developerPayload\":\"Someone else\"}"));
        assertEquals(-1013, buy.error.getResponse());
        buy.onPurchaseFinished(ok, null);
        assertEquals(-1012, buy.error.getResponse());
    }
}
