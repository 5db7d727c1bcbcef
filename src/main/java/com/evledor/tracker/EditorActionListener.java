/*
 * Handles the Done action of the name field: it hides the soft keyboard, commits the typed name
 * through updateName and clears the fragment's name-focus flag, then returns true to consume the
 * action. Any other action id returns false, so the default editor handling still runs.
 */
package com.evledor.tracker;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * MainFrag onEditorAction handler.
 *
 */
class EditorActionListener implements TextView.OnEditorActionListener {

    final MainFragment mainFragment;
    final InputMethodManager inputMethodManager;

    EditorActionListener(MainFragment main, InputMethodManager inp) {
        this.mainFragment = main;
        this.inputMethodManager = inp;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            inputMethodManager.hideSoftInputFromWindow(mainFragment.mNameField.getWindowToken(), 0);
            mainFragment.updateName();
            mainFragment.setNameFieldFocus(false);
            return true;
        }

        // default: action not handled by this listener
        return false;
    }
}
