/*
 * Base for billable products: subclasses supply SKU and label, and the defaults describe a
 * non-test, non-consumable, non-promotional item with zero duration and zero quantity.
 */
package com.evledor.tracker.bill.products;

public abstract class Product {
 
  public abstract String  getSku();
  public abstract String  getLabel();
  
  public boolean isTestOnly() {
    return false;
  }
  
  public boolean isConsumable() {
    return false;
  }
  
  public boolean isPromotional() {
    return false;
  }
  
  public boolean hasLabel() {
    return getLabel().length() > 0;
  }
  
  /**
   * Exact, case-sensitive match; a null argument gives false.
   */
  public boolean matchesSku(String sku) {
    return getSku().equals(sku);
  }
  
  public int getDurationDays() {
    return 0;
  }
  
  public int getQuantity() {
    return 0;
  }
}
