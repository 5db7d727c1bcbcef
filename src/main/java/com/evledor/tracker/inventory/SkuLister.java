package com.evledor.tracker.inventory;

import java.util.ArrayList;

/**
 * Lists the known SKUs and takes the listener that is told whether the inventory is ready.
 */
public interface SkuLister {

    public ArrayList listSkus(final InventoryListener listener);

}
