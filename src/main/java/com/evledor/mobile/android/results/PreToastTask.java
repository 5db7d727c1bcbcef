package com.evledor.mobile.android.results;

import com.evledor.mobile.android.util.Logger;

import java.util.concurrent.RejectedExecutionException;

/**
 * Runnable that names its thread and, when the owning task asks for a pre-request toast,
 * logs the toast message.
 */
class PreToastTask implements Runnable {
    /** Thread name */
    private String threadName;
    final ServerRequestAsyncTask task;
    
    /**
     * Holds the task strongly for as long as this Runnable is referenced.
     */
    PreToastTask( ServerRequestAsyncTask task) {
        this.task = task;
        // Every instance uses the same fixed name.
        threadName = "T-preToastTask";
    }

    /**
     * Names the thread and, if the task asks for it, logs the toast message.
     */
    @Override
    public void run() {
        // Renames whichever thread runs it and does not restore the old name.
        try {
            // name the running thread
            Thread.currentThread().setName( threadName);
            if( task.shouldShowPreToast()) {
                String msg = "Checking with EvleDor. Please wait...";
                Logger.logInfo( threadName, "toast said: " + msg);
            }
        } catch(RejectedExecutionException ex) {
            Logger.logDebug(threadName, "Unable to start new thread", ex);
        } catch( RuntimeException ex) {
            Logger.logDebug(threadName, "Problem with thread: ", ex);
        } catch( Exception ex) {
            Logger.logDebug(threadName, "Problem with thread: ", ex);
        }
    }
}
