/*
 * Forwards any click on the view it is attached to to the race dialog's doNegativeAction, ignoring
 * which view was clicked.
 */
package com.evledor.tracker;

import android.view.View;

/**
* Click listener for negative button within the race dialog.
*/
class SecondaryClickListener implements View.OnClickListener {
    final EnterRaceDialogFragment fragment;

    SecondaryClickListener(EnterRaceDialogFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.doNegativeAction();
    }
}
