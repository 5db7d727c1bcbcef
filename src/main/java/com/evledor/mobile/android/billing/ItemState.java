/*
 * Lists item states with codes 0 to 4 in declaration order. fromCode indexes values() directly, so
 * each code must equal its ordinal. Codes such as -1 or 5 yield UNKNOWN.
 */
package com.evledor.mobile.android.billing;

/**
 * State of a purchasable item, indexed by its code.
 */

public enum ItemState
{
	UNKNOWN         (0),
    UNAVAILABLE     (1),
    AVAILABLE       (2),
	PURCHASED       (3),
	CONSUMED        (4);

	public final int code;

	static public ItemState fromCode(int aCode)
	{
		ItemState[] vals = ItemState.values();

		if ( aCode < 0 || aCode >= vals.length )
		{
			return UNKNOWN;
		}

		return vals[aCode];
	}

	ItemState(int aCode)
	{
		code = aCode;
	}


}
