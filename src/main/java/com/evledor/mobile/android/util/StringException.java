package com.evledor.mobile.android.util;

/**
 * A checked exception carrying a message.
 */
public class StringException extends BaseCheckedException {
    /**
     * The private no-arg constructor stops anyone creating this exception without a message.
     */
    private StringException() {
        super("*** don't call me ***");
    }

    public StringException(String message) {
        super(message);
    }
}
