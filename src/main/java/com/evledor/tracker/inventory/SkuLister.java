package com.evledor.tracker.inventory;

import java.util.ArrayList;

/**
 * The subject that observers watch: getUpdate lists the keys changed since the last update.
 */
public interface SkuLister {

    public ArrayList getUpdate(final InventoryListener observer);

}
