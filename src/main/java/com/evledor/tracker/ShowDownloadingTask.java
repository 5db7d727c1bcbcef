/*
 * UI runnable that marks the activity busy and shows an "Updating …s..." status built from the
 * race label; for example, a label of "Race" gives "Updating Races...". It also disables the main
 * fragment's menu when that static fragment exists, and forwards any error to the debug log.
 */
package com.evledor.tracker;

import com.evledor.mobile.android.util.LogHelper;

class ShowDownloadingTask implements Runnable {

    final MainActivity activity;
    
    ShowDownloadingTask(MainActivity theActivity) {
        activity = theActivity;
    }
    
    @Override
    public void run() {
        try {                
              activity.setBusy(true);
              activity.showStatusMessage("Updating " + ClubTracker.getRaceLabel() + "s...", true);
              // disable the menu while we are getting the events
              if( MainActivity.mainFragment != null ) {
                 MainActivity.mainFragment.applyMenuState(false);
              }

        } catch (Exception ex) {
            
            LogHelper.forwardDebug("R-show-downloading", "Problem in R-show-downloading", ex);                                
            
        }
    }
    
} 	    // end R-show-downloading()
