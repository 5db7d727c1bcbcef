package com.evledor.tracker.bill;

import com.evledor.helper.AlertCallback;

class SubscriptionCallback implements AlertCallback {
  final SubscriptionManager manager;
  
  SubscriptionCallback(SubscriptionManager manager) {
    this.manager = manager;
  }

  /**
   * Forwards the alert action to SubscriptionManager with a null second argument.
   */
  @Override
  public void onAction() {
    SubscriptionManager.handleAlertAction(manager, null);
  }
}
