/*
 * SwitchCompat that can be set programmatically without animation and without notifying its change
 * listener. It also records whether a change comes from touch or click. Reflection reaches
 * SwitchCompat's private cancelPositionAnimator, setThumbPosition and mTextPaint; a failed lookup
 * skips that feature and leaves the base behavior. setCheckedSilently detaches the remembered
 * listener, sets the state with the thumb jumping into place, then reattaches it.
 */
package com.evledor.tracker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.SwitchCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.evledor.mobile.android.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SwitchCompatFix extends SwitchCompat {
      private static final String TAG = SwitchCompatFix.class.getSimpleName();
      /**
       * Set to true on entry to onTouchEvent and performClick and back to false after their super
       * call returns; read through isTouching.
       */
      private boolean touching;
      /**
       * Both method handles stay null when their lookup fails, and setCheckedAnimated then skips
       * snapping the thumb.
       */
      private Method cancelAnimatorMethod = null;
      private Method setThumbPositionMethod = null;
      /**
       * First non-null listener ever passed to setOnCheckedChangeListener, kept so a silent change
       * can restore it.
       */
      private CompoundButton.OnCheckedChangeListener checkedListener = null;
      
      public SwitchCompatFix(Context context) {
          super(context);
          initReflection();
      }

      public SwitchCompatFix(Context context, AttributeSet attrs) {
          super(context, attrs);
          initReflection();
      }

      public SwitchCompatFix(Context context, AttributeSet attrs, int defStyle) {
          super(context, attrs, defStyle);
          initReflection();
      }
      
      /**
       * Runs once per instance from every constructor, and setAccessible is needed because both
       * methods are private. A missing name prints a stack trace and leaves the unresolved handles
       * null, which setCheckedAnimated checks before invoking.
       */
      private void initReflection() {
        try {
          cancelAnimatorMethod = SwitchCompat.class.getDeclaredMethod("cancelPositionAnimator");
          setThumbPositionMethod = SwitchCompat.class.getDeclaredMethod("setThumbPosition", new Class[] {float.class});
          cancelAnimatorMethod.setAccessible(true);
          setThumbPositionMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
          e.printStackTrace();
        }
      }
      
      @Override
      public void setChecked(boolean checked) {
        Logger.logInfo(TAG, "setChecked -- checked: " + checked);
        super.setChecked(checked);
      }
      
      // ideal way to invoke the switch, with or without animation
      // when start is false, the thumb jumps straight to the new position
      public void setCheckedAnimated(boolean checked, boolean start) {
        // setChecked performs the normal toggle, which may start the thumb animation and fires any
        // attached listener.
        setChecked(checked);
        if (!start) {
          // The thumb position follows the actual state read back from isChecked: 1 when checked,
          // 0 otherwise.
          boolean sec = isChecked();
          try {
            if (cancelAnimatorMethod != null && setThumbPositionMethod != null) {
              // Cancelling first stops a running animator from moving the thumb after it is
              // placed.
              cancelAnimatorMethod.invoke(SwitchCompatFix.this);
              setThumbPositionMethod.invoke(SwitchCompatFix.this, !sec ? 0 : 1);
            }
          } catch (Exception e) {
            Logger.logInfo(TAG, "problem in setChecked #2", e);
          }
        }
      }
      


      @Override @SuppressWarnings("deprecation")
      public void setSwitchTextAppearance(Context context, int resId) {
          // Reads only textSize from the appearance, using 0 pixels when it is absent.
          TypedArray appearance = context.obtainStyledAttributes(resId, new int[] {android.R.attr.textSize});
          int textSize = appearance.getDimensionPixelSize(0, 0);
          try {
              // Writes the size straight into SwitchCompat's private mTextPaint; a failed lookup
              // only prints a stack trace and the super call still runs.
              Field f = SwitchCompat.class.getDeclaredField("mTextPaint");
              f.setAccessible(true);
              TextPaint textPaint = (TextPaint) f.get(this);
              textPaint.setTextSize(textSize);
          } catch (NoSuchFieldException e) {
              e.printStackTrace();
          } catch (IllegalAccessException e) {
              e.printStackTrace();
          }
          // The TypedArray is recycled once the size is read, before the super call.
          appearance.recycle();
          super.setSwitchTextAppearance(context, resId);
      }

      public boolean isTouching() {
          return touching;
      }

      @Override
      public boolean onTouchEvent(MotionEvent event) {
          touching = true;
          // super.onTouchEvent can itself call performClick, which sets and clears the same flag.
          boolean ret = super.onTouchEvent(event);
          touching = false;
          return ret;
      }

      @Override
      public boolean performClick() {
          // This method is called programmatically or on accessibility related interactions.
          // Also, the super's onTouchEvent() calls the performClick() method.
          touching = true;
          boolean ret = super.performClick();
          touching = false;
          return ret;
      }
      
      @Override
      public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Later listeners, and null, still reach super but leave checkedListener unchanged, so
        // detaching with null never erases it.
        if (checkedListener == null) {
          checkedListener = listener;
        }
        super.setOnCheckedChangeListener(listener);
      }
      
      public void setCheckedSilently(boolean checked) {
        Logger.logInfo(TAG, "silentlySetChecked -- not invoking listener for change. Checked = " + checked);
        
        // Order matters: the listener is detached before the change and reattached after, so
        // onCheckedChanged does not fire.
        setListenerEnabled(false);
        
        setCheckedAnimated(checked, false);
        
        setListenerEnabled(true);
      }
      
      private void setListenerEnabled(boolean enable) {
        if (enable) {
          // Reattaching goes through this class's override; since checkedListener is already set,
          // the remembered listener stays the same.
          setOnCheckedChangeListener(checkedListener);
        } else {
          setOnCheckedChangeListener(null);
        }
      }
  }
