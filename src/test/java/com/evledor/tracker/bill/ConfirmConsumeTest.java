package com.evledor.tracker.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.app.billing.iab.util.BillingClient;
import com.evledor.billing.Purchase;
import com.evledor.mobile.android.billing.ItemState;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.tracker.TestSupport;
import com.evledor.tracker.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** ConfirmSubscription answers owned for a stored purchase; ConsumeSubscription consumes it only once expired. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmConsumeTest {

    static Purchase storedPurchase(String sku, long expiry) throws Exception {
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"" + sku + "\",\"purchaseTime\":"
                + System.currentTimeMillis() + "}");
        BillingClient.addOwnedPurchase(purchase);
        AppSettings settings = AppSettings.getInstance();
        settings.setPurchaseJson2(purchase.getPurchaseJson());
        settings.setBillingState3(ItemState.PURCHASED);
        settings.setMarketAvailable2(true);
        settings.setSubscriptionExpiry2(expiry);
        PWSharedSettings.savePrefs();
        return purchase;
    }

    @Test
    public void confirmThenConsume() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        Purchase purchase = storedPurchase("cycletracker_12", System.currentTimeMillis() + 86400000L);
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();

        web.startActivityForResult(new Intent(web, ConfirmSubscription.class)
                .putExtra("com.evledor.tracker.sku.name", "cycletracker_12"), 3);
        Activity confirm = TestSupport.runForResult(web, 3);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertTrue(shadowOf(confirm).getResultIntent().getBooleanExtra("com.evledor.tracker.sku.owned", false));
        TestSupport.waitFor("owned message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "You already own this SKU: cycletracker_12".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // not yet expired: the rule refuses the consumption
        Intent consume = new Intent(web, ConsumeSubscription.class).putExtra("com.evledor.tracker.sku.name", "cycletracker_12");
        web.startActivityForResult(consume, 4);
        Activity refused = TestSupport.runForResult(web, 4);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertEquals(purchase.getPurchaseJson(), settings.getPurchaseJson());
        assertEquals(ItemState.PURCHASED, settings.getBillingState());

        // expired: consumed, the stored purchase cleared
        settings.setSubscriptionExpiry2(System.currentTimeMillis() - 1000);
        web.startActivityForResult(consume, 4);
        Activity consumed = TestSupport.runForResult(web, 4);
        assertEquals(Activity.RESULT_OK, shadowOf(consumed).getResultCode());
        assertTrue(shadowOf(consumed).getResultIntent().getBooleanExtra("com.evledor.tracker.sku.consumed", false));
        assertEquals("{}", settings.getPurchaseJson());
        assertEquals(ItemState.CONSUMED, settings.getBillingState());
        assertEquals(0L, settings.getSubscriptionExpiry());
        assertFalse(SubscriptionManager.hasValidSubscription());
    }

    @Test
    public void expireFollowsExpiryAllowed() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        storedPurchase("android.test.purchased", System.currentTimeMillis() + 86400000L);
        settings.setExpiryAllowed2(false);
        // a purchased state makes the manager start ExpireSubscription (code 4)
        SubscriptionManager manager = Robolectric.buildActivity(SubscriptionManager.class).setup().get();
        Activity kept = TestSupport.runForResult(manager, 4);
        assertTrue(kept instanceof ExpireSubscription);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(kept).getResultCode());
        assertEquals(ItemState.PURCHASED, settings.getBillingState());

        settings.setExpiryAllowed2(true);
        SubscriptionManager again = Robolectric.buildActivity(SubscriptionManager.class).setup().get();
        Activity expired = TestSupport.runForResult(again, 4);
        assertEquals(Activity.RESULT_OK, shadowOf(expired).getResultCode());
        assertEquals(ItemState.CONSUMED, settings.getBillingState());
        assertEquals("{}", settings.getPurchaseJson());
    }
}
