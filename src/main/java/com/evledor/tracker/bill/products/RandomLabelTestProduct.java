/*
 * Test product that always reports having a label, while each getLabel call returns a fresh
 * 20-character random string, so two calls can differ.
 */
package com.evledor.tracker.bill.products;

import com.evledor.mobile.android.util.StringUtils;

public class RandomLabelTestProduct extends TestPurchasedProduct {
  
  @Override
  public boolean hasLabel() {
    return true;
  }
  
  @Override
  public String getLabel() {
    return StringUtils.randomString(20);
  }
}
