package com.evledor.cycletracker;

import com.evledor.mobile.android.util.Logger;
import com.evledor.tracker.MainActivity;

/**
 * The main activity for the application; extends the base activity class MainActivity.
 */
public class MainCycleActivity extends MainActivity {

	/**
	 * getLogTag returns a constant, so the name is already "MainCycle" when the constructor logs
	 * it.
	 */
	private final String activityName = getLogTag();

	@Override
	protected String getLogTag() {
		return "MainCycle";
	}

	public MainCycleActivity() {
		Logger.logInfo(activityName, "Starting...");
	}

}
