package com.evledor.mobile.android.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

/**
 * Useful String-related helper functions.
 */
public class StringUtils {
    /**
     * Converts a stack trace, in the form of a Throwable, into a String.
     *
     * @param throwable The Throwable containing the stack trace to convert to a String.
     * @return String containing the stack trace held in throwable.
     */
    public static String stackTraceToString(Throwable throwable) {
        String rtnVal = null;
        StringWriter strWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(strWriter);
        // printStackTrace includes causes and suppressed exceptions, so the result can span many
        // lines.
        throwable.printStackTrace(writer);
        rtnVal = strWriter.toString();
		
		return rtnVal;	
    }

    /**
     * One Random instance is shared by all calls to randomString.
     */
    private static Random sRandomGenerator = new Random();

    /**
     * Uses only the 36 digits and uppercase letters. len 0 gives "", and a negative len throws
     * from the StringBuilder constructor.
     */
    public static String randomString(int len) {
        final String CODE_SET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        StringBuilder sb = new java.lang.StringBuilder(len); // don't need a thread-safe string buffer
        for (int i = 0; i < len; ++i) {
            sb.append(CODE_SET.charAt(sRandomGenerator.nextInt(CODE_SET.length())));
        }

        return sb.toString();
    }
}
