/*
 * Quarterly subscription with a fixed store SKU, its class name as label and a 92-day duration; it
 * is consumable through Subscription.
 */
package com.evledor.tracker.bill.products;

public class QuarterlySubscription extends Subscription {

  @Override
  public String getSku() {
    return "cycletracker_3";
  }

  @Override
  public String getLabel() {
    return QuarterlySubscription.class.getSimpleName();
  }
  
  @Override
  public int getDurationDays() {
    return 92;
  }
}
