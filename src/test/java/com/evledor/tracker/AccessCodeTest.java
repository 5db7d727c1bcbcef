/*
 * Opens the access-code dialog by choosing the private-club entry, types a code and confirms it.
 * Wrong or empty codes leave the club list and the current club as they were. The right code
 * replaces the entry with the club's name and selects that club.
 */
package com.evledor.tracker;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.evledor.cycletracker.MainCycleActivity;
import com.evledor.cycletracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The private-club entry asks for the access code; only the right code adds the club. */
@RunWith(RobolectricTestRunner.class)
public class AccessCodeTest {

    private static void enterCode(Spinner clubs, final String code) throws Exception {
        // Position 2 is the private-club entry. Passing false selects it without animation, and
        // the selection alone opens the dialog.
        clubs.setSelection(2, false);
        TestSupport.waitFor("access code dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_access_code__value)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("dialog closed", () -> !dialog.isShowing());
        TestSupport.settle();
    }

    @Test
    public void accessCodeAddsPrivateClub() throws Exception {
        MainCycleActivity activity = TestSupport.firstRun();
        final Spinner clubs = activity.findViewById(R.id.m_club_spinner);

        enterCode(clubs, "wrong");
        // A wrong code leaves three entries, with the placeholder still third and club 101
        // selected.
        TestSupport.waitFor("list settled", () -> clubs.getAdapter().getCount() == 3);
        assertEquals(ClubTracker.getPrivateClubLabel(), clubs.getAdapter().getItem(2));
        assertEquals(101, ClubTracker.getCurrentClubId());

        enterCode(clubs, "");
        assertEquals(ClubTracker.getPrivateClubLabel(), clubs.getAdapter().getItem(2));

        enterCode(clubs, "owl42");
        // The test waits for the new name to appear at position 2 before checking for club 103.
        TestSupport.waitFor("private club listed", () -> "Night Owls".equals(clubs.getAdapter().getItem(2)));
        assertEquals(103, ClubTracker.getCurrentClubId());
    }
}
