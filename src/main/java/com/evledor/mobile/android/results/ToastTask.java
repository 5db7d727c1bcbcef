/*
 * Runnable that renames the current thread and logs entry. For tasks whose login is optional, it
 * also logs the task's error message, or a fixed completion text in its place; other tasks produce
 * only the entry line.
 */
package com.evledor.mobile.android.results;

import java.util.concurrent.RejectedExecutionException;

import com.evledor.mobile.android.util.Logger;

/**
 * Logs the outcome message of a server request task on a named thread.
 */
class ToastTask implements Runnable {
    final ServerRequestAsyncTask task;
    private String threadName;

    ToastTask(ServerRequestAsyncTask task) {
        this.task = task;
        threadName = "T-postToastTask";
    }

    @Override
    public void run() {
        try {
            // Renames whichever thread runs this, and the thread keeps the name after run()
            // returns.
            Thread.currentThread().setName(threadName);
            Logger.logInfo(threadName, "in run()");
            if (task.isLoginOptional()) {
                String msg = task.getErrorMessage();
                // A null or empty message falls back to the fixed completion text.
                if (msg == null || msg.length() <= 0)
                    msg = "Checking complete.";
                Logger.logInfo(threadName, "toast said: " + msg);
            } // if-optional
    } catch (final RejectedExecutionException rxe) {
        Logger.logDebug(threadName, "Unable to start new thread", rxe);
    } catch (final RuntimeException rte) {
        Logger.logDebug(threadName, "Problem with thread: ", rte);
    } catch (final Exception e) {
        Logger.logDebug(threadName, "Problem with thread: ", e);
    } // try-catch

} // end of run()

}
