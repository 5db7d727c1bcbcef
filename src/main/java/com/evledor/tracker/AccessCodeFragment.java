/*
 * Dialog that asks for an access code and passes it to a MainFragment. newInstance must be called
 * first: it stores the listener in a static field shared by every instance, so the latest call
 * decides who gets the results. onCreateDialog inflates the code entry layout and sets the dialog
 * title to the club label, or to a string resource when that label is null or empty. OK reads the
 * text field, has the listener restore its club spinner and, for a non-empty code, calls
 * showMessage; Cancel or cancelling the dialog only restores the spinner.
 */
package com.evledor.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.evledor.cycletracker.R;
import com.evledor.mobile.android.util.Logger;

public class AccessCodeFragment extends DialogFragment implements DialogInterface.OnClickListener {
   /**
    * This field is static, so creating a second dialog replaces the listener for any dialog still
    * showing.
    */
   private static MainFragment listener;
   private View view = null;
   private String title = null;
   private String code = null;

   public static final String TAG = AccessCodeFragment.class.getSimpleName();

   public static AccessCodeFragment newInstance(MainFragment newListener) {
      listener = newListener; // VERY important to remember who is the "listener" (interested in results)

      AccessCodeFragment fragment = new AccessCodeFragment();
      final Bundle args = new Bundle(2);

      args.putString("frag_name", TAG);
      args.putString("frag_title", ClubTracker.getPrivateClubLabel());

      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      final LayoutInflater inflater = getActivity().getLayoutInflater();
      // The view is inflated with no parent and kept in a field; it is set only here, so the
      // button handlers depend on onCreateDialog having run.
      view = inflater.inflate(R.layout.dialog_access_code, null);

      final Activity activity = getActivity();
      final Resources resources = activity.getResources();
      final String defaultDialogTitle = resources.getString(R.string.dialog_access_code__title);
      String specificDialogTitle = ClubTracker.getPrivateClubLabel();
      if (null == specificDialogTitle || 0 == specificDialogTitle.length()) {
         specificDialogTitle = defaultDialogTitle;
      }

      // This fragment handles both buttons, and onClick tells them apart by the which value.
      final AlertDialog.Builder b = new AlertDialog.Builder(activity);
      b.setTitle(specificDialogTitle).setView(view)
              .setPositiveButton(android.R.string.ok, this)
              .setNegativeButton(android.R.string.cancel, this);

      final Dialog dialog = b.create();
      return dialog;
   }

   /**
    * Send the result to our listener
    */
   private void doPositiveAction() {
      try {
         // If the field is not found, code keeps its previous value, which starts as null.
         final EditText editText = (EditText) view.findViewById(R.id.dialog_access_code__value);
         if (null != editText) {
            code = editText.getText().toString(); // grab what they want to be accessing ...
         }

         // Send to our listener ...
         if (null != listener) {
            // The club spinner is restored even when the code is empty. Only a non-empty code is sent.
            listener.updateClubSpinner();
            if (null != code && 0 < code.length()) {
               Logger.logInfo(TAG, "doPositiveAction -- sending code for processing");
               listener.showMessage(code);
            }
         }
      } catch (Exception ex) {
         // Exceptions are logged and swallowed, so a failure here does not stop the dialog from
         // closing.
         Logger.logDebug(TAG, "problem in doPositiveAction", ex);
      }
   }

   /**
    * Restore the menu to the state it was in before showing the dialog.
    */
   private void doNegativeAction() {
      try {
         Logger.logInfo(TAG, "doNegativeAction -- starting...");
         if (null != listener) {
            Logger.logInfo(TAG, "doNegativeAction -- restoring previous club et al");
            listener.updateClubSpinner();
         }
      } catch (Exception ex) {
         Logger.logDebug(TAG, "problem in doPositiveAction", ex);
      }
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // No neutral button is set, so the default case only logs unexpected values.
      switch (which) {
         case DialogInterface.BUTTON_POSITIVE:
            doPositiveAction();
            break;
         case DialogInterface.BUTTON_NEGATIVE:
            doNegativeAction();
            break;
         default:
            Logger.logDebug(TAG, "onClick -- unexpected value for 'which': " + which);
            break;
      }
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      super.onCancel(dialog);

      // Cancelling restores the spinner the same way as pressing Cancel.
      doNegativeAction();
   }
}
