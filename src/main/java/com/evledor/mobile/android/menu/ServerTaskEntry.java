package com.evledor.mobile.android.menu;

import com.evledor.mobile.android.results.ServerRequestAsyncTask;

/**
 * Class used to represent a server task entry.
 */
public class ServerTaskEntry {

    /** the activity. */
    public DataChangeListeningActivity activity;

    /** the task. */
    public ServerRequestAsyncTask task;

    /**
     * Constructor.
     *
     * @param activity the connected activity
     * @param task the server task
     */
    ServerTaskEntry(DataChangeListeningActivity activity, ServerRequestAsyncTask task) {
        // Pairs a task with the activity that started it; removeServerTask matches only on task
        // identity.
        this.activity = activity;
        this.task = task;
    }
}
