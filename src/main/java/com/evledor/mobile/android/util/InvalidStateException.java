package com.evledor.mobile.android.util;

/**
 * Thrown when an object is in an invalid state.
 */
public class InvalidStateException extends BaseRuntimeException {
    /**
     * The private no-arg constructor means every instance must carry a message.
     */
    private InvalidStateException() {
        super("*** don't call me ***");
    }

    public InvalidStateException(String message) {
        super(message);
    }
}
