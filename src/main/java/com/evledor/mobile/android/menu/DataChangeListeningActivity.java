package com.evledor.mobile.android.menu;

import android.os.AsyncTask;

import com.evledor.mobile.android.datastore.DataManager;
import com.evledor.mobile.android.results.ServerRequestAsyncTask;
import com.evledor.mobile.android.setn.AppSettings;
import com.evledor.mobile.android.setn.RegistrationState;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.ClubTracker;
import com.evledor.tracker.TrackerFragmentActivityBase;
import com.evledor.tracker.request.ClubRequest;
import com.evledor.tracker.request.RaceTrackerGetRequest;
import com.evledor.tracker.request.RaceTrackerSetRequest;
import com.evledor.tracker.request.RegisterDeviceRequest;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Pending tasks and the error flag are static, so every instance of every subclass shares them.
 */
public abstract class DataChangeListeningActivity extends TrackerFragmentActivityBase {
    /** Set when an async task has reported an error. */
    private static boolean errorPending;

    /**
     * Shared by all instances, so checkReset runs one at a time across activities.
     */
    private static final Object LOCK = new Object();

    /**
     * list of pending tasks from server
     */
    private static ArrayList pendingTasks = new ArrayList();

    /**
     * @param flag sets private error pending flag
     */
    private static void setErrorPending(boolean flag) {
        errorPending = flag;
    }

    /**
     * Return the error pending flag and reset it.
     *
     * @return True or false - depending upon setting
     */
    public static boolean checkSetup() {
        // Read and clear: a second call returns false until another error is reported.
        boolean flag = errorPending; // True or False depending on errorPending flag
        setErrorPending(false);

        return flag;
    }

    /**
     * add a new task to the pending list and starts an asynchronous request
     *
     * @param task from ServerRequestAsyncTask object
     * @param connectedActivity from DataChangeListeningActivity object
     */
    public static void startServerTask(ServerRequestAsyncTask task, DataChangeListeningActivity connectedActivity) {
        // A null task is ignored without a log.
        if (task != null) {
            // add in the pending tasks so that we can search for it on completion
            ServerTaskEntry entry = new ServerTaskEntry(connectedActivity, task);
            // The entry is added before execute, so it is in the list before the task can complete
            // and look for it.
            pendingTasks.add(entry);

            // The activity is attached before execute, so the task has it once it runs.
            task.connectToActivity(connectedActivity);

            // An AsyncTask instance can be executed only once; passing an already started task
            // throws IllegalStateException.
            task.execute(new Void[0]);
        }
    }

    /**
     * removes the server task from the private list of pending tasks
     *
     * @param task from ServerRequestAsyncTask object
     */
    public static void removeServerTask(ServerRequestAsyncTask task) {
        Logger.logWarning("DataChangeListeningActivity", "removeServerTask -- Looking to find this task: " + task);

        if (task != null) {
            boolean foundit = false;

            // find and remove this task from the LIST
            int numberTasks = pendingTasks.size();

            // Matching is by identity, and only the first match is removed; break stops the loop
            // once removal has shifted the indices.
            for (int i = 0; i < numberTasks; ++i) {
                ServerTaskEntry entry = (ServerTaskEntry) pendingTasks.get(i);
                if (entry.task == task) {
                    foundit = true;
                    pendingTasks.remove(i);
                    // The activity is disconnected only when the entry was found.
                    task.disconnectActivity();
                    break;
                }
            } // end of for

            // check that we found the task -- it should have been added!
            if (!foundit) Logger.logWarning("DataChangeListeningActivity", "removeServerTask -- Failed to find this task: " + ServerRequestAsyncTask.class.getSimpleName() + " -- was it added?");
        } // if

    }

    /**
     * Does nothing by default; subclasses may override.
     */
    public void checkSetupDone() {
    }

    /**
     * Marks an error as pending and logs the failure of the async task.
     *
     * @param asyncTask from AsyncTask
     * @param reason String
     */
    public void notifyError(AsyncTask asyncTask, String reason) {
        // The flag is static, so checkSetup() on any activity sees this error.
        setErrorPending(true);

        Logger.logInfo("DataChangeListeningActivity", getTag() + ".notifyError() -- async task '" + asyncTask.getClass().getSimpleName() + "'' failed: " + reason);
    }

    /**
     * logs a warning that the updates that activity may be ignored
     */
    public void checkCleanup() {
        Logger.logWarning("DataChangeListeningActivity", getTag() + ".notifyUpdated() -- are updates are being ignored?");
    }

    /**
     * Logs a message indicating that updates have been completed
     *
     * @param asyncTask from AsyncTask
     */
    public void notifyUpdateCompleted(AsyncTask asyncTask) {
        String name = asyncTask.getClass().getSimpleName();
        Logger.logInfo("DataChangeListeningActivity", getTag() + " -- data updates completed for " + name + ". Do something useful ;-)");
    }

    /**
     * Starts a device registration when needed.
     *
     * @return true when a registration was started or is in progress, false otherwise
     */
    public boolean checkReset() {
        // Stays true when a registration request is started here.
        boolean FLAG = true;

        synchronized (LOCK) {
            try {
                RegistrationState rs = AppSettings.getInstance().getDeviceState();

                // Registration is requested when isPastInvalid() is false or isError() is true.
                boolean notTooOld = rs.isPastInvalid();
                boolean errorExists = rs.isError();

                // if we need to register/re-register
                if (!notTooOld || errorExists) {
                    // request registration
                    startServerTask(new RegisterDeviceRequest(), this);
                } else {
                    // already registered -- or in the process of doing so
                    boolean registering = rs.isRequested();

                    // True means a registration was already requested; false means none is needed.
                    FLAG = registering;
                    String s = registering ? "registration in progress" : "already registered";
                    Logger.logInfo("DataChangeListeningActivity", "registerDevice -- " + s + ". Skipping...");
                } // registration required
            } catch (final Exception e) {
                Logger.logDebug("DataChangeListeningActivity", "problem in registerDevice", e);
                // Any exception while checking or starting reports false.
                FLAG = false;
            } // end of if
        }
        return FLAG;
    }

    /**
     * requests the full club data
     */
    public void requestFullClubData() {
        try {
            startServerTask(new RaceTrackerGetRequest(), this);
        } catch (final Exception e) {
            Logger.logDebug("DataChangeListeningActivity", "problem in requestFullClubData", e);
        }
    }

    /**
     * requests club data and starts a new server task for the request
     */
    public void requestClubListData() {
        try {
            String id = ClubTracker.getClubListKey();
            // ids and times are parallel one-entry arrays, with index 0 of each belonging
            // together.
            JSONArray ids = new JSONArray().put(id);

            long time = DataManager.getTimestamp(id);
            JSONArray times = new JSONArray().put(time);

            startServerTask(new ClubRequest(ids, times), this);
        } catch (final Exception e) {
            Logger.logDebug("DataChangeListeningActivity", "problem in requestClubListData", e);
        }
    }

    /**
     * request data for a single club and starts a new server task for the request
     *
     * @param clubId int value
     */
    public void requestSingleClubData(int clubId) {
        try {
            // Example: clubId 42 gives the key "Club-42".
            String id = "Club-" + String.valueOf(clubId);
            JSONArray ids = new JSONArray().put(id);

            long time = DataManager.getTimestamp(id);
            JSONArray times = new JSONArray().put(time);

            startServerTask(new ClubRequest(ids, times), this);
        } catch (final Exception e) {
            Logger.logDebug("DataChangeListeningActivity", "problem in requestSingleClubData", e);
        }
    }

    /**
     * starts a new server task to start tracking
     */
    public void startTracking() {
        try {
            startServerTask(new RaceTrackerSetRequest(), this);
        } catch (final Exception e) {
            Logger.logDebug("DataChangeListeningActivity", "problem in startTracking", e);
        }
    }

    /**
     * Must be overridden; throws by default.
     */
    public void applyRateChange() {
        // Throws unless a subclass overrides it.
        throw new BaseRuntimeException("applyRateChange -- Override and implement me");
    }


    /**
     * Must be overridden; throws by default.
     */
    public void applyRaceTimeChanges() {
        throw new BaseRuntimeException("applyRaceTimeChanges -- Override and implement me");
    }
}
