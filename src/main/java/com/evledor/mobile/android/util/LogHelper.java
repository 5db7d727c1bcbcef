package com.evledor.mobile.android.util;

/**
 * Forwards generic logging statements to Logger.
 */
public class LogHelper extends Logger {
	/**
	 * Forwards a debug message with a throwable to Logger.
	 *
	 * @param tag log tag
	 * @param message log message
	 * @param ex throwable to log
	 */
	public static final void forwardDebug(String tag, String message, Throwable ex) {
		// Logger.logDebug with a throwable does nothing, so this forwards nothing that is written.
		Logger.logDebug(tag, message, ex);
	}
	
	/**
	 * Forwards a warning message to Logger.
	 *
	 * @param tag log tag
	 * @param message log message
	 */
	public static final void forwardWarning(String tag, String message) {
		// Logger.logWarning does nothing, so nothing is written.
		Logger.logWarning(tag, message);
	}
}
