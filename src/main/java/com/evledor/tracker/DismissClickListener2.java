/*
 * Dismisses the dialog on any button and clears the owning AlertDialogTask's dialog reference;
 * which button was pressed does not matter.
 */
package com.evledor.tracker;

import android.content.DialogInterface;

class DismissClickListener2
    implements DialogInterface.OnClickListener
{
    final AlertDialogTask owner;

    DismissClickListener2(AlertDialogTask owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int buttonId) {
        dialog.dismiss();
        owner.dialog = null;
    }
}
