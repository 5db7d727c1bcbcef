/*
 * Subscription with a test SKU and quantity 1. It keeps Product's zero duration because
 * getDurationDays is not overridden. It is not flagged test-only because it extends Subscription,
 * not TestProduct.
 */
package com.evledor.tracker.bill.products;

public class TestSubscription extends Subscription {

  @Override
  public String getSku() {
    return "test.cycletracker_1";
  }

  @Override
  public String getLabel() {
    return TestSubscription.class.getSimpleName();
  }
  
  @Override
  public int getQuantity() {
    return 1;
  }

}
