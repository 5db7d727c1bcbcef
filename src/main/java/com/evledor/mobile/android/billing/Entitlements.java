/*
 * Holds a store item's entitlement flags and receipt in public fields that the constructor sets.
 * isActive depends only on purchased and acknowledged: purchased true with acknowledged false
 * gives false, whatever pending, autoRenewing, trial or receipt hold.
 */
package com.evledor.mobile.android.billing;

/**
 *  Entitlement flags and receipt of a store item.
 */

public class Entitlements
{
    public boolean  purchased;
    public boolean  acknowledged;
    public boolean  pending;
    public boolean  autoRenewing;
    public boolean  trial;
    public String   receipt;

    public Entitlements(final boolean purchased, final boolean acknowledged, final boolean pending, final boolean autoRenewing, final boolean trial, final String receipt)
    {
        this.purchased      = purchased;
        this.acknowledged   = acknowledged;
        this.pending        = pending;
        this.autoRenewing   = autoRenewing;
        this.trial          = trial;
        this.receipt        = receipt;
    }

    public boolean isActive()
    {                                                                                       // active when purchased and acknowledged
        return purchased && acknowledged;
    }

}
