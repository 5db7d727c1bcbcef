package com.evledor.tracker.bill.products;

// Subscriptions are treated as consumable products.
public abstract class Subscription extends Product {
  
  /**
   * Every subscription inherits this; subclasses supply only SKU, label and duration.
   */
  @Override
  public boolean isConsumable() {
    return true;
  }
}
