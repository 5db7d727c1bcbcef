/*
 * Lists purchase outcomes, each carrying a fixed code from 0 to 3.
 */
package com.evledor.mobile.android.billing;

/**
 * Outcome of a purchase.
 */

public enum PurchaseResult
{
    PURCHASED           (0),
    CANCELED            (1),
    REFUNDED            (2),
    UNKNOWN             (3);

    public final int code;

    PurchaseResult(int aCode)
    {
        code = aCode;
    }
}
