/*
 * Drives the main tracker screen: a name field, three cascading spinners for club, race and
 * division built from ClubTracker JSON arrays, a tracking switch with its coloured label, and two
 * status texts. updateSpinnerAdapters rebuilds the club adapter first; its selected position gates
 * the race adapter, whose result gates the division adapter. onItemSelected writes the chosen ids
 * back to ClubTracker and rebuilds only the spinners below the one that changed. The selection
 * fields hold -100 until a spinner has been set, and that value gates both onItemSelected and
 * canDisplayMap. onResume attaches the switch listeners and onPause removes them and clears every
 * adapter; many view updates are posted as runnables that hold this fragment.
 */
package com.evledor.tracker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.evledor.cycletracker.R;
import com.evledor.mobile.android.menu.BaseMenuFragment;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.util.DeviceUtils;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.MainThreadCheck;
import com.evledor.tracker.widget.ExtendedEditText;
import com.evledor.tracker.widget.SwitchCompatFix;
import com.evledor.tracker.widget.OnEditTextImeBackListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseMenuFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, OnEditTextImeBackListener {

    /**
     * Log tag for every Logger call here; configureMenuBar also uses it to build the caller name
     * it passes to updateTrackingBox.
     */
    public static final String TAG = MainFragment.class.getSimpleName();

    /**
     * The locks are static, so they are shared by every instance of this fragment. sSpinnerLock
     * serialises full spinner rebuilds with the posting in updateClubSpinner.
     */
    private static final Object sSpinnerLock = new Object();
    /**
     * Held for the whole of updateTrackingBox. That method calls updateTrackingState, which then
     * takes sTrackingStateLock inside it, so the two locks always nest in this order.
     */
    private static final Object sTrackingBoxLock = new Object();
    /**
     * Guards the write of mTrackingStateText together with the post that later reads it.
     */
    private static final Object sTrackingStateLock = new Object();
    
    /**
     * Shows the sanitised version name, and takes focus whenever setNameFieldFocus(false) moves
     * focus off the name field.
     */
    private TextView mVersionText;
    
    /**
     * the field where user completes his name.
     */
    ExtendedEditText mNameField;

    /**
     * Last value passed to setNameFieldFocus; a click on the name field toggles it.
     */
    private boolean mNameFocused;

    /**
     * the tracking status text view.
     */
    TextView mTrackingStatus;
    
    /**
     * General status line. Its view tag records the last text requested through updateStatusText,
     * which lets repeated texts be skipped.
     */
    TextView mStatus;
    
    /**
     * switch/toggle for turning tracking 'on' or 'off'.
     */
    SwitchCompatFix mTrackingSwitch;
    
    /**
     * text beside the tracking switch; its colour shows whether tracking is on.
     */
    private TextView mTrackingText;
    
    /**
     * The tracking row is where the switch resides.
     */
    LinearLayout mTrackingRow;
    
    /**
     * the hosting activity.
     */
    MainActivity mParentActivity;

    /**
     * progress indicator beside the status text.
     */
    private ProgressBar mStatusProgress;
    /**
     * Last value stored by enableMenuItems. updateTrackingBox feeds it back in and uses it to
     * choose the placeholder text; it starts out false.
     */
    private boolean mTrackingOn;
    /**
     * A click on this row opens the store listing in onClick.
     */
    private LinearLayout mUpgradeRow;

    /**
     * A click on this stack is forwarded to the activity's onReset.
     */
    private LinearLayout mNavRightStack;

    /**
     * Set to true by resetSelections. The "Personal Tracking" default in updateClubAdapter runs
     * only while it is true, and it is cleared only once that default yields a valid club id.
     */
    private boolean mFirstClubUpdate;

    // Spinners
    AppCompatSpinner mClubSpinner;
    /**
     * Spinner position of the chosen club, or -100 before any club is applied. The -100 sentinel
     * differs from the -1 "not found" value and from the -2 "no club" id.
     */
    private int mClubSelection;
    private AppCompatSpinner mRaceSpinner;
    /**
     * Race position, or -100; canDisplayMap requires it to be set.
     */
    private int mRaceSelection;
    private AppCompatSpinner mDivisionSpinner;
    /**
     * Division position, or -100 until the first division event or a matched division id sets it.
     */
    private int mDivisionIndex;

    /**
     * A single runnable instance, so every updateClubSpinner call posts the same object to the
     * handler.
     */
    private Runnable mClubUpdateRunnable = new UpdateClubSpinnerRunnable(this);

    /**
     * Status text waiting to be shown on the next onShow.
     */
    String mPendingState;

    /**
     * True while paused or before the screen is shown.
     */
    private static boolean sPaused;

    /**
     * True while the screen is shown (resumed).
     */
    boolean isReady() {
        return isResumed();
    }

    /**
     * Runs from setupFragment before any spinner is bound, so the first onItemSelected events find
     * -100 and are treated as initial selections rather than user changes.
     */
    private void resetSelections() {
        mClubSelection = -100;
        mRaceSelection = -100;
        mDivisionIndex = -100;

        mFirstClubUpdate = true; //boolean to make first update to Club spinners just a bit special...

        // Stays true until onAttach or configureMenuBar clears it.
        sPaused = true;
    }

    /**
     * Stores the position and asks the activity to show progress for the club id only when the
     * position differs. For example, -100 then 3 calls showProgress(id); a second call with 3 does
     * nothing. The host activity must implement TrackerCallbacks.
     */
    private void applyClubSelection(int selection, int id) {
        boolean selectionChanged = (mClubSelection != selection);
        if (selectionChanged) {
            mClubSelection = selection;
            // only show progress if club selection changes...
            TrackerCallbacks cb = (TrackerCallbacks) getActivity();
            cb.showProgress(id);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    /**
     * Binds every view, then hands the root view to the base class.
     */
    @Override
    protected void setupFragment(View v) {

        // IMPORTANT: all indices are set to -100 meaning "nothing selected yet."
        resetSelections();

        mVersionText = (TextView) v.findViewById(R.id.m_version);
        if(mVersionText!=null){
            // The version text view is optional in the layout.
            mVersionText.setText(DeviceUtils.sanitizeVersionName());
        }

        AppSettings appSettings = AppSettings.getInstance();

        // name field
        mNameField = (ExtendedEditText) v.findViewById(R.id.m_name);
        // A non-empty stored name is shown, and the field is made unfocusable with focus moved to
        // the version text. An empty name leaves the field blank.
        if (mNameField != null) {
            String name = appSettings.getName();
            if (!"".equals(name)) {
                Logger.logInfo(TAG, "setupFragment -- name is: " + name); 
                mNameField.setText(name);
                setNameFieldFocus(false);
            }
            else
                Logger.logInfo(TAG, "setupFragment -- name is still the default; GUI should be blank"); 
        }
        else
            Logger.logVerbose(TAG, "setupFragment -- name field was null!");

        // All three spinners report to this fragment's onItemSelected, which tells them apart by
        // the parent view id.
        mClubSpinner = (AppCompatSpinner) v.findViewById(R.id.m_club_spinner);
        if (mClubSpinner != null)
            mClubSpinner.setOnItemSelectedListener(this);
        mRaceSpinner = (AppCompatSpinner) v.findViewById(R.id.m_race_spinner);
        if (mRaceSpinner != null)
            mRaceSpinner.setOnItemSelectedListener(this);
        mDivisionSpinner = (AppCompatSpinner) v.findViewById(R.id.m_division_spinner);
        if (mDivisionSpinner != null)
            mDivisionSpinner.setOnItemSelectedListener(this);

        // "Tracking" row, below spinners
        mTrackingRow = (LinearLayout) v.findViewById(R.id.m_trk_row);
        // The label colour and the switch are driven by enableMenuItems and updateTrackingSwitch.
        mTrackingText = (TextView) v.findViewById(R.id.m_tracking_text);
        mTrackingSwitch = (SwitchCompatFix) v.findViewById(R.id.m_tracking_switch);

        // The text views that display status messages
        mTrackingStatus = (TextView) v.findViewById(R.id.m_trk_status);
        // The status text, the progress bar beside it and the upgrade row are all optional; clicks
        // are wired only where the view exists.
        mStatus = (TextView) v.findViewById(R.id.m_status);
        mStatusProgress = (ProgressBar) v.findViewById(R.id.m_status_progress);
        mUpgradeRow = (LinearLayout) v.findViewById(R.id.m_upgrade_row);
        if (mUpgradeRow != null)
            mUpgradeRow.setOnClickListener(this);

        mNavRightStack = (LinearLayout) v.findViewById(R.id.m_nav_right_stack);
        if(mNavRightStack != null) mNavRightStack.setOnClickListener(this);

        super.setupFragment(v);
    }

    @Override
    protected boolean isMenuEnabled() {
        // Keeps the base menu off for this screen.
        return false;
    }

    /**
     * A spinner is enabled and clickable only when tracking is off and it holds more than one
     * item. For example, a lone "..." placeholder is disabled; three clubs with tracking off are
     * enabled; any spinner is locked while tracking is on.
     */
    private void enableSpinner(AppCompatSpinner spinner, int itemCount) {
        if (spinner == null) {
            Logger.logWarning(TAG, "enableDisableSpinner -- spinner was null!");
            return;
        }
        boolean enable = true;
        // spinners enabled iff tracking disabled and more than 1 item
        AppSettings settings = AppSettings.getInstance();
        enable = !settings.isTrackingEnabled() && itemCount > 1;
        spinner.setEnabled(enable);
        spinner.setClickable(enable);       
    }

    /**
     * Returns the position from JSONUtils.firstIndexForKeys matching the "name" key; callers treat
     * -1 as no match.
     */
    private int findIndexByName(JSONArray array, String name) {
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("name");
        int index = JSONUtils.firstIndexForKeys(array, keys, name);
        keys.clear();
        return index;
    }

    /**
     * Same lookup on the "id" key. makeSpinnerSelection and onItemSelected read -1 as "id not in
     * this list".
     */
    private int findIndexById(JSONArray array, int id) {
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("id");
        int index = JSONUtils.firstIndexForKeys(array, keys, id);
        keys.clear();
        return index;
    }

    /**
     * Reads the "id" of the element at the index. It gives -100 when the array is null or empty,
     * or when the JSONException is raised (an index out of range or a missing "id"). For example,
     * index 7 in a 3-item array yields -100.
     */
    private int getIdFromIndex(JSONArray array, int index) {
        int id = -100;
        int count = array != null ? array.length() : 0;
        if(count > 0) {
            try {
                JSONObject obj = array.getJSONObject(index);
                id = obj.getInt("id");
            }
            catch (JSONException e) {
                Logger.logDebug(TAG, "problem in getIdFromIndex", e);
            }
        }
        return id;
    }

    private void resetSpinner(AppCompatSpinner spinner) {
        final int INDEX_ZERO = 0;
        // Moves to the first row without animation, so the spinner still fires onItemSelected for
        // position 0.
        spinner.setSelection(INDEX_ZERO, false); // first position, false == do NOT animate
    }

    /**
     * Selects the row whose "id" equals the given id and returns its position. When the id is not
     * found it selects row 0 and returns 0, so a missing id never yields -1 from here.
     */
    private int makeSpinnerSelection(AppCompatSpinner spinner, JSONArray array, int idMakeSelectionBy) {
        int selection = -100;
        int index = findIndexById(array, idMakeSelectionBy);
        if (-1 != index) {
            spinner.setSelection(index, false); // false == do NOT animate
            // The selected item is read only to name it in the log.
            String itemName = spinner.getSelectedItem().toString();
            selection = index;
            if(Logger.isEnabled())
                Logger.logInfo(TAG, "makeSpinnerSelection -- selecting item (index: " + index + ") with name: "
                        + itemName + " ; For spinner: " + spinner.toString());
        }
        else {
            if(Logger.isEnabled())
                Logger.logInfo(TAG, "makeSpinnerSelection -- unable to select previously selected item."
                        + " Selecting first item ; For spinner: " + spinner.toString());
            // Reset Spinner selection to item 0 / index 0
            spinner.setSelection(0, false); // first position, false == do NOT animate
            // no match for the id: the first item is selected
            selection = 0; // do NOT return -1
        }
        return selection;
    }

    /**
     * Reapplies the enable rule to all three spinners from their current adapter counts; a missing
     * adapter counts as 0 items and disables the spinner. Call it after the tracking state or the
     * adapters change.
     */
    public void checkSetup() {

        if(mClubSpinner != null) {
            SpinnerAdapter adapter = mClubSpinner.getAdapter();
            int items = adapter == null ? 0 : adapter.getCount();
            enableSpinner(mClubSpinner, items);
        }

        if(mRaceSpinner != null) {
            SpinnerAdapter adapter = mRaceSpinner.getAdapter();
            int items = adapter == null ? 0 : adapter.getCount();
            enableSpinner(mRaceSpinner, items);
        }

        if(mDivisionSpinner != null) {
            SpinnerAdapter adapter = mDivisionSpinner.getAdapter();
            int items = adapter == null ? 0 : adapter.getCount();
            enableSpinner(mDivisionSpinner, items);
        }

    }

    /**
     * Looks up the club literally named "Personal Tracking" in the filtered list.
     */
    private int findPersonalTrackingIndex(JSONArray filteredClubs) {

        // Club name must match "Personal Tracking"
        final String name = "Personal Tracking";
        // A -1 miss is remapped to -2 so the caller can treat it like the -2 "no club" id;
        // canDisplayMap checks the same -2 value.
        int index = findIndexByName(filteredClubs, name);

        // if not found in filtered array, -2 is returned

        if (-1 == index)
            index = -2;

        return index;
    }

    /**
     * Rebuilds the club spinner from the filtered clubs.
     * 
     * @return index of the selected club, or -1 if not determined.
     */

    final int updateClubAdapter() {

        // mParentActivity is set in onActivityCreated and supplies the adapter context, so nothing
        // is built before then.
        if (null == mParentActivity) {
            Logger.logInfo(TAG, "updateClubAdapter -- mParentActivity is null. Exiting...");
            return -1;
        }
        Logger.logInfo(TAG, "updateClubAdapter -- firstUpdate? " + mFirstClubUpdate);

        // The flag is copied first because the default-selection step below may clear the field.
        boolean firstUpdate = mFirstClubUpdate;
        
        // Stays -1 unless a valid club id leads to a selection.
        int clubSelection = -1;

        if (mClubSpinner != null) {
        	
            // The names are collected from the "name" key, in array order, so each spinner
            // position lines up with the array index used by getIdFromIndex.
            JSONArray array = ClubTracker.getFilteredClubs();
            ArrayList<String> internalClubNames = JSONUtils.collectStrings(array, "name");
            
            // A null name list means there is no club data yet; the spinner keeps its current
            // adapter.
            if(internalClubNames != null){
                
                String[] clubNames = JSONUtils.toStringArray(internalClubNames);
                
                // can be empty when no clubs
                int items = clubNames.length;
                // With no clubs the spinner still gets one "..." row, and enableSpinner then
                // disables it because it holds a single item.
                if(items == 0){
                    // a spinner needs at least one item
                    clubNames = new String[] { "..." };
                }
                    
                // A new adapter is built on every call rather than refreshing the old one.
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mParentActivity, android.R.layout.simple_spinner_item, clubNames);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
                mClubSpinner.setAdapter(spinnerArrayAdapter);
                
                Logger.logInfo(TAG, "updateClubAdapter -- rebuild club adapter");
                
                // -2 is the "no current club" value, checked here and in canDisplayMap.
                int clubId = ClubTracker.getCurrentClubId();
                // Only on the first update with no current club does it pick the default. For
                // example, "Personal Tracking" at index 4 with id 17 gives clubId 17; if that id
                // is valid it is stored and the flag cleared. If the club is absent, clubId stays
                // -2 and the next update tries again.
                if (firstUpdate && -2 == clubId) {
                    int index = findPersonalTrackingIndex(array);
                    clubId = (-2 == index) ? index : getIdFromIndex(array, index);
                    if (AppSettings.isClubIdValid(clubId)) {
                        ClubTracker.setCurrentClubId(clubId);
                        Logger.logInfo(TAG, "updateClubAdapter -- made default selection; clubId is: " + clubId);
                        mFirstClubUpdate = false;
                    }
                }

                // If I have a valid currentClubId, make selection immediately
                if (AppSettings.isClubIdValid(clubId)) {
                    // The result is a spinner position; applyClubSelection shows progress only if
                    // that position moved.
                    clubSelection = makeSpinnerSelection(mClubSpinner, array, clubId);
                    boolean selectionMade = (-1 != clubSelection);
                    if (selectionMade){
                        applyClubSelection(clubSelection, clubId);
                    }
                    else{
                        Logger.logWarning(TAG, "updateClubAdapter -- failed make selection for currentClubId: "
                                + clubId);
                    }
                }
                else{
                    Logger.logWarning(TAG, "updateClubAdapter -- INVALID currentClubId: " + clubId);
                    clubSelection = -1;
                }
                
                // The count includes the "..." placeholder, so an empty list disables the spinner.
                enableSpinner(mClubSpinner, clubNames.length);
                
            }
            else{
                Logger.logInfo(TAG, "updateClubAdapter -- No clubs yet");
                clubSelection = -1;
            }
                
        }

        // The result is -1 when there is no activity, no club data or no valid club id, and a
        // spinner position otherwise. updateSpinnerAdapters passes it to updateRaceAdapter, which
        // only tests for -1.
        return clubSelection;

    }

    /**
     * Rebuilds the race spinner from ClubTracker's current races when a club index is given. When
     * clubIndex is -1, or the race list is null, empty or has no names, the spinner gets a single
     * "..." row.
     */
    private int updateRaceAdapter(int clubIndex) {

        if (null == mParentActivity) {
            Logger.logInfo(TAG, "updateRaceAdapter -- mParentActivity is null. Exiting...");
            return -1;
        }
        
        int raceSelection = -1;
        String[] raceNames = null;
        if (mRaceSpinner != null) {
            boolean useDisabledSpinner = true; //"Disabled Spinner" means exactly: 1 item -> '...'
            JSONArray array = null;
            // With no club the array stays null and only the placeholder is shown.
            if (-1 != clubIndex) {
                array = ClubTracker.getCurrentRaces();
                if (array != null) {
                    if (array.length() == 0) {
                        Logger.logInfo(TAG, "updateRaceAdapter -- no races to show");
                        useDisabledSpinner = true;
                    }
                    else {
                        // Only the "name" values are shown, keeping spinner positions equal to
                        // array indices.
                        ArrayList<String> features = JSONUtils.collectStrings(array, "name");
                        if (features.size() > 0) {
                            raceNames = JSONUtils.toStringArray(features);
                            if (raceNames.length > 0) {
                                useDisabledSpinner = false;
                            }
                            else {
                                useDisabledSpinner = true;
                            }
                        }
                        else {
                            // no named races
                            useDisabledSpinner = true;
                        }
                    }
                }
                else{
                    Logger.logVerbose(TAG, "updateRaceAdapter -- Tracker.allRaces() returned null!");
                    useDisabledSpinner = true;
                }
            }

            if (useDisabledSpinner) {
                raceNames = new String[] { "..." };
            }

            if (raceNames != null) {

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mParentActivity, android.R.layout.simple_spinner_item, raceNames);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mRaceSpinner.setAdapter(spinnerArrayAdapter);
                Logger.logInfo(TAG, "updateRaceAdapter -- rebuild race adapter");

                // The row is chosen by the stored current race id, not by the club index.
                int raceId = ClubTracker.getCurrentRaceId();
                boolean raceIdValid = AppSettings.isValidRaceId(raceId);
                if (raceIdValid) {
                    raceSelection = makeSpinnerSelection(mRaceSpinner, array, raceId);
                    boolean selectionMade = (-1 != raceSelection);
                    if (selectionMade) {
                        // Recording the position makes later race events compare ids instead of
                        // running the first-selection path in onItemSelected.
                        mRaceSelection = raceSelection;
                    }
                    else {
                        Logger.logWarning(TAG, "updateRaceAdapter -- failed make selection for currentRaceId: "
                                + raceId);
                    }
                }
                else {
                    // there is no current race
                    resetSpinner(mRaceSpinner);
                    // No valid race: the spinner shows its first row and -1 is returned, so the
                    // division spinner falls back to its placeholder. mRaceSelection is left as it
                    // was.
                    raceSelection = -1;
                }
                
                // The placeholder's single row keeps the spinner disabled.
                enableSpinner(mRaceSpinner, raceNames.length);
                
            }
        }

        
        return raceSelection;
    }

    /**
     * Mirrors updateRaceAdapter for divisions. It reads ClubTracker's current race divisions when
     * raceIndex is not -1 and falls back to one "..." row otherwise.
     */
    private int updateDivisionAdapter(int raceIndex) {
        int divisionSelection = -1;
        String[] divNames = null;
        if (null == mParentActivity) {
            Logger.logInfo(TAG, "updateDivisionAdapter -- mParentActivity is null. Exiting...");
            return -1;
        }
        
        Logger.logInfo(TAG, "updateDivisionAdapter -- raceIndex: " + raceIndex);
        
        if (mDivisionSpinner != null) {
            boolean useDisabledSpinner = true; //"Disabled Spinner" means exactly: 1 item -> '...'
            JSONArray array = null;
            // A raceIndex of -1 means the race step found no valid race id.
            if (-1 != raceIndex) { // there is a race
                array = ClubTracker.getCurrentRaceDivs();
                if (array != null) {
                    if (array.length() == 0) {
                        Logger.logInfo(TAG, "updateDivisionAdapter -- no divs to show");
                        useDisabledSpinner = true;
                    }
                    else {
                        ArrayList<String> features = JSONUtils.collectStrings(array, "name");
                        if (features.size() > 0) {
                            divNames = JSONUtils.toStringArray(features);
                            if (divNames.length > 0) {
                                useDisabledSpinner = false;
                            }
                            else {
                                Logger.logInfo(TAG, "updateDivisionAdapter -- failed to convert ArrayList<String> to String[]");
                                useDisabledSpinner = true;
                            }
                        }
                        else {
                            Logger.logInfo(TAG, "updateDivisionAdapter -- ArrayList<String> is empty. Divs have no 'name' ?");
                            useDisabledSpinner = true;
                        }
                    }
                }
                else {
                    Logger.logInfo(TAG, "updateDivisionAdapter -- Tracker.allDivs() returned null.");
                    useDisabledSpinner = true;
                }

            }
            // The placeholder keeps the spinner at one item, so enableSpinner disables it.
            if (useDisabledSpinner) {
                Logger.logInfo(TAG, "updateDivisionAdapter -- hiding divisons (no race?)");
                divNames = new String[] { "..." };
            }

            if (divNames != null) {
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mParentActivity, android.R.layout.simple_spinner_item, divNames);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mDivisionSpinner.setAdapter(spinnerArrayAdapter);
                Logger.logInfo(TAG, "updateDivisionAdapter -- rebuild division adapter");
    
                // The row is chosen by the stored current division id, not by raceIndex.
                int divId = ClubTracker.getCurrentDivId();
                boolean raceIdValid = AppSettings.isValidDivisionId(divId);
                if (raceIdValid) {
                    divisionSelection = makeSpinnerSelection(mDivisionSpinner, array, divId);
                    boolean selectionMade = (-1 != divisionSelection);
                    if (selectionMade) {
                        // Recording the position makes later division events take the id-compare
                        // path in onItemSelected.
                        mDivisionIndex = divisionSelection;
                    }
                    else {
                        Logger.logWarning(TAG, "updateDivisionAdapter -- failed make selection for currentDivId: "
                                + divId);
                    }
                }
                else {
                    Logger.logInfo(TAG, "updateDivisionAdapter -- divIdValid not valid. Selecting default item");
                    // reset list to index 0
                    resetSpinner(mDivisionSpinner);
                    // No valid division id: the first row is shown and -1 returned.
                    divisionSelection = -1;
                }
                enableSpinner(mDivisionSpinner, divNames.length);
            }
        }
        // Both callers in this class ignore this value.
        return divisionSelection;
    }

    /**
     * Rebuilds the club, race and division spinners in sequence.
     * 
     * @param blocking
     * @param caller name of the caller, for the log
     */
    void updateSpinnerAdapters(boolean blocking, String caller) {

        // The static lock keeps a full club, race and division rebuild from interleaving with
        // another rebuild or with the club update posting.
        synchronized (sSpinnerLock) {

            // The thread check runs before any adapter is touched.
            MainThreadCheck.warnMainThreadDisabled();

            Logger.logInfo(TAG, "updateSpinnerAdapters -- updating all adapters -- called by: " + caller);
            // Each stage's result gates the next: a -1 from the club turns the race spinner into a
            // placeholder, and that race result then does the same for divisions.
            int clubIndex = updateClubAdapter();

            int raceIndex = updateRaceAdapter(clubIndex);
            updateDivisionAdapter(raceIndex);

            // Runs last so every spinner's enabled state matches its final item count.
            checkSetup(); // sync up state of all spinners
        }
    }

    /**
     * Sends an empty message with code 0 to a new MainFragmentHandler built with this fragment,
     * the blocking flag and the caller name.
     */
    public void postAdapterUpdate(boolean blocking, String caller) {
        Handler handler = new MainFragmentHandler(this, blocking, caller);
        if (handler != null)
            handler.sendEmptyMessage(0);
    }

    /**
     * Posts the shared club-update runnable to the fragment's handler. The lock covers only the
     * posting, not the later run.
     */
    public void updateClubSpinner() {

        synchronized (sSpinnerLock) {
            try {
                Logger.logInfo(TAG, "updateClubSpinner -- starting...");
                // The handler comes from the base fragment and can be null.
                Handler h = getHandler();
                if (h != null) {
                    h.post(mClubUpdateRunnable);
                }
                else {
                    Logger.logWarning(TAG, "updateClubSpinner -- handler is null!");
                }
            }
            catch (Exception e) {
                // Any failure while posting is logged and swallowed.
                Logger.logDebug(TAG, "problem in updateClubSpinner", e);
            }
        }
    }

    /**
     * send the text of the name field.
     */
    final void updateName() { 

        // Stays null when the text cannot be read; sendName then turns null into an empty string.
        String text = null;

        try {
            text = mNameField.getText().toString();
        }
        catch (Exception e) {
            Logger.logInfo(TAG, "updateName -- can't get text of name field", e);
        }

        // The name goes out through the same path used by the IME back key.
        sendName(text);

    }

    /**
     * Normalises the text before handing it to the activity. Null becomes "", anything else is
     * trimmed, so "  abc  " is sent as "abc".
     */
    private void sendName(String text) {

        if (text == null)
            text = "";
        else
            text = text.trim();

        // notify the app
        TrackerCallbacks cb = (TrackerCallbacks) getActivity();
        cb.showMessage(text);

    }

    /**
     * Sets the status text, unless that text is the last one asked of the status view.
     * @param text
     */
    public void updateStatusText(String text) {
        
        // Runs before any view access.
        MainThreadCheck.warnMainThreadDisabled();
        
        // A null text returns early, so the tag comparison never sees null.
        if(text == null){
            Logger.logWarning(TAG, "updateState -- text can't be null!");
            return;
        }

        if (mStatus != null) {
            
            // The text last asked of this status view (its tag) is not posted again, which avoids
            // a redraw per repeated status. The view shows a text only once the post has run.
            boolean statusChanged = !text.equals(mStatus.getTag());

            // For example, "Connecting" twice in a row posts only once, while "Connecting" then
            // "Ready" posts both.
            if (statusChanged) {
                Handler h = getHandler();
                if (h != null) {
                    // The tag is set before the post, so a repeat that arrives before the post
                    // runs is also skipped. If no handler exists the tag is not set, and the same
                    // text can be tried again.
                    mStatus.setTag(text);
                    mStatus.post(new UpdateStateTextRunnable(this, text));
                }
                else
                    Logger.logWarning(TAG, "updateState -- handler was null!");
             }
            else{
                Logger.logInfo(TAG, "updateState -- text already set to: " + text);
            }
        }
        else{
            Logger.logWarning(TAG, "updateState -- mStatus is null!");
        }
        
    }

    /**
     * Shows or hides the progress bar beside the status text; GONE also frees its layout space.
     */
    public void setMenuFlags(boolean enable) {

        if(mStatusProgress != null) {
        
            MainThreadCheck.warnMainThreadDisabled();
            
            if(enable)
                mStatusProgress.setVisibility(View.VISIBLE);
            else
                mStatusProgress.setVisibility(View.GONE);
        }


    }

    /**
     * Colours the tracking label for on or off and stores the state in mTrackingOn.
     */
    public void enableMenuItems(boolean doEnable) {

        MainThreadCheck.warnMainThreadDisabled();
        
        // Each early return leaves both the colour and mTrackingOn unchanged.
        if(mParentActivity == null){
            Logger.logInfo(TAG, "updateTrackingTitle -- mParentActivity is null");
            return;
        }
            
        if(mTrackingText == null){
            Logger.logInfo(TAG, "updateTrackingTitle -- mTrackingText is null");
            return;
        }
        
        Resources res = mParentActivity.getResources(); 
        
        if(res==null){
            Logger.logInfo(TAG, "updateTrackingTitle -- unable to get resources");
            return;
        }
            
        // set appropriate color on the TextView
        if(doEnable)
            mTrackingText.setTextColor(res.getColor(R.color.trk_tracking_text_on));
        else
            mTrackingText.setTextColor(res.getColor(R.color.trk_tracking_text_off));

        // Read back by updateTrackingBox.
        mTrackingOn = doEnable;

    }

    
    /**
     * Posts the given text to the tracking status view.
     * 
     * @param text
     */
    public void updateTrackingState(String text) {

        // The runnable receives only the fragment, not the text, so the text travels through
        // mTrackingStateText. A later call overwrites that field before any earlier post has run.
        synchronized(sTrackingStateLock){
            if (mTrackingStatus == null) {
                Logger.logInfo(TAG, "updateTrackingState -- view is null!");
            }
            else {
                // Null text is stored as an empty string.
                mTrackingStateText = text!=null ? text : "";
                mTrackingStatus.post(new TrackingTextRunnable(this));
            }
        }
    }
    
    String mTrackingStateText;
    boolean mPendingTrackingUpdate;
    
    /**
     * set the tracking switch and the name field according to the current AppSettings.
     */
    private void updateTrackingSwitch() {

        // Makes the switch and the name field follow AppSettings: tracking on turns the switch on
        // and locks the name, tracking off does the reverse.
        MainThreadCheck.warnMainThreadDisabled();
        
        if (mTrackingSwitch != null) {
            if (AppSettings.getInstance().isTrackingEnabled()) {
                setTrackingOn();
                enableNameField(false);
            }
            else {
                setTrackingOff();
                enableNameField(true);
            }
            // Re-locks or unlocks the spinners, since enableSpinner also depends on the tracking
            // setting.
            checkSetup();
        }

    }

    /**
     * Refreshes the whole tracking area in order: label colour from mTrackingOn, then the switch
     * and name field from AppSettings, then the status text.
     */
    public void updateTrackingBox(String callerTag) {
        
        synchronized(sTrackingBoxLock){ 
            MainThreadCheck.warnMainThreadDisabled();
            try{
                Logger.logInfo(TAG, "updateTrackingBox -- called by: " + callerTag + " ; starting...");
                enableMenuItems(mTrackingOn);
                updateTrackingSwitch();

                // While tracking is off, the settings text "... Please wait ..." is replaced with
                // a prompt to tap the switch; any other text is shown as is.
                String trackingSettingsText = AppSettings.getInstance().getTrackingText();
                // replace the waiting placeholder while tracking is off
                String trackingText = !mTrackingOn && "... Please wait ...".equals(trackingSettingsText)
                        ? "Tap switch to turn tracking on." : trackingSettingsText;
                // Cleared before the new text is posted by updateTrackingState.
                mTrackingStateText = "";
                updateTrackingState(trackingText);

                Logger.logInfo(TAG, "updateTrackingBox -- done ; for: " + callerTag);
            }
            catch(Exception e){
                Logger.logDebug(TAG, "prooblem in updateTrackingBox", e);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a MainActivity. With a retained instance this field is reassigned on
        // each activity creation.
        mParentActivity = (MainActivity) getActivity();
        // The fragment instance survives activity recreation, so selection fields and flags carry
        // over.
        setRetainInstance(true);
        setHasOptionsMenu(false);

        // Focus, click, editor-action and IME-back handlers are attached here. A click toggles
        // focus through onClick, and IME back sends the name.
        if (mNameField != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mNameField.setOnFocusChangeListener(new InputFocusListener(this, imm));
            mNameField.setOnClickListener(this);
            mNameField.setOnEditorActionListener(new EditorActionListener(this, imm));
            mNameField.setOnEditTextImeBackListener(this);
        }
        else {
            Logger.logVerbose(TAG, "onActivityCreated -- name field was null!");
        }

        // The screen starts with the switch hidden and disabled, the name field disabled, and an
        // "off" switch state posted.
        applyMenuState(false);
        enableNameField(false);
        setTrackingOff();

        Logger.logInfo(TAG, "MainFragment.onActivityCreated... DONE.");
    }

    /**
     * Visibility, clickability and enabled state of the switch always change together; INVISIBLE
     * keeps its layout space.
     */
    public void applyMenuState(boolean on) {

        if (mTrackingSwitch != null) {
            if (on) {
                mTrackingSwitch.setVisibility(View.VISIBLE);
            }
            else {
                mTrackingSwitch.setVisibility(View.INVISIBLE);
                Logger.logInfo(TAG, "enableTrackingSwitch -- switch hidden");
            }

            mTrackingSwitch.setClickable(on);
            mTrackingSwitch.setEnabled(on);

        }

    }

    /**
     * Clickable and enabled are set together.
     */
    public void enableNameField(boolean enable) {

        if (mNameField != null) {
            mNameField.setClickable(enable);
            mNameField.setEnabled(enable);
        }

    }

    /**
     * Toggles whether the name field can take focus and show a cursor. When disabled, focus moves
     * to the version text so the field lets go of it.
     */
    public void setNameFieldFocus(boolean enable) {

        if (mNameField == null) {
            Logger.logWarning(TAG, "setNameFieldFocus -- mNameField is null!");
        }
        else {

            // Kept so the next click on the field can invert it.
            mNameFocused = enable;
            mNameField.setCursorVisible(enable);
            mNameField.setFocusable(enable);
            mNameField.setFocusableInTouchMode(enable);

            if (enable) {
                mNameField.requestFocus();
            }
            else {
                mVersionText.requestFocus();
            }
        }
    }

    /**
     * Pressing back during an edit sends the current text just as a submit would.
     */
    @Override
    public void onImeBack(ExtendedEditText ctrl, String text) {
        sendName(text);
    }

    /**
     * Forces the soft keyboard for the name field, using the application context.
     */
    public void showMenuAndEnable() {

        // about to edit the name...

        if (mNameField != null) {

            Context ctx = TrackerApp.getAppContext();
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.showSoftInput(mNameField, InputMethodManager.SHOW_FORCED);
        }

    }

    /**
     * The change is posted to the switch's queue rather than applied now, so it lands after the
     * current work.
     */
    public void setTrackingOff() {

        if (mTrackingSwitch == null) {
            Logger.logWarning(TAG, "setTrackingOff -- mTrackingSwitch is null!");
        }
        else {
            mTrackingSwitch.post(new TrackingOffRunnable(this));
        }
    }

    /**
     * Posted to the switch's queue, like setTrackingOff.
     */
    public void setTrackingOn() {

        if (mTrackingSwitch == null) {
            Logger.logWarning(TAG, "setTrackingOn -- mTrackingSwitch is null!");
        }
        else {
            mTrackingSwitch.post(new TrackingOnRunnable(this));
        }
    }

    /**
     * True only with a current club other than -2, a race id other than -1, and both selection
     * fields set. For example, club 5, race 9 and selections 2 and 0 give true; club -2, race -1
     * or either selection still at -100 gives false.
     */
    public boolean canDisplayMap() {

        int id = ClubTracker.getCurrentClubId();
        int race = ClubTracker.getCurrentRaceId();

        boolean haveClub = -2 != id;
        boolean haveRace = haveClub && (-1 != race);
        boolean haveClubSelection = mClubSelection != -100;
        boolean haveRaceSelection = mRaceSelection != -100;

        if(Logger.isEnabled())
            Logger.logVerbose(TAG, "canDisplayMap -- haveClub: " + haveClub + " haveRace: " + haveRace
                 + " haveClubSelection: " + haveClubSelection + " haveRaceSelection: " + haveRaceSelection);

        boolean display = haveClub && haveRace && haveClubSelection && haveRaceSelection;

        return display;
        
    }

    /**
     * Clears the static paused flag that resetSelections and onPause set.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        Logger.logInfo(TAG, getClassName() + " -- in onAttach");
        sPaused = false;
        
    }

    /**
     * isTouching only separates user toggles from system toggles in the log. Turning the switch on
     * applies the race times before the activity is told the new interactive state.
     */
    void handleTrackingSwitchChange(boolean isChecked) {
        
        if (mTrackingSwitch != null) {

            boolean userInitiated = mTrackingSwitch.isTouching();
            if(userInitiated){
                Logger.logInfo(TAG, "handleTrackingSwitchChange -- user initiated this...");
            }
            else{
                Logger.logVerbose(TAG, "handleTrackingSwitchChange -- system initiated this...");
            }

            Logger.logInfo(TAG, "handleTrackingSwitchChange -- isChecked now: " + isChecked);

            if(isChecked){
                applyRaceTimes();
            }

            ((TrackerCallbacks) getActivity()).setInteractive(isChecked);

        }

    }

    /**
     * A new touch listener is built on each onResume.
     */
    private View.OnTouchListener createTouchListener() {

        View.OnTouchListener listener = new TrackingSwitchTouchListener(this);
        return listener;

    }

    /**
     * A new checked listener is built on each onResume.
     */
    private CompoundButton.OnCheckedChangeListener createCheckedListener() {

        CompoundButton.OnCheckedChangeListener listener = new TrackingSwitchCheckListener(this);
        return listener;

    }

    /**
     * RunOnShowTask is posted to the club spinner's queue to run 500 ms after resume.
     */
    private void runOnShowAfterOnResume() {

        if (mClubSpinner == null) {
            Logger.logInfo(TAG, "runOnShowAfterOnResume -- mClubSpinner is null!");
        }
        else {
            mClubSpinner.postDelayed(new RunOnShowTask(this), 500L);
        }

    }

    @Override
    public void onResume() {
        
        Logger.logInfo(TAG, getClassName() + ".onResume ... starting");
        super.onResume();
        
        // The listeners are attached here and removed in onPause, so switch changes made while
        // paused are not handled.
        if (mTrackingSwitch != null){

            Logger.logInfo(TAG, "setOnCheckedChangeListener -- adding listener(s) to tracking switch");
            CompoundButton.OnCheckedChangeListener checkedListener = this.createCheckedListener();
            mTrackingSwitch.setOnCheckedChangeListener(checkedListener);

            View.OnTouchListener touchListener = this.createTouchListener();
            mTrackingSwitch.setOnTouchListener(touchListener);
        }

        runOnShowAfterOnResume();


        Logger.logInfo(TAG, getClassName() + ".onResume ... DONE");
        
    }

    @Override
    public void onPause() {

        super.onPause();

        Logger.logInfo(TAG, getClassName() + ".onPause ... starting");

        // Removing the listeners stops posted switch changes from reaching
        // handleTrackingSwitchChange while paused.
        if (mTrackingSwitch != null) {
            // detach listeners before the views go away
            mTrackingSwitch.setOnCheckedChangeListener(null);
            // Only the switch listeners are removed; the name field listeners from
            // onActivityCreated stay in place.
            mTrackingSwitch.setOnTouchListener(null);
        }

        if(mClubSpinner != null) {
            // Every adapter is dropped on pause, so the spinners stay empty until one of the
            // update methods rebuilds them.
            mClubSpinner.setAdapter(null);
        }

        if(mRaceSpinner != null) {
            mRaceSpinner.setAdapter(null);
        }

        if(mDivisionSpinner != null) {
            mDivisionSpinner.setAdapter(null);
        }

        // Paired with the clearing in configureMenuBar and onAttach.
        sPaused = true;

        Logger.logInfo(TAG, getClassName() + ".onPause ... DONE");

    }

    @Override
    public void configureMenuBar() {

        Logger.logInfo(TAG, "onShow -- starting...");

        // The base class runs first, then the tracking area is refreshed.
        super.configureMenuBar();

        // Updates tracking switch state according to AppSettings
        updateTrackingBox(TAG + ".onShow");

        // The pending text is taken and the field cleared before use, so it is shown once. A null
        // pending text makes updateStatusText log a warning and return.
        final String pending = mPendingState;
        mPendingState = "";
        updateStatusText(pending);

        sPaused = false;

        ((TrackerCallbacks) getActivity()).onTrackingStopped();

        // onTrackingStopped is always sent first; onTrackingStarted follows only when the parent
        // activity is known.
        if(mParentActivity != null) {
            ((TrackerCallbacks) getActivity()).onTrackingStarted();
        }
        else{
            Logger.logWarning(TAG, "onShow -- firing before we have a parent activity?");
        }

        Logger.logInfo(TAG, "onShow -- DONE");
        
    }

    /**
     * Routes the text to the activity's showStatus, which is separate from the showMessage call
     * that sendName uses.
     */
    public void showMessage(String text) {

        TrackerCallbacks cb = (TrackerCallbacks) getActivity();
        cb.showStatus(text);

    }

    @Override
    public void onClick(View view) {

        // Dispatches on the clicked view id: the name field toggles focus, the upgrade row opens
        // the store, and the nav stack resets.
        switch (view.getId()) {

            case R.id.m_name:
                setNameFieldFocus(!mNameFocused);
                break;
            case R.id.m_upgrade_row:
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the store listing through a market URI. If no app handles it,
                    // ActivityNotFoundException is caught and logged.
                    intent.setData(Uri.parse("" + "market://details?id=" + "com.evledor.mobile.android"));
                    startActivity(intent);
                }
                catch(ActivityNotFoundException anf){
                    Logger.logInfo(TAG,"Google Playstore not installed?", anf);
                }

                break;
            case R.id.m_nav_right_stack:
                TrackerCallbacks trackerCallbacks = (TrackerCallbacks) getActivity();
                // The reset itself is left to the activity.
                trackerCallbacks.onReset();
                break;
            default:
                // should not get here
                Logger.logInfo(TAG, getClassName() + ".onClick called for unknown view: " + view.toString());
                break;
                
        }

    }

    /**
     * Copies the race times into AppSettings and sets the tick rate.
     */
    private void applyRaceTimes() {

        long raceStartTime = ClubTracker.getRaceStartTime();
        long raceEndTime = ClubTracker.getRaceEndTime();
        // The race rate is multiplied by 1000 before it is passed to onTick and logged as
        // milliseconds; for example, 5 becomes 5000.
        long rate = 1000L * ClubTracker.getRaceRate();

        ((TrackerCallbacks) getActivity()).onTick(rate);
        Logger.logInfo(TAG, "madeRaceSelection -- setting rate(msec); " + rate);

        AppSettings settings = AppSettings.getInstance();
        settings.setRaceStartTime(raceStartTime);
        settings.setRaceEndTime(raceEndTime); 

        Logger.logInfo(TAG, "madeRaceSelection -- setting times; start: " + raceStartTime + " ; end: " + raceEndTime);

    }

    /**
     * Queues ShowAccessCodeRunnable on the fragment's handler instead of running it now.
     */
    private void updateSpinnersLater() {
        Handler h = getHandler();
        if (h != null) {
            h.post(new ShowAccessCodeRunnable(this));
        }
        else {
            Logger.logWarning(TAG, "handler is null!");
        }
    }

    /**
     * Handles events from all three spinners. It updates ClubTracker ids and the selection fields,
     * then rebuilds only the spinners below the one that changed.
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {

        boolean clubSelectionChanged = false;
        boolean raceSelectionChanged = false;
        boolean divSelectionChanged = false;

        // The parent view id tells which spinner fired.
        int viewId = parent.getId();

        AppSettings appSettings = AppSettings.getInstance();

        // Club events count only after a first club selection exists and the position actually
        // moved. This ignores the events a spinner fires when its adapter or selection is set in
        // code.
        if (viewId == R.id.m_club_spinner && mClubSelection != position && -100 != mClubSelection) {
            int clubId = getIdFromIndex(ClubTracker.getFilteredClubs(), position);
            // ignore invalid ids (-100)
            if(-100 != clubId){
                
                // A club id of -1 defers to updateSpinnersLater instead of selecting that entry.
                boolean needsClubUpdate = -1 == clubId;
                if(needsClubUpdate){
                    updateSpinnersLater(); // gets put on the message queue
                }
                else{

                    // The current club is written only when it differs from the stored club id,
                    // and only then is it marked as changed.
                    int index = appSettings.getClubId();
                    if (index != clubId) {
                        ClubTracker.setCurrentClubId(clubId);
                        Logger.logInfo(TAG, getClassName() + ".onItemSelected fired for Club spinner" + ", position now: "
                                + position);
                        clubSelectionChanged = true; 
                    }

                    // Always records the new position; progress is shown if the position moved.
                    applyClubSelection(position, clubId);
                }
            }
        }

        // Computed after the club branch, so a club first applied in this same call counts.
        boolean haveClubSelection = -100 != mClubSelection;

        if (viewId == R.id.m_race_spinner && haveClubSelection){

            // Once a race position is known, the id at the new position is compared with the
            // stored race id, and the selection moves only if the id differs.
            if(-100 != mRaceSelection){
                int newRaceId = getIdFromIndex(ClubTracker.getCurrentRaces(), position);
                if (-100 != newRaceId) {
                    int index = appSettings.getRaceId();
                    if (index != newRaceId) {
                        ClubTracker.setCurrentRaceId(newRaceId);
                        Logger.logInfo(TAG, getClassName() + ".onItemSelected fired for Race spinner"
                                + ", position now: " + position);
                        raceSelectionChanged = true;
                        mRaceSelection = position;
                    }
                }
            }
            else {
                // first selection after a rebuild: look up the stored race in the current list
                int raceId = appSettings.getRaceId();
                if (AppSettings.isValidRaceId(raceId)) {
                    int ri = findIndexById(ClubTracker.getCurrentRaces(), raceId);
                    // For example, a stored race id 9 found at index 2 adopts 2 without a rebuild.
                    // If 9 is missing, or the stored id is invalid, the event's position is
                    // adopted and the divisions are rebuilt.
                    if (-1 == ri) {
                        mRaceSelection = position;
                        raceSelectionChanged = true;
                    }
                    else {
                        mRaceSelection = ri;
                    }
                }
                else {
                    mRaceSelection = position;
                    raceSelectionChanged = true;
                }

            }
        }

        // Read only by the race-change rebuild below.
        boolean haveRaceSelection = -100 != mRaceSelection;

        if (viewId == R.id.m_division_spinner && haveClubSelection){

            // Once a division position is known, the id at the event position is compared with the
            // stored division id.
            if(-100 != mDivisionIndex){

                int divId = getIdFromIndex(ClubTracker.getCurrentRaceDivs(), position);

                if (-100 != divId) {
                    int index = appSettings.getDivisionId();
                    if (index != divId) {
                        ClubTracker.setCurrentDivId(divId);
                        Logger.logInfo(TAG, getClassName() + ".onItemSelected fired for Div spinner" + ", position: " + position);
                        divSelectionChanged = true;
                    }
                }

                // The position is recorded even when the id did not change.
                mDivisionIndex = position;
            }
            else {

                // first selection after a rebuild: look up the stored division in the current list
                int i = appSettings.getDivisionId();
                if (AppSettings.isValidDivisionId(i)) {
                    // Same rule as for races: a stored division id found in the list adopts its
                    // index quietly, while a missing or invalid id adopts the event's position and
                    // counts as a change.
                    int ri = findIndexById(ClubTracker.getCurrentRaceDivs(), i);
                    if (-1 == ri) {
                        mDivisionIndex = position;
                        divSelectionChanged = true;
                    }
                    else {
                        mDivisionIndex = ri;
                    }
                }
                else {
                    mDivisionIndex = position;
                    divSelectionChanged = true;
                }
            }
        }

        // A division change only updates ClubTracker; nothing below it needs rebuilding.
        boolean selectionChanged = clubSelectionChanged || raceSelectionChanged || divSelectionChanged;
        
        if (selectionChanged) {

        	String info = "onItemSelected -- selection changed: ";
            info += "clubSelectionChanged? " + clubSelectionChanged + " ; ";
            info += "raceSelectionChanged? " + raceSelectionChanged + " ; ";
            info += "divSelectionChanged? " + divSelectionChanged;
            
            Logger.logInfo(TAG, info);
            
            // A club change rebuilds the races and then the divisions from the race result; a race
            // change rebuilds only the divisions.
            if(clubSelectionChanged && haveClubSelection){
                int index = updateRaceAdapter(mClubSelection);
                updateDivisionAdapter(index);
            }
            else if(raceSelectionChanged && haveClubSelection && haveRaceSelection){
                updateDivisionAdapter(mRaceSelection);
            }
        }
        
    }

    /**
     * Clearing a spinner changes no stored ids.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing to do

    }

}
