/*
 * Builds long, vertically centred toasts from an inflated custom layout, and can keep any toast
 * visible for a chosen time. makeBetterText rejects a null context, creates the toast, pads its
 * message and applies the caller's duration. showFor switches the toast to short duration and
 * hands it to a ToastTimer thread that keeps showing it.
 */
package com.evledor.mobile.android.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evledor.cycletracker.R;

public class BetterToast extends Toast {
    private TextView messageView;

    public BetterToast(Context ctx) {
        super(ctx);

        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.custom_toast, null);
        final View layout = v.findViewById(R.id.toast_layout_root);
        this.messageView = (TextView) layout.findViewById(R.id.text);

        final int HMARGIN = 0;
        final int VMARGIN = 0;
        this.setGravity(Gravity.CENTER_VERTICAL, HMARGIN, VMARGIN);

        this.setDuration(Toast.LENGTH_LONG);
        this.setView(layout);
    }

    private void setMessage(String msg) {
        // pad with three non-breaking spaces unless the message already has one
        final String SPACE = "\u00a0";
        // lastIndexOf gives -1 when no non-breaking space is present, so only then are three
        // appended; a message that already has one is left unchanged.
        if (0 > msg.lastIndexOf(SPACE)) {
            msg += (SPACE + SPACE + SPACE);
        }

        messageView.setText(msg);
    }

    public static BetterToast makeBetterText(Context ctx, String msg, int type) {
        if (null == ctx) throw new ValidationException("BetterToast.makeText() -- context is null");

        final BetterToast bt = new BetterToast(ctx);
        bt.setMessage(msg);
        // Replaces the LENGTH_LONG set in the constructor with the caller's value.
        bt.setDuration(type);

        return bt;
    }

    public static void showFor(Toast t, long timeInMs) {
        // The timer keeps showing it again until timeInMs has passed.
        t.setDuration(Toast.LENGTH_SHORT);

        ToastTimer tt = new ToastTimer("T-BetterToast", timeInMs, t);
        tt.start();
    }
}
