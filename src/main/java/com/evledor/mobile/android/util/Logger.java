package com.evledor.mobile.android.util;

import android.util.Log;

/**
 * Every level method here does nothing. Only logUnconditional and logDebug(tag, Throwable) write
 * to android.util.Log, at INFO level.
 */
public class Logger {
    /**
     * Returns whether conditional logging is enabled; currently always false.
     */
	public static boolean isEnabled() {
        final boolean enabled = false; // logging disabled!
		return enabled;
	}

    /**
     * This static state is shared without synchronisation, so concurrent callers can get deltas
     * measured from each other's calls.
     */
    private static long lastTimeMillis = 0;
    private static boolean timestampsEnabled = true;

    private static String timestampPrefix() {
        String result = "";
        if (timestampsEnabled) {
            long currentTimeMillis = System.currentTimeMillis();
            // lastTimeMillis starts at 0, so the first delta is the full epoch time. After that,
            // calls at 1000 and 1250 ms give "[250] ".
            long delta = (currentTimeMillis - lastTimeMillis);
            lastTimeMillis = currentTimeMillis;
            result = ("[" + delta + "] ");
        }

        return result;
    }

    protected static String withTimestamp(String log) {
        return (timestampPrefix() + log);
    }

    public static String simplifyClassName(String longClassName) {
        String s = longClassName;
        int i = s.lastIndexOf('.');
        // i > 0 leaves names with no dot or a leading dot unchanged; "a.b.C$D" becomes "C.D".
        if (i > 0) {
        	s = s.substring(i + 1); // +1 elides terminal '.' char. 
    	}
        
        return s.replace('$', '.');
    }

    private static String throwableName(Throwable t, boolean simplifyName) {
        String name = t.getClass().getName();
        return (simplifyName) ? simplifyClassName(name) : name;
    }

    protected static String throwableMessage(Throwable ex) {
        String rtn = ex.getMessage();
        
        String name = throwableName(ex, true);
        // The message of this type is ignored, so its stack trace is used instead.
        if ("PWStackTraceException".equals(name)) rtn = null;

        // A null or empty message falls back to the stack trace, and then to "???".
        if (null == rtn || rtn.length() == 0) {
            rtn = StringUtils.stackTraceToString(ex);

            if (rtn == null || rtn.length() <= 0) {
                rtn = "???";
            }
        }

        return rtn;
    }

	/**
	 * VERBOSE message; currently not logged.
	 */
	public static void logVerbose(String tag, String message) {
	}

	/**
	 * VERBOSE message; currently not logged.
	 */
	public static void logVerbose(String tag, String message, Throwable ex) {
	}
	
	/**
	 * DEBUG message; currently not logged.
	 */
	public static void logDebug(String tag, String message) {
	}

	/**
	 * DEBUG message; currently not logged.
	 */
	public static void logDebug(String tag, String message, Throwable ex) {
	}
	
	/**
	 * VERBOSE throwable; currently not logged.
	 */
	public static void logVerbose(String tag, Throwable ex) {
	}

	/**
	 * INFO message; currently not logged.
	 */
	public static void logInfo(String tag, String message) {
	}

	/**
	 * INFO message; currently not logged.
	 */
	public static void logInfo(String tag, String message, Throwable ex) {
	}
	
	/**
	 * WARNING message; currently not logged.
	 */
	public static void logWarning(String tag, String message) {
	}

	/**
	 * WARNING message; currently not logged.
	 */
	public static void logWarning(String tag, String message, Throwable ex) {
	}
	
	/**
	 * Log UNCONDITIONAL statement. Will be written no matter what.
	 */
	public static void logUnconditional(String tag, String message) {
        android.util.Log.i(tag, withTimestamp("<UNCONDITIONAL> " + message));
	}

	/**
	 * Log UNCONDITIONAL statement. Will be written no matter what.
	 */
	public static void logUnconditional(String tag, String message, Throwable ex) {
        android.util.Log.i(tag, withTimestamp("<UNCONDITIONAL> " + message + " " + throwableMessage(ex)));
    }

    /**
     * Logs the throwable's message unconditionally.
     */
    public static void logDebug(String tag, Throwable throwable) {
        // Unlike the other logDebug overloads, this one always writes, at INFO level.
        android.util.Log.i(tag, withTimestamp("<UNCONDITIONAL> " + throwableMessage(throwable)));
    }
}
