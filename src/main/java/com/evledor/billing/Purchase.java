/*
 * Parses a store's purchase JSON once, in the constructor, and keeps the raw string next to the
 * order id, product id, purchase time and developer payload read from it. All fields are final, so
 * every getter returns what was parsed at construction.
 */
package com.evledor.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it, read from its JSON.
 */
public class Purchase {

    private final String purchaseJson;
    private final String orderId;
    private final String productId;
    private final long purchaseTime;
    private final String developerPayload;

    public Purchase(String purchaseJson) throws JSONException {
        JSONObject o = new JSONObject(purchaseJson);
        this.purchaseJson = purchaseJson;
        // A missing string key becomes the empty string and a missing purchaseTime becomes 0, so
        // only JSON that fails to parse at all throws.
        this.orderId = o.optString("orderId");
        this.productId = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.developerPayload = o.optString("developerPayload");
    }

    public String getOrderId() { return orderId; }

    public String getProductId() { return productId; }

    public long getPurchaseTime() { return purchaseTime; }

    public String getDeveloperPayload() { return developerPayload; }

    public String getPurchaseJson() { return purchaseJson; }

    @Override
    public String toString() {
        return "Purchase:" + purchaseJson;
    }
}
