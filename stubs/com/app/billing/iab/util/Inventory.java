/*
 * STAND-IN for the in-app billing helper, over no store. Part of the billing stand-in in stubs/:
 * setup succeeds, the inventory holds only what a test gave it, a purchase flow never charges.
 */
package com.app.billing.iab.util;

import com.evledor.billing.Purchase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** The purchases owned at the time of a query, by SKU. */
public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = new LinkedHashMap<String, Purchase>(purchases);
    }

    public boolean hasPurchase(String sku) { return purchases.containsKey(sku); }

    public Purchase getPurchase(String sku) { return purchases.get(sku); }

    public ArrayList<String> getAllOwnedSkus() { return new ArrayList<String>(purchases.keySet()); }
}
