/*
 * Forwards any click on the view it is attached to to the race dialog's doPositiveAction, ignoring
 * which view was clicked.
 */
package com.evledor.tracker;

import android.view.View;

/**
* Click listener for positive button within the race dialog.
*/
class PrimaryClickListener implements View.OnClickListener {
    final EnterRaceDialogFragment fragment;

    PrimaryClickListener(EnterRaceDialogFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.doPositiveAction();
    }
}
