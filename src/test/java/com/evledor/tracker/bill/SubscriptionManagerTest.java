package com.evledor.tracker.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.evledor.mobile.android.billing.ItemState;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.tracker.TestSupport;
import com.evledor.tracker.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first visit to SubscriptionManager checks billing and answers WebActivity: unpaid, not valid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {

    @Test
    public void firstVisitChecksBilling() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertFalse(TestSupport.checkAuthorised(web));
        Activity manager = TestSupport.startedForResult(web, 1);

        TestSupport.runForResult(manager, 5);   // CheckBillingAvailable
        AppSettings settings = AppSettings.getInstance();
        assertTrue(settings.isMarketAvailable());
        assertEquals(ItemState.AVAILABLE, settings.getBillingState());
        assertEquals(ItemState.AVAILABLE.code, web.getSharedPreferences("TrackerPrefsFile", Context.MODE_PRIVATE).getInt("billing_state", -9));

        TestSupport.returnResult(web, manager);
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        assertTrue(shadowOf(manager).getResultIntent().getBooleanExtra("com.evledor.tracker.market.available", false));
        assertFalse(shadowOf(manager).getResultIntent().getBooleanExtra("com.evledor.tracker.subscription.valid", true));
        TestSupport.waitFor("purchase message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Sorry there was a problem making a purchase. Please try again."
                        .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
