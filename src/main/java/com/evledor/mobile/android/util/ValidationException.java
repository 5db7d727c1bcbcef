package com.evledor.mobile.android.util;

/**
 * Thrown by validation code when it can't / won't accept supplied arguments.
 */
public class ValidationException extends BaseRuntimeException {
    /**
     * The private no-arg constructor means every instance must carry a message.
     */
    private ValidationException() {
        super("*** don't call me ***");
    }

    public ValidationException(String message) {
        super(message);
    }
}
