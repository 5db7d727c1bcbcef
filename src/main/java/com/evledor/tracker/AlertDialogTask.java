/*
 * Turns a request from the page into either injected JavaScript or a native dialog. For "emit" and
 * "callback" it wraps a script in a try/catch function expression and hands it to the activity's
 * injectScript. Any other action becomes an AlertDialog whose title is the action and whose
 * message is the payload. The dialog and input fields are shared with DismissClickListener2 and
 * PromptClickListener2, which clear dialog on click and read input and callbackName to answer the
 * page.
 */
package com.evledor.tracker;

import android.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

/**
 * Runnable which handles the javascript 'callback' and 'emit' directives; any other
 * action is shown as an alert dialog.
 *
 * Constructors:
 * @arg @c WebActivity   the webact
 * @arg @c String        an action -- @c "callback", @c "emit", or otherwise the dialog title
 * @arg @c String        the payload; content depends upon the action
 * @arg @c String        the label
 * @arg @c String        the callback name
 * @arg @c AlertPromptType2 promptType -- enum of the prompt type
 */
final class AlertDialogTask
    implements Runnable
{
    final WebActivity  activity;
    public String     action;
    public String     payload;
    public String     positiveLabel;
    public String     callbackName;
    AlertDialog  dialog;
    EditText     input;
    public AlertPromptType2 promptType;

    public AlertDialogTask(WebActivity activity, String action, String payload)
    {
        this.activity      = activity;
        this.positiveLabel = null;
        this.callbackName  = null;
        this.dialog        = null;
        this.input         = null;
        this.promptType    = AlertPromptType2.kAlertPromptNormal;
        this.action        = action;
        this.payload       = payload;
    }

    public AlertDialogTask(WebActivity activity, String action, String payload, String positiveLabel,
                           String callbackName, AlertPromptType2 promptType)
    {
        this.activity      = activity;
        this.positiveLabel = null;
        this.callbackName  = null;
        this.dialog        = null;
        this.input         = null;
        this.promptType    = AlertPromptType2.kAlertPromptNormal;
        this.action        = action;
        this.payload       = payload;
        this.positiveLabel = positiveLabel;
        this.callbackName  = callbackName;
        this.promptType    = promptType;
    }

    public void run()
    {
        String script = null;

        if (action.equals("emit")) {
            // Backslashes are doubled before double quotes are escaped, so the text fits inside
            // the double-quoted emit("...") argument; escaping quotes first would have their new
            // backslashes doubled again.
            String emitMessage = payload.replace("\\", "\\\\").replace("\"", "\\\"");

            // check whether the second character is a space
            boolean containsSpace = 1 == emitMessage.indexOf(" ", 0);

            String  js = "javascript:(function() { try { ";
            String  msg;

            // if not, prefix the message with "W "
            if (!containsSpace)
                msg = String.format("%1$S %2$s", "w", emitMessage);
            else
                msg = emitMessage;

            js += String.format("emit(\"%1$s\"); ", msg);
            js += " } catch(err) { console.log('caught exception: '+err); } })();";
            script = js;
        }

        if (action.equals("callback")) {
            String js = "javascript:(function() { try { ";
            // The payload is inserted as raw script, so an exception it throws is logged to the
            // console instead of propagating out of the page.
            js = js+payload+" } catch(err) { console.log('caught exception: '+err); } })();";
            script = js;
        }

        if (null != script)
            activity.injectScript(script);
        else {
            DismissClickListener2 listener = new DismissClickListener2(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(action);
            builder.setMessage(payload);
            // Without a positive label the dialog is a plain notice with a single OK button that
            // can also be dismissed with back.
            if (null == positiveLabel) {
                builder.setPositiveButton("OK", listener);
                builder.setCancelable(true);
            }
            else {
                // Input is reset so that a kAlertPromptNormal prompt leaves it null, which
                // PromptClickListener2 treats as a callback with no value.
                input = null;
                if (promptType == AlertPromptType2.kAlertPromptText) {
                    input = new EditText(activity);
                    builder.setView(input);
                }
                if (promptType == AlertPromptType2.kAlertPromptPassword) {
                    input = new EditText(activity);
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    builder.setView(input);
                }
                builder.setNegativeButton("Cancel", listener);
                builder.setPositiveButton(positiveLabel, new PromptClickListener2(this));
            }
            dialog = builder.create();
            dialog.show();
        }
    }
}
