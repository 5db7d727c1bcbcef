package com.evledor.tracker.bill;

import com.evledor.helper.AlertCallback;

class SubscriptionCallback implements AlertCallback {
  final SubscriptionManager manager;
  
  SubscriptionCallback(SubscriptionManager manager) {
    this.manager = manager;
  }

  /**
   * Forwards the alert action to SubscriptionManager.buyIap with a null SKU name.
   */
  @Override
  public void onAction() {
    manager.buyIap(null);
  }
}
