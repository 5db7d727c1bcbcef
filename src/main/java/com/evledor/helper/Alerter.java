/*
 * Shows one- or two-button alert dialogs, always from the activity's UI thread, and keeps a static
 * reference to the last one shown. The public overloads only choose the buttons and whether Back
 * may close the dialog, and the private one builds it. Each button clears the reference before its
 * callback runs, and dismissCurrent clears it and closes the dialog if it is still up.
 */
package com.evledor.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evledor.mobile.android.util.Logger;

/**
 * Shows alert dialogs on the activity's UI thread and remembers the one showing, so that
 * dismissCurrent can close it.
 */
public class Alerter {

    /**
     * Only the latest dialog is held: a second show replaces the reference without closing the
     * first.
     */
    private static AlertDialog current;

    /**
     * One OK button; an error report can't be cancelled with Back, so its callback always runs.
     */
    public static void show(Activity activity, String title, String message, boolean reportingError, AlertCallback ok) {
        // When reportingError is false the dialog is cancelable, and Back then closes it without
        // running ok and without clearing current.
        show(activity, title, message, ok, null, !reportingError);
    }

    /**
     * OK and Cancel buttons, each with its own callback.
     */
    public static void show(Activity activity, String title, String message, AlertCallback ok, AlertCallback cancel) {
        // Never cancelable, so the dialog ends through one of its two buttons or through
        // dismissCurrent.
        show(activity, title, message, ok, cancel, false);
    }

    private static void show(final Activity activity, final String title, final String message,
                             final AlertCallback ok, final AlertCallback cancel, final boolean cancelable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    Logger.logWarning("Alerter", "show -- activity is finishing; not showing: " + title);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(cancelable)
                        .setPositiveButton(android.R.string.ok, listener(ok));
                if (cancel != null) {
                    builder.setNegativeButton(android.R.string.cancel, listener(cancel));
                }
                current = builder.show();
            }
        });
    }

    private static DialogInterface.OnClickListener listener(final AlertCallback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cleared before the callback runs, so a dialog the callback shows becomes current
                // and is not wiped afterwards.
                current = null;
                if (callback != null) {
                    callback.onAction();
                }
            }
        };
    }

    public static void dismissCurrent() {
        // Read and cleared first, so the field ends up null even when the dialog had already gone.
        AlertDialog dialog = current;
        current = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
