/*
 * Button handler that closes the dialog and clears the owning DialogRunnable's dialog field;
 * fragment.lastAlert is left for showMenuAndEnable to clear.
 */
package com.evledor.tracker;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener
{
    final DialogRunnable owner;

    DismissClickListener(DialogRunnable owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        owner.dialog = null;
    }
}
