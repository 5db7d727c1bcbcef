package com.evledor.tracker.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.app.billing.iab.util.BillingClient;
import com.evledor.billing.Purchase;
import com.evledor.mobile.android.billing.ItemState;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.tracker.TestSupport;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BuySubscription, started by SubscriptionManager.buyIap: unpaid it fails; an owned purchase is stored. */
@RunWith(RobolectricTestRunner.class)
public class BuySubscriptionTest {

    static SubscriptionManager marketChecked() {
        AppSettings settings = AppSettings.getInstance();
        settings.setMarketAvailable2(true);
        settings.setBillingState3(ItemState.AVAILABLE);
        PWSharedSettings.savePrefs();
        return Robolectric.buildActivity(SubscriptionManager.class).setup().get();
    }

    @Test
    public void buyUnpaidThenOwned() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        SubscriptionManager manager = marketChecked();
        manager.buyIap("cycletracker_12");
        Activity buy = TestSupport.runForResult(manager, 2);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
        assertEquals("{}", settings.getPurchaseJson());
        assertFalse(SubscriptionManager.hasValidSubscription());
        TestSupport.waitFor("manager answers", () -> manager.isFinishing());
        assertFalse(shadowOf(manager).getResultIntent().getBooleanExtra("com.evledor.tracker.subscription.valid", true));

        // only the test gives the store an owned purchase
        long time = System.currentTimeMillis() - 1000;
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"cycletracker_12\",\"purchaseTime\":" + time
                + ",\"developerPayload\":\"AnnualSubscription\"}");
        BillingClient.addOwnedPurchase(purchase);
        SubscriptionManager again = marketChecked();
        again.buyIap("cycletracker_12");
        Activity owned = TestSupport.runForResult(again, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(owned).getResultCode());
        assertTrue(shadowOf(owned).getResultIntent().getBooleanExtra("com.evledor.tracker.sku.owned", false));
        assertFalse(shadowOf(owned).getResultIntent().getBooleanExtra("com.evledor.tracker.sku.bought", true));
        assertEquals(purchase.getPurchaseJson(), settings.getPurchaseJson());
        assertEquals(ItemState.PURCHASED, settings.getBillingState());
        assertEquals(new DateTime(time).plusDays(365).getMillis(), settings.getSubscriptionExpiry());
        assertTrue(SubscriptionManager.hasValidSubscription());
        TestSupport.waitFor("manager answers", () -> again.isFinishing());
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("com.evledor.tracker.subscription.valid", false));

        // valid until the expiry
        settings.setSubscriptionExpiry2(System.currentTimeMillis() - 1);
        assertFalse(SubscriptionManager.hasValidSubscription());
    }
}
