package com.evledor.tracker.widget;

/**
 * Lets you create your own callback for when the Back key is pressed from an {@link ExtendedEditText}.
 */
public interface OnEditTextImeBackListener {
  /**
   * Called when Back is released before the IME handles it, with the field's current text.
   */
  void onImeBack(ExtendedEditText ctrl, String text);
}
