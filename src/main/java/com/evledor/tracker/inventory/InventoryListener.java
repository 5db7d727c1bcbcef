package com.evledor.tracker.inventory;

/**
 * Reports the outcome of listing SKUs: the lister on success, or failure.
 */
public interface InventoryListener {

	public void onInventoryReady(SkuLister skuList);
	public void onInventoryFailed();
	
}
