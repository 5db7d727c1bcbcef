/*
 * EditText that catches the Back key before the input method handles it. On release it passes
 * itself and its current text to a registered OnEditTextImeBackListener. Any exception from
 * reading the text or from the callback is logged, not rethrown. The key event is then dispatched
 * normally, whether or not a listener ran.
 */
package com.evledor.tracker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.evledor.mobile.android.util.Logger;

/**
 * EditText extension that allows you to attach a callback to the IME Back key.
 */
public class ExtendedEditText extends EditText {
      private static final String TAG = ExtendedEditText.class.getSimpleName();
      private OnEditTextImeBackListener imeBackListener;

      public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
          super(context, attrs, defStyle);
      }

      public ExtendedEditText(Context context, AttributeSet attrs) {
          super(context, attrs);
      }

      public ExtendedEditText(Context context) {
          super(context);
      }

      @Override
      public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { 
          // Only ACTION_UP fires the callback, so one press gives one call rather than one each
          // for down and up.
          if (event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) { // capture the event only on action up
            try {
              String s = getText().toString();
              imeBackListener.onImeBack(this, s);
            } catch (Exception e) {
              Logger.logDebug(TAG, "problem getting text or executing callback", e);
            }
          }
        } 
        // The result comes from dispatchKeyEvent, so the Back event continues through normal
        // dispatch; the callback cannot consume it.
        return super.dispatchKeyEvent(event); 
      }

      // add external listener to be notified
      public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
          // Holds a single listener; a new call replaces it and null turns the callback off.
          imeBackListener = listener;
      }
}
