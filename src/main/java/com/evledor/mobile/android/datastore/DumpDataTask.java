package com.evledor.mobile.android.datastore;

import android.os.AsyncTask;
import com.evledor.mobile.android.util.Logger;

class DumpDataTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params)
    {
        // Holding DataManager.m_syncLock stops the dump overlapping other code synchronized on that
        // lock. Failures are logged as warnings and the task still returns null.
        synchronized (DataManager.m_syncLock)
        {
            try
            {
                Logger.logInfo( "DumpDataAsyncTask", "Dumping current Data ### ");

                DataManager.dumpAllData();

                Logger.logInfo( "DumpDataAsyncTask", "### done dumping data");
            }
            catch (Exception e)
            {
                Logger.logWarning( "DumpDataAsyncTask", "Problem dumping data: ", e );
            }
        }

        return null;
    }
}
