/*
 * Runs on the UI thread, posted through runOnUiThread by TrackerWebFragment, and does one of two
 * jobs chosen by action. For "emit" and "callback" it wraps the payload in a guarded JavaScript
 * function and hands it to fragment.injectJavascript. For any other action it shows an AlertDialog
 * titled with action: a plain OK alert when positiveLabel is null, otherwise Cancel plus a
 * positive button whose PromptClickListener reads input and callbackName from this object. The
 * shown dialog is kept in fragment.lastAlert so the next run, or cleanup, dismisses it.
 */
package com.evledor.tracker;

import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.evledor.mobile.android.util.Logger;

final class DialogRunnable implements Runnable
{
    final TrackerWebFragment fragment;

    private final String logTag;

    public String action;
    public String payload;

    public String positiveLabel = null;
    public String callbackName = null;
    public AlertPromptType promptType = AlertPromptType.kAlertPromptNormal;
    /**
     * Cleared by the click listeners when the user taps a button.
     */
    AlertDialog dialog = null;
    /**
     * Set only for text and password prompts; PromptClickListener reads it to pass the typed text
     * to the callback.
     */
    EditText input = null;

    // Constructor without positive/negative button handling
    public DialogRunnable(TrackerWebFragment fragment, String action, String payload)
    {
        this.fragment = fragment;
        logTag = "T-" + TrackerWebFragment.logTag;
        this.action = action;
        this.payload = payload;
    }

    public DialogRunnable(TrackerWebFragment fragment, String action, String payload,
                           String buttonText, String callback, AlertPromptType promptType)
    {
        this.fragment = fragment;
        logTag = "T-" + TrackerWebFragment.logTag;
        this.action = action;
        this.payload = payload;

        this.positiveLabel = buttonText;
        this.callbackName = callback;
        this.promptType = promptType;
    }

    @Override
    public void run()
    {
        try
        {
            Thread.currentThread().setName(logTag);

            // dismiss any previous alert
            fragment.showMenuAndEnable();

            // Execute js
            String jscript = null;
            // A null action throws here and is logged by the catch below. An alert whose title is
            // "emit" or "callback" also takes these script branches.
            if (action.equals("emit"))
            {
                String escaped = payload;
                // Backslashes must be doubled before quotes are escaped, or the backslash added
                // for each quote would be doubled again. Example: a"b\ becomes a\"b\\.
                escaped = escaped.replace("\\", "\\\\");
                escaped = escaped.replace("\"", "\\\"");
                // prefix "W " unless the second character is already a space
                boolean hasSpace = (1 == escaped.indexOf(" ", 0));
                // Example: payload say "hi" has its first space at index 3, so it becomes W say
                // \"hi\". Payload x y already has a space at index 1 and is left alone. %S
                // upper-cases the w.
                if (!hasSpace)
                    escaped = String.format("%1$S %2$s", "w", escaped);

                jscript = "javascript:(function() { try { " +
                           String.format("emit(\"%1$s\"); ", escaped) +
                           " } catch(err) { console.log('caught exception: '+err); } })();";
            }
            if (action.equals("callback"))
            {
                // The payload is used as script unchanged; runCallback builds it as name(payload).
                jscript = "javascript:(function() { try { " +
                          payload +
                          " } catch(err) { console.log('caught exception: '+err); } })();";
            }

            // inject javascript if any
            if (jscript != null)
            {
                // emit JS msg
                fragment.injectJavascript(jscript);
            }
            else
            {
                // One listener serves both the OK and the Cancel buttons.
                DismissClickListener dcl = new DismissClickListener(this);

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(action);
                builder.setMessage(payload);

                if (positiveLabel == null)
                {
                    builder.setPositiveButton("OK", dcl);
                    builder.setCancelable(true);
                }
                else
                {
                    // Reset so that a normal confirm leaves input null, which makes
                    // PromptClickListener run the callback with no argument.
                    input = null;
                    if (promptType == AlertPromptType.kAlertPromptText)
                    {
                        input = new EditText(fragment.getActivity());
                        builder.setView(input);
                    }
                    if (promptType == AlertPromptType.kAlertPromptPassword)
                    {
                        input = new EditText(fragment.getActivity());
                        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        builder.setView(input);
                    }

                    // creates NEGATIVE button ; it only dismisses the dialog
                    builder.setNegativeButton("Cancel", dcl);
                    // creates POSITIVE button ; it runs the callback
                    builder.setPositiveButton(positiveLabel, new PromptClickListener(this));
                }

                dialog = builder.create();
                dialog.show();
                fragment.lastAlert = dialog;
            }
        } catch (Exception ex)
        {
            Logger.logDebug(logTag, "problem in run", ex);
        }
    }
}
