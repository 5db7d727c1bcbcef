/*
 * Annual subscription with a fixed store SKU, its class name as label and a 365-day duration; it
 * is consumable through Subscription.
 */
package com.evledor.tracker.bill.products;

public class AnnualSubscription extends Subscription {

  @Override
  public String getSku() {
    return "cycletracker_12";
  }

  @Override
  public String getLabel() {
    return AnnualSubscription.class.getSimpleName();
  }
  
  @Override
  public int getDurationDays() {
    return 365;
  }
}
