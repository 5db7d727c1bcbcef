/*
 * Base for products flagged test-only; everything else comes from Product's defaults.
 */
package com.evledor.tracker.bill.products;

public abstract class TestProduct extends Product {
  
  @Override
  public boolean isTestOnly() {
    return true;
  }
}
