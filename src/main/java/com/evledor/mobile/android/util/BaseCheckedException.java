package com.evledor.mobile.android.util;

/**
 * Base class for the app's checked exceptions.
 */
public class BaseCheckedException extends Exception {
    /**
     * Subclasses and callers must supply a message; the no-arg constructor is private.
     */
    private BaseCheckedException() {
        super("*** don't call me ***");
    }

    public BaseCheckedException(String message) {
        super(message);
    }
}
