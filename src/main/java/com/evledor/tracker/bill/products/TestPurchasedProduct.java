/*
 * Consumable, test-only product with quantity 1. It uses Google Play's reserved static test SKU
 * and its class name as label.
 */
package com.evledor.tracker.bill.products;

public class TestPurchasedProduct extends TestProduct {

  @Override
  public String getSku() {
    return "android.test.purchased";
  }

  @Override
  public String getLabel() {
    return TestPurchasedProduct.class.getSimpleName();
  }
  
  @Override
  public boolean isConsumable() {
    return true;
  }
  
  @Override
  public int getQuantity() {
    return 1;
  }
}
