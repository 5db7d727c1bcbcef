package com.evledor.tracker.inventory;

/**
 * An observer of a subject's changed keys: it is handed the subject, then told of each update.
 */
public interface InventoryListener {

	public void setSubject(SkuLister subject);
	public void update();
	
}
