/*
 * Keeps the soft keyboard in step with focus on the fragment's name field. Gaining focus forces
 * the keyboard open, and losing focus hides it and commits the name through updateName. These
 * keyboard steps run only for that field and only when an InputMethodManager was given. The hint
 * is cleared and the focus flag updated on every call.
 */
package com.evledor.tracker;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.evledor.mobile.android.util.Logger;

/**
 * InputFocusListener - listen for changes to focus on name edit field
 *
 */
class InputFocusListener implements View.OnFocusChangeListener {

    final MainFragment mainFragment;
    final InputMethodManager inputMethodManager;

    InputFocusListener(MainFragment main, InputMethodManager inp) {
        this.mainFragment = main;
        this.inputMethodManager = inp;
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        Logger.logInfo("name", "Focus has changed. Now: " + isFocused);
        if (view == mainFragment.mNameField && inputMethodManager != null) {
            if (isFocused) {
                inputMethodManager.showSoftInput(mainFragment.mNameField, InputMethodManager.SHOW_FORCED);
            } else {
                inputMethodManager.hideSoftInputFromWindow(mainFragment.mNameField.getWindowToken(), 0);
                mainFragment.updateName();
            }
        }

        mainFragment.mNameField.setHint("");
        mainFragment.setNameFieldFocus(isFocused);
    }
}
