package com.evledor.tracker;

import android.os.Handler;

import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.Logger;

/**
 * Base class for activities that refresh their menu through a delayed task.
 */
public abstract class TrackerFragmentActivityBase extends PWSharedSettings
{
    /**
     * A single instance, so removeCallbacks can remove an earlier pending post of it.
     */
    private Runnable refreshMenuRunnable = new MenuRefreshTask(this);

    // Schedules a menu refresh; waits longer when no messages are pending.
    public void refreshMenuForActivity()
    {
        Handler handler = getHandler();
        if (handler != null)
        {
            // When no what-0 messages are pending, any earlier refresh is cancelled and one runs
            // after 700 ms. Otherwise another is added after 100 ms, so several may run.
            if( !handler.hasMessages( 0 ) )
            {
                handler.removeCallbacks(refreshMenuRunnable);
                handler.postDelayed(refreshMenuRunnable, 700);
            }
            else
            {
                handler.postDelayed(refreshMenuRunnable, 100);
            }
        }
        else
        {
            Logger.logWarning("FragActivBase", "refreshMenuForActivity -- handler is null!");
        }
    }

}
