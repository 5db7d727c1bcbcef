package com.evledor.tracker;

import com.evledor.mobile.android.datastore.DataManager;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.inventory.InventoryListener;
import com.evledor.tracker.inventory.SkuLister;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observer of club data updates. ClubTracker holds the club lists and is responsible for
 * validating the current club, race and division selection.
 */
public class ClubTracker implements InventoryListener {

    private final static String TAG = ClubTracker.class.getSimpleName();

    private static final ClubTracker INSTANCE = new ClubTracker();
    private static final Object lock = new Object();    // synchronizing object

    private static SkuLister subject = null;
    /**
     * Set only inside validateCurrentClub. While it is true, the id setters store ids without
     * validating.
     */
    private static boolean validating = false;  // lock out resetting during validation
    
    private static JSONArray filteredClubs = new JSONArray(); // currentClub list (filtered)
    private static JSONArray allClubs = new JSONArray(); // all clubs
    /**
     * Starts as the clubs key. Every call to currentClubListKey() overwrites it with the club list
     * key.
     */
    private static String clubListKey = getClubsKey(); // default Club array name
    
    /**
     * Read and cleared only in update, where it becomes the reset argument of the
     * rebuild.
     */
    private static boolean rebuildPending = false; // flag indicating we have a rebuild pending
    
    /**
     * Default start and end times, and the values marking a start/end time that is not set.
     */
    private static long DEFAULT_START_TIME = 0l;
    /**
     * -1 is the fallback passed to optLong, so a missing time and a stored -1 look the same.
     * Callers receive 0 for both.
     */
    private static long UNSET_START_TIME = -1l;
    private static long DEFAULT_END_TIME = 0l;
    private static long UNSET_END_TIME = -1l;

    public static ClubTracker getInstance() {
        return INSTANCE;
    }
    
    /**
     * Add the club represented by <code>club</code> to the existing <code>clubs</code> JSONArray using the
     * given <code>clubKey</code>. Takes care of updating the JSONArray in the DataManager. 
     * 
     * @return the updated club list, or the given <code>clubs</code> if it couldn't be updated
     */
    private static JSONArray addClubToList(String clubKey, JSONArray clubs, JSONObject club) {
        // The timestamp is read before the write so the stored list keeps its existing timestamp.
        final long timestamp = DataManager.getTimestamp(clubKey);
        
        // A null result leaves the stored data untouched and returns the given list.
        JSONArray updated = JSONUtils.updateElementById(clubs, club);
        if (updated != null) {
            try {
                JSONObject clubData = new JSONObject().put(clubKey, updated);
                JSONObject timestamps = new JSONObject().put(clubKey, timestamp);
    
                // cache the private club info from the updated list
                savePrivateClubs(updated);
                
                DataManager.addDataFromJSONWithTimestamp(clubData, timestamps, false);
                clubs = updated;
            } 
            catch (Exception e) {
                Logger.logDebug(TAG, "problem in addClubDataToList", e);
            }
        }

        return clubs;
    }

    /* (non-Javadoc)
     * @see com.evledor.tracker.inventory.InventoryListener#update()
     */
    @Override
    public void update() {
        // lock serialises update handling and rebuildClubs; the id setters and
        // validateCurrentClub below run without holding it.
        synchronized (lock) {
            boolean receivedClubKey = false; 
            boolean receivedSingleClub = false;
            boolean receivedClubs = false;
            boolean receivedAuthorisedClubs = false;
            String receivedKey = null;
            
            // subject must already be set by setSubject, because it is dereferenced here
            // without a check.
            ArrayList<String> keys = subject.getUpdate(this);
            
            Logger.logInfo(TAG, TAG + ".update -- received: " + keys.toString());

            final int count = keys.size();
            // The first single-club, all-clubs or authorised-clubs key ends the scan. The club
            // list key and unknown keys let it continue, so any keys after the first decisive one
            // are ignored.
            for (int index=0; index < count; index++) {
                String key = keys.get(index);
                if (key.equals(getClubListKey())) {
                    // club list key; keep looking for #1 or #2 below
                    receivedClubKey = true;
                    continue;
                }
                else if (key.startsWith("Club-")) {
                    // #1 single club
                    receivedSingleClub = true;
                    receivedKey = key;
                    break;
                }
                else if (key.equals(getClubsKey())) {
                    // #2 all clubs
                    receivedClubs = true;
                    receivedKey = null;
                    break;
                }
                else if (key.equals("AuthorisedClubs")) {
                	// new authorised clubs list
                	receivedAuthorisedClubs = true;
                	receivedKey = null;
                	break;
                }
                Logger.logWarning(TAG, "don't know what to do with this key: " + key);
            }
            
            // This local shadows the static field of the same name, and the call also rewrites
            // that static field.
            String clubListKey = currentClubListKey();
            JSONArray clubs = DataManager.getDataAsJSONArray(clubListKey);
            
            if (receivedSingleClub) {
                // add the single club to the existing club list (for the current key)
                try {
                    // receivedKey is non-null only on this path. If adding fails, clubs keeps the
                    // stored list and the rebuild below still runs.
                    clubs = addClubToList(clubListKey, clubs, DataManager.getDataAsJSONObject(receivedKey));
                } 
                catch (Exception e) {
                    Logger.logInfo(TAG, "update -- problem handing single club", e);
                }
            }
            
            if (receivedClubs || receivedSingleClub || receivedClubKey
            		|| receivedAuthorisedClubs) {
                Logger.logInfo(TAG, ".update -- rebuilding clubs...");
                // The pending flag is consumed as the reset argument. It is cleared even when the
                // rebuild finds no data and does nothing.
                rebuildClubsFromArray(isRebuildPending(), clubs);
                setRebuildPending(false);
            }
            else {
                Logger.logDebug(TAG, "update -- Not rebuilding club list. Problemo...");
            }
        }  
    }

	/* (non-Javadoc)
	 * @see com.evledor.tracker.inventory.InventoryListener#setSubject(com.evledor.tracker.inventory.SkuLister)
	 */
	@Override
	public void setSubject(SkuLister subject) {
        // A null subject is rejected here, so update never receives a null from this
        // setter.
        if (subject == null) {
            throw new BaseRuntimeException(TAG + " -- Cannot set a 'Null' Subject");
        }
        ClubTracker.subject = subject;
	}    
    
    /**
     * Set the filtered clubs list (filtered by private/accessCode)
     * @param clubs
     */
    private static void setFilteredClubs(JSONArray clubs) {
        filteredClubs = clubs;
    }
    
    /**
     * Returns the filtered club data as JSON, or null if not yet set.
     */
    public static String getFilteredClubsJson() {
        // Gives "[]" until the first rebuild that has data.
        return (filteredClubs != null) ? filteredClubs.toString() : null;
    }
    
    /**
     * Set the all clubs list.
     * 
     * @param clubs
     */
    private static void setAllClubs(JSONArray clubs) {
        // Rejecting null means allClubs is never null, since it starts as an empty array, and the
        // rebuild and validation read it without a null check.
        if (clubs == null) {
            throw new BaseRuntimeException("Tracker.setAllClubs() -- trying to set 'null' as replacement club data!");
        }
        
        allClubs = clubs;
    }
    
    /**
     * Return the list of all clubs available. This includes both public and private clubs.
     */
    private static JSONArray getAllClubs() {
        return allClubs;
    }
    
    public static String currentClubListKey() {
        clubListKey = ClubTracker.getClubListKey();
        return clubListKey;
    }
    
    public static String getClubType() {
        final String name = "Cycle";
        
        return name;
    }
    
    public static void setRebuildPending(boolean rebuildPending) {
        ClubTracker.rebuildPending = rebuildPending;
    }
    
    public static boolean isRebuildPending() {
        return rebuildPending;
    }
    
    /**
     * Return the name of the ClubTracker, either "Tracker" (when running as a Cycle
     * Product version), or the club type followed by " Tracker".
     */
    public static String getTrackerName() {
        // getClubType always returns "Cycle", so the other branch gives "Cycle Tracker".
        return AppConfig.isCycleProduct() ? "Tracker" : (getClubType() + " Tracker");
    }
    

    /**
     * Return the key under which the clubs are stored.
     */
    public static String getClubsKey() {
        return "CycleClubs";
    }
    
    /**
     * Return the key under which the private clubs are stored.
     */
    public static String getPrivateClubsKey() {
    	return "CyclePrivateClubs";
    }
    
    /**
     * Return the key under which the club list is stored.
     */
    public static String getClubListKey() {
        return "CycleClubList";
    }

    /**
     * Return "Private Yacht Club" or "Private Organisation" as appropriate for the product type.
     */
    public static String getPrivateClubLabel() {
        return "Private " + (AppConfig.isCycleProduct() ? "Yacht Club" : "Organisation");
    }

    /**
     * Return "Race" or "Event" as appropriate for the product type.
     */
    public static String getRaceLabel() {
        return AppConfig.isCycleProduct() ? "Race" : "Event";
    }
    
    /**
     * Return the club list.
     */
    private static JSONArray getClubList() {
        return getAllClubs();
    }
    
    /**
     * Using the current club id (i.e., <code>{@link AppSettings#getClubId()}</code>)
     * return the JSON object that represents that club (or null if no match found, or no club id set). 
     */
    public static JSONObject getCurrentClub() {
        final int clubId = AppSettings.getInstance().getClubId();
        // -2 means no club is chosen. Race and division use -1 for the same purpose.
        return (-2 == clubId) ? null 
                              : JSONUtils.findJSONObject(getClubList(), "id", clubId);
    }
    
    /**
     * Return the current race list. The 'current' race list is based on 
     * the 'current' club <b>id</b> (clubId).
     */
    public static JSONArray getCurrentRaces() {
        JSONArray races = null;;
        
        // races stays null when the club cannot be resolved or has no "races" array.
        if (-2 != AppSettings.getInstance().getClubId()) {
            JSONObject club = getCurrentClub();
            if (club != null) {
                races = club.optJSONArray("races");
            }
            else {
                Logger.logInfo(TAG, "allRaces -- currentClub has no races");
            }
        }   
        else {
            Logger.logInfo(TAG, "allRaces -- current club not set (default)");
        }

        return races;
    }
    
    /**
     * Using the current race id ({@link AppSettings#getRaceId()}) return 
     * the JSON race object that represents the current race.
     */
    public static JSONObject getCurrentRace() {
        final int raceId = AppSettings.getInstance().getRaceId();
        JSONArray allRaces = getCurrentRaces();
        // A missing race list or a raceId of -1 gives null without a lookup.
        return (allRaces == null || -1 == raceId) ? null 
                                                  : JSONUtils.findJSONObject(allRaces, "id", raceId);
    }
    
    /**
     * Return the start time for the currently selected division. 
     * 
     * @return start time for the current division as a long, or defaultTime if a startTime hasn't been set.
     */
    public static long getRaceStartTime() {
        long defaultTime = DEFAULT_START_TIME;
        long startTime = DEFAULT_START_TIME;

        boolean found = false;
        
        try {
            final AppSettings prefs = AppSettings.getInstance();
            final JSONObject currentRace = getCurrentRace();
            if (currentRace != null) {
                final JSONArray filters = currentRace.optJSONArray("filters");
                final int count = (filters == null) ? 0 : filters.length();
                if (count > 0) {
                    final int currentDivId = prefs.getDivisionId();
                    if (-1 != currentDivId) {
                        // Every filter is scanned, and the last one whose divId matches decides. A
                        // filter without an int divId is logged and skipped.
                        for (int index=0; index < count; index++) {
                            JSONObject filter;
                            try {
                                filter = filters.getJSONObject(index);
                                if (filter != null) {
                                    // if we find a match, get the startTime; only the filter for the
                                    // current division counts
                                    if (currentDivId == filter.getInt("divId")) {
                                        // A missing "startTime" and an explicit -1 are both
                                        // treated as unset and become 0.
                                        startTime = filter.optLong("startTime", UNSET_START_TIME);
                                        if (UNSET_START_TIME != startTime) {
                                            found = true;
                                        }
                                        else {
                                            // replace with defaultTime
                                            // Note: defaultTime is logged below for reference if not set
                                            startTime = defaultTime;
                                        }
                                    }
                                }
                            }
                            catch (JSONException jex) {
                                Logger.logInfo(TAG, "problem with filter in getRaceStartTime", jex);
                            }
                        }
                    }
                }
            }
            
            // Logged only when a race exists but no set time matched. With no current race, 0 is
            // returned without this message.
            if (currentRace != null && !found) { 
                Logger.logUnconditional(TAG, "getRaceStartTime -- failed to find 'startTime', using Default: " + DEFAULT_START_TIME);
            }
        } 
        catch (Exception e1) {
            Logger.logDebug(TAG, "problem in getRaceStartTime", e1);
        }
        
        Logger.logUnconditional(TAG, "getRaceStartTime - returning: " + startTime);
        return startTime;
    }
    
    /**
     * Return the end time for the currently selected division. 
     * 
     * @return end time for the current division as a long, or defaultTime if an endTime hasn't been set.
     */
    public static long getRaceEndTime() {
        long defaultTime = DEFAULT_END_TIME; 
        long endTime = DEFAULT_END_TIME;
        
        boolean found = false;
        
        try {
            final AppSettings prefs = AppSettings.getInstance();
            final JSONObject currentRace = getCurrentRace();
            if (currentRace != null) {
                final JSONArray filters = currentRace.optJSONArray("filters");
                final int count = (filters == null) ? 0 : filters.length();
                if (count > 0) {
                    final int currentDivId = prefs.getDivisionId();
                    if (-1 != currentDivId) {
                        // Same rules as getRaceStartTime: the last matching filter decides, and a
                        // missing or -1 endTime becomes 0.
                        for (int index=0; index < count; index++) {
                            JSONObject filter;
                            try {
                                filter = filters.getJSONObject(index);
                                if (filter != null) {
                                    // if we find a match, get the endTime; only the filter for the
                                    // current division counts
                                    if (currentDivId == filter.getInt("divId")) {
                                        endTime = filter.optLong("endTime", UNSET_END_TIME);
                                        if (UNSET_END_TIME != endTime) {
                                            found = true;
                                        }
                                        else {
                                            // replace with defaultTime
                                            // Note: defaultTime is logged below for reference if not set
                                            endTime = defaultTime;
                                        }
                                    }
                                }
                            }
                            catch (JSONException jex) {
                                Logger.logInfo(TAG, "problem with filter in getRaceEndTime", jex);
                            }
                        }
                    }
                }
            }
            
            if (currentRace != null && !found) { 
                Logger.logUnconditional(TAG, "getRaceEndTime -- failed to find 'endTime', using Default: " + DEFAULT_END_TIME);
            }
        } 
        catch (Exception e1) {
            Logger.logDebug(TAG, "problem in getRaceEndTime", e1);
        }

        Logger.logUnconditional(TAG, "getRaceEndTime - returning: " + endTime);
        return endTime;
    }
    
    /**
     * Return the rate for the currently selected race. 
     * 
     * @return rate for the current race as a long, or 0 if not set.
     */
    public static long getRaceRate() {
        long rate = 0l;
        try {
            final JSONObject currentRace = getCurrentRace();
            if (currentRace != null) {
                rate = currentRace.optLong("rate", 0l);
            }
        } 
        catch (Exception e1) {
            Logger.logInfo(TAG, "problem in getRaceEndTime", e1);
        }

        return rate;
    }
    
    /**
     * Return the divs (i.e., divisions) JSON array for the current race. 
     * @return divs JSONArray, or null if no current race.
     */
    public static JSONArray getCurrentRaceDivs() {
        final JSONObject currentRace = getCurrentRace();
        return (currentRace != null) ? currentRace.optJSONArray("divs") : null;
    }
    
    /**
     * Return the currently selected Division (or <code>null</code> if not 
     * found)
     * 
     * @return the current div or <code>null</code>
     */    
    public static JSONObject getCurrentDiv() {
        final int divId = AppSettings.getInstance().getDivisionId();
        return (-1 == divId) ? null : JSONUtils.findJSONObject(getCurrentRaceDivs(), "id", divId);
    }
    
    /**
     * Return the ids of the clubs the client is authorised to access
     * (an empty array if none are stored).
     */
    public static JSONArray getAuthorisedClubs() {
        JSONArray clubs = DataManager.getDataAsJSONArray("AuthorisedClubs");
        // Returns an empty array rather than null, so callers can search and append to it
        // directly.
        return (clubs == null) ? new JSONArray() : clubs;
    }
    
    /**
     * Add <code>newClubId</code> to the stored authorised clubs list, unless
     * it is already present.
     * 
     * @param newClubId -- the clubId to add
     */
    private static void addAuthorisedClub(int newClubId) {
    	try {
	    	JSONArray clubs = getAuthorisedClubs();
	    	// Duplicate ids are not added, and the array is written back under "AuthorisedClubs"
	    	// only when it changed.
	    	boolean addClub = (-1 == JSONUtils.indexOfInt(clubs, newClubId));
	    	if (addClub) {
	    		clubs.put(newClubId); // add new club
		        JSONObject authorisedClubsJson = new JSONObject().put("AuthorisedClubs", clubs);
		        DataManager.addDataFromJSON(authorisedClubsJson, false);
		        Logger.logVerbose(TAG, "updateAuthorizedClubs -- adding clubId: " + newClubId + " to authorized clubs");
	    	}
	    	else {
	    		Logger.logInfo(TAG, "updateAuthorizedClubs -- already have this authorized clubId: " + newClubId);
	    	}
    	}
    	catch (Exception ex) {
    		Logger.logDebug(TAG, "problem in updateAuthorizedClubs", ex);
    	}
    }
    
    /**
     * Returns <code>true</code> if there's a stored private club that has an
     * accessCode matching <code>inCode</code>. If so, the club id is added to
     * the authorised clubs list and made the current club.
     * 
     * @param inCode
     */
	public static boolean validateAccessCode(String inCode) {
	    boolean result = false;
	    
	    JSONArray clubs = getStoredPrivateClubs();
	    final int count = (clubs == null) ? 0 : clubs.length();
	    if (count > 0) {
	        for (int i=0; i < count; i++) {
	            try {
	                final JSONObject club = clubs.getJSONObject(i);
	                // The first stored club whose code matches exactly (case-sensitive) wins. A
	                // null inCode never matches, and a stored club without an accessCode throws
	                // and is skipped.
	                if (club.getString("accessCode").equals(inCode)) {
	                    final int clubId = club.getInt("id");
	                    // update the authorized clubs list
	                    addAuthorisedClub(clubId);
	                    
	                    // make it the current club id
	                    setCurrentClubId(clubId);
	                    
	                    result = true;
	                    break;
	                }
	            }
	            catch (Exception e1) {
	                Logger.logInfo(TAG, "problem in validateAccessCode", e1);
	            }
	        }
	    }
	    
	    return result;
	}
	
	/**
	 * Return the private clubs stored by {@link ClubTracker#savePrivateClubs(JSONArray)}
	 * (an empty array if none are stored).
	 */
	private static JSONArray getStoredPrivateClubs() {
	    JSONArray clubs = DataManager.getDataAsJSONArray(getPrivateClubsKey());
	    return (clubs == null) ? new JSONArray() : clubs;
	}
    
    /**
     * Returns the filtered clubs. Filtered by ['private' and 'accessCode' (if present)]
     */
    public static JSONArray getFilteredClubs() {
        return filteredClubs;
    }
    
    /**
     * Return the currently set clubId (or -2 if not set).
     */
    public static int getCurrentClubId() {
        return AppSettings.getInstance().getClubId();
    }
    
    /**
     * Set the current clubId and, unless a validation is already running, validate
     * the current club, race and division.
     *  
     * @param clubId
     */
    public static void setCurrentClubId(int clubId) {
        AppSettings.getInstance().setClubId(clubId);
        // While validateCurrentClub runs, this only stores the id. Otherwise every change
        // re-validates the club, race and division chain, which may itself change the race and
        // division ids.
        if (!validating) {
            validateCurrentClub(false);
        }
    }

    /**
     * Return the currently set raceId (or -1 if not set). 
     */
    public static int getCurrentRaceId() {
        return AppSettings.getInstance().getRaceId();
    }
    
    /**
     * Set the current raceId and, unless a validation is already running, validate
     * the current club, race and division.
     *  
     * @param raceId
     */
    public static void setCurrentRaceId(int raceId) {
        AppSettings.getInstance().setRaceId(raceId);
        if (!validating) {
            validateCurrentClub(false);
        }
    }

    /**
     * Return the currently set divId (or -1 if not set).
     */
    public static int getCurrentDivId() {
        return AppSettings.getInstance().getDivisionId();
    }
    
    /**
     * Set the current divId and, unless a validation is already running, validate
     * the current club, race and division.
     * 
     * @param divId
     */
    public static void setCurrentDivId(int divId) {
        AppSettings.getInstance().setDivisionId(divId);
        if (!validating) {
            validateCurrentClub(false);
        }
    }

    /**
     * Validate the current club, then race, then division id, falling back to the first
     * available club/race/division where the current one can't be resolved. Stops at the
     * first id that can't be set.
     * 
     * @param reset if <code>true</code> the race id is taken from the club's "currentRaceId"
     *              (if set) even when the current race can be resolved
     */
    public static void validateCurrentClub(boolean reset) {
        boolean updatedClubId = false;
        boolean updatedRaceId = false;
        boolean updatedDivId = false;
        
        // Set before any setter is called below, so setCurrentClubId, setCurrentRaceId and
        // setCurrentDivId only store their id here and do not re-enter this method. The finally
        // block clears it on every return and every exception.
        validating = true;

        try {
            final AppSettings prefs = AppSettings.getInstance();
            int clubId = -2;
            int raceId = -1;
            int divId = -1;
    
            JSONObject club = null;
            JSONObject currentRace = null;
            
            // The club is resolved first because getCurrentRace and getCurrentDiv both go through
            // the stored club id, and the race must be resolved before the division for the same
            // reason.
            try {
                club = getCurrentClub();
                if (club == null) {
                    JSONArray allClubs = getClubList();
                    if (allClubs != null && allClubs.length() > 0) {
                        JSONObject concreteClub = allClubs.getJSONObject(0);
                        if (concreteClub != null) {
                            clubId = concreteClub.getInt("id");
                            setCurrentClubId(clubId);
                            club = concreteClub;
                            updatedClubId = true;
                        }
                    }
                    else {
                        Logger.logInfo(TAG, "validateCurrentClub -- no club data yet");
                    }
                }
                else {
                    updatedClubId = true;
                    clubId = prefs.getClubId();
                }
            } 
            catch (Exception ex) { 
                Logger.logDebug(TAG, "validateCurrentClub -- problem with current club", ex); 
            }
            
            // A failed step returns early, and the ids after it are left as stored without being
            // checked.
            if (!updatedClubId) {
                Logger.logVerbose(TAG, "validateCurrentClub -- no club (or race/div) id set yet!");
                return;
            }
            Logger.logVerbose(TAG, "validateCurrentClub -- club/clubId set successfully to: " + clubId);
            
            try {
                currentRace = getCurrentRace();
                
                // With reset true, the club's "currentRaceId" replaces the stored race even when
                // that race resolves. A value of -1 in the club object means none is set.
                if (currentRace == null || reset) {
                    int selectedRaceId = club.optInt("currentRaceId", -1);
                    if (-1 != selectedRaceId) {
                        // if the club object has a currentRaceId set, use it
                        setCurrentRaceId(raceId = selectedRaceId);
                        currentRace = getCurrentRace();
                        updatedRaceId = true;
                    }
                }
                
                if (currentRace == null) {
                    // no current race: fall back to the first race of the club
                    JSONArray allRaces = getCurrentRaces();
                    if (allRaces != null) {
                        // getJSONObject(0) throws on an empty race array. The catch below logs it,
                        // and the stored race id is then not re-read.
                        JSONObject firstRace = allRaces.getJSONObject(0);
                        if (firstRace != null) {
                            raceId = firstRace.getInt("id");
                            setCurrentRaceId(raceId);
                            updatedRaceId = true;
                        }
                        else {
                            Logger.logVerbose(TAG, "validateCurrentClub -- firstRace is null!?!");
                        }
                    }
                    else {
                        Logger.logVerbose(TAG, "validateCurrentClub -- allRaces is null!?!");
                    }
                }

                // Re-read from settings because the setters above stored the ids there. Any stored
                // id other than -1 counts as set, even if this method did not change it.
                raceId = prefs.getRaceId();
                if (-1 != raceId) {
                    updatedRaceId = true;
                }
            } 
            catch (Exception ex) { 
                Logger.logDebug(TAG, "validateCurrentClub -- problem with current race", ex); 
            }
            
            if (!updatedRaceId) {
                final String nullRace = (currentRace == null) ? "Yes" : "No";
                Logger.logWarning(TAG, "validateCurrentClub -- raceId not set; currentRace is null? " + nullRace);
                return;
            }
            Logger.logVerbose(TAG, "validateCurrentClub -- raceId set successfully to: " + raceId);
            
            try {
                // Same fallback as for races: an unresolvable division becomes the first division
                // of the current race. An empty divs array throws and is logged below.
                if (getCurrentDiv() == null) {
                    JSONArray allDivs = getCurrentRaceDivs();
                    if (allDivs != null) {
                        JSONObject firstDiv = allDivs.getJSONObject(0);
                        if (firstDiv != null) {
                            divId = firstDiv.getInt("id");
                            setCurrentDivId(divId);
                            updatedDivId = true;
                        }
                    }
                    else {
                        Logger.logVerbose(TAG, "validateCurrentClub -- allDivs is null!?!");
                    }
                }
                else {
                    divId = prefs.getDivisionId();
                    if (-1 != divId) {
                        updatedDivId = true;
                    }
                }
            } 
            catch (Exception ex) { 
                Logger.logDebug(TAG, "validateCurrentClub -- problem with current division", ex); 
            }
            
            if (!updatedDivId) {
                Logger.logWarning(TAG, "validateCurrentClub -- divId not set; currentDiv is null");
                return;
            }
            Logger.logVerbose(TAG, "validateCurrentClub -- divId set successfully to: " + divId);
            Logger.logVerbose(TAG, "validateCurrentClub -- club/races/divs validated successfully");
        }
        finally {
            validating = false;
        }
    }
    
    /**
     * Rebuild the current clubs using the club data stored under <code>clubKey</code>.
     * 
     * @param reset passed on to {@link #validateCurrentClub(boolean)}
     *              
     * @param clubKey -- the club key with which to rebuild the Club data.
     */
    public static void rebuildClubs(boolean reset, String clubKey) {
        synchronized(lock) {
            try {
                // A null or empty key only logs; both club lists stay unchanged and no validation
                // runs.
                if (clubKey == null || clubKey.length() == 0) {
                    Logger.logUnconditional(TAG, "rebuildClubs -- clubkey is null/empty");
                }
                else {
                    JSONArray clubs = DataManager.getDataAsJSONArray(clubKey);
                    rebuildClubsFromArray(reset, clubs);
                }
            } 
            catch (Exception e) {
                Logger.logDebug(TAG, "problem in rebuildClubs #1", e);
            }
        }
    }

    /**
     * Private version of the rebuild method so that we can call this
     * with a JSON array.
     * 
     * @param reset
     * @param clubs
     */
    private static void rebuildClubsFromArray(boolean reset, JSONArray clubs) {
        try {
            // Null or empty data leaves both club lists as they were and skips validation
            // entirely.
            if (clubs == null || clubs.length() == 0) {
                Logger.logVerbose(TAG, "rebuildClubs -- no club data in DataManager! Nothing to do...");
            }
            else {

                setAllClubs(clubs);
                
                //
                // rebuild list for both public and private access...
                //
                
                JSONArray allClubs = getAllClubs();
                final int count = allClubs.length();
                 
                // retrieve clubs the client is authorised to access
                // for private clubs they must be included in this list
                // or they won't be in the final filtered list!
                JSONArray authorisedClubs = getAuthorisedClubs();
                JSONArray filteredClubs = new JSONArray();
                boolean addPrivateClubEntry = false;
                
                /*
                 * Build list of filtered clubs: private clubs are only kept if they are
                 * authorised; any that are left out are replaced by a single "private" entry.
                 */
                for (int i=0; i < count; i++) {
                    try {
                        JSONObject club = allClubs.getJSONObject(i);
                        boolean isPrivate = club.optBoolean("private");
                        // A club without an int "id" throws here and is logged and skipped. It
                        // does not count towards the placeholder.
                        int clubId = club.getInt("id");

                        boolean addClub = true;
                        
                        if (isPrivate) {
                            if (-1 == JSONUtils.indexOfInt(authorisedClubs, clubId)) {
                                // skip it, not in auth list
                                addClub = false;
                            }
                        }

                        if (addClub) {
                            filteredClubs.put(club);
                        }else {
                            addPrivateClubEntry = true;
                        }
                    } 
                    catch (JSONException e) {
                        Logger.logDebug(TAG, "problem in rebuildClubs", e);
                    }
                }
                
                // add a single entry standing for the private clubs left out
                if (addPrivateClubEntry) {
                    JSONObject privateClub = new JSONObject();
                    try { 
                        // -1 marks the placeholder. It exists only in the filtered list, never in
                        // allClubs, so getCurrentClub cannot resolve it.
                        privateClub.put("id", -1);  
                        privateClub.put("name", ClubTracker.getPrivateClubLabel());
                        
                        filteredClubs.put(privateClub);
                    }
                    catch (JSONException e) {
                        Logger.logDebug(TAG, "problem in rebuildClubs; unable to add private club entry", e);
                    }
                }

                setFilteredClubs(filteredClubs);

                // now validate the club, race and division ids
                ClubTracker.validateCurrentClub(reset); 
            }
        } 
        catch (Exception e) {
            Logger.logDebug(TAG, "problem in rebuildClubs", e);
        }
    }
    
    /**
     * Return a user info string based on the current user settings (tracking id, name)
     * and race settings.
     * 
     * Note: all ':'s are removed from the tracking id and name.
     *   
     * @return user info String, or <code>null</code> if not enough race info set
     */
    public static String getUserInfoString() {
        String userInfo = null;
        
        final boolean clubIdSet = AppSettings.hasClubId();
        final boolean raceIdSet = AppSettings.hasRaceId();
        final boolean divIdSet = AppSettings.hasDivisionId();
        // All three ids must be set. Otherwise null is returned, never a partial string.
        final boolean allSet = (clubIdSet && raceIdSet && divIdSet);
        
        // enough race info set yet?
        if (allSet) {
            final int clubId = getCurrentClubId();
            final int raceId = getCurrentRaceId();
            final int divId = getCurrentDivId();

            final AppSettings prefs = AppSettings.getInstance();
            
            String trackingId = prefs.getTrackingId();
            if (trackingId == null) {
                Logger.logDebug(TAG, "userInfoString -- trackingId is null! Replaced with empty String!!");
                // A null tracking id is sent as "new".
                trackingId = "new";
            }
            trackingId = trackingId.replace(":", "");
            
            String name = prefs.getName();
            if (name == null) {
                Logger.logDebug(TAG, "userInfoString -- name is null! Replaced with empty String!!");
                name = "";
            }
            name = name.replace(":", "");

            // Example: trackingId "ab:12", ids 5, 7 and 3, and name "Jo:e" give "ab12:5,7,3:Joe".
            // Colons are stripped above because ':' separates the fields.
            userInfo = String.format("%s:%d,%d,%d:%s", trackingId, clubId, raceId, divId, name);
        }
        
        return userInfo;
    }
    
    /**
     * Extract and returns the private club info from the clubs JSON array.
     * Only private clubs that have an access code are added/returned. 
     * 
     * @param clubs
     */
    private static JSONArray extractPrivateClubs(JSONArray clubs) {
        // clubs must not be null.
        final int count = clubs.length();
        JSONArray privateClubs = new JSONArray();
        
        for (int i=0; i < count; i++) {
            try {
                JSONObject club = clubs.getJSONObject(i);
                if (club != null) {
                    final int clubId = club.getInt("id");  // should be an int
                    
                    if (club.optBoolean("private")) {

                        // do we have an accessCode??
                        if (club.has("accessCode")) {
                            try {
                                // get access code and name...this is all we want to cache
                                final String accessCode = club.getString("accessCode");
                                // A missing name throws, is logged, and the club is left out of
                                // the cache.
                                final String name = club.getString("name");
                                
                                JSONObject privateClub = new JSONObject();
                                privateClub.put("id", clubId);
                                privateClub.put("name", name);

                                privateClub.put("accessCode", accessCode);
                                
                                privateClubs.put(privateClub);
                            } 
                            catch (Exception e1) {
                                Logger.logDebug(TAG, "privateClubs -- can't add private club", e1);
                            }
                        }
                        else {
                            // we have a private club, but no accessCode -- not good, log it
                            Logger.logWarning(TAG, "privateClubs -- club id = '" + clubId + "' is missing an access code");
                        }
                    }
                }
            } 
            catch (Exception e) {
                Logger.logDebug(TAG, "Problem in privateClubs", e);
            }
        }
        
        return privateClubs;
    }

    /**
     * Extract and cache the private clubs from the full club list.
     * @param clubs
     */
    public static void savePrivateClubs(JSONArray clubs) {
        JSONArray privateClubs = extractPrivateClubs(clubs);
        if (privateClubs != null) {
            try {
                // Written under getPrivateClubsKey(), which is where getStoredPrivateClubs reads
                // it back for validateAccessCode.
                JSONObject json = new JSONObject().put(getPrivateClubsKey(), privateClubs);
                DataManager.addDataFromJSON(json, false);
                Logger.logInfo(TAG, "savePrivateClubs -- saved private club info");
            } 
            catch (Exception e) {
                Logger.logInfo(TAG, "problem saving private clubs", e);
            }
        }
    }
}
