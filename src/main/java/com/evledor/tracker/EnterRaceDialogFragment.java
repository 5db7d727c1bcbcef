package com.evledor.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import com.evledor.cycletracker.R;
import com.evledor.mobile.android.util.Logger;

/**
 * EnterRaceDialogFragment
 * -- dialog for entering a race; reports the user's choice to the host activity
 *
 */
public class EnterRaceDialogFragment extends DialogFragment
                     implements DialogInterface.OnClickListener {

    public static final String TAG = EnterRaceDialogFragment.class.getSimpleName();

    private RacerListener   listener;
    private View            dialogView;
    private Button          enterButton;
    private Button          cancelButton;


    /**
     * Fragments are recreated through this no-argument constructor, so any state must travel in
     * the arguments Bundle that newInstance sets.
     */
    public EnterRaceDialogFragment() {
        // ensure that the default constructor is always available...
    }

    public static EnterRaceDialogFragment newInstance() {
        EnterRaceDialogFragment frag = new EnterRaceDialogFragment();

        // The capacity of 2 matches the two entries put below.
        Bundle args = new Bundle(2);
        args.putString("frag_name", TAG);
        args.putString("frag_title", ClubTracker.getTrackerName());
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // ensure listener interface is implemented...
        try {
            // The host activity must implement RacerListener. Otherwise attaching fails with a
            // ClassCastException that names the activity.
            listener = (RacerListener ) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement EnterRaceListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        String title = ClubTracker.getTrackerName();

        // This relies on onAttach having run first, because listener is the host activity itself.
        Activity activity = (Activity) listener; // the listener is the attached activity
        dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_enter_race, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setView(dialogView);

        enterButton = (Button) dialogView.findViewById(R.id.er_enter_race);
        cancelButton = (Button) dialogView.findViewById(R.id.er_cancel);

        // Clicks on the layout buttons go to PrimaryClickListener and SecondaryClickListener, not
        // to this class's onClick.
        enterButton.setOnClickListener(new PrimaryClickListener(this));
        cancelButton.setOnClickListener(new SecondaryClickListener(this));


        return builder.create();
    }

    /**
     * Process a user click on the enter button.
     */
    final void doPositiveAction() {
        // Exceptions from the listener are logged here, so a failing callback does not propagate
        // out of the dialog.
        try {
            // call back into the activity
            listener.attemptTracking(this);
        } catch (Exception e) {
            Logger.logDebug(TAG, "problem in doPositiveAction", e);
        }
    }

    /**
     * Process a user click on cancel, or a cancelled dialog.
     */
    final void doNegativeAction() {
        // Both the cancel path and onCancel end up here, so cancelTracking may be reported once for
        // each.
        try {
            // inform our listener
            listener.cancelTracking(this);
        } catch (Exception e) {
            Logger.logDebug(TAG, "problem in doNegativeAction", e);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                doPositiveAction();
            break;

            case DialogInterface.BUTTON_NEGATIVE:
                doNegativeAction();

            default:
            break;
        }
    }

    /**
     * Treat cancelling the dialog as the negative action.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // A dialog cancelled by back or an outside touch reports cancelTracking just as the cancel
        // action does.
        super.onCancel(dialog);
        doNegativeAction();
    }

}
