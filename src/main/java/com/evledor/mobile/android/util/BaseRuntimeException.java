/*
 * Unchecked base exception that always carries a message, optionally with a cause; the no-argument
 * constructor is private.
 */
package com.evledor.mobile.android.util;

/**
 * Base class for the app's unchecked exceptions.
 */
public class BaseRuntimeException extends RuntimeException {
    private BaseRuntimeException() {
        super("*** don't call me ***");
    }

    public BaseRuntimeException(String message) {
        super(message);
    }

    public BaseRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
