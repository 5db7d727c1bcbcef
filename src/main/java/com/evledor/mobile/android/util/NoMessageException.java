package com.evledor.mobile.android.util;

/**
 * An exception with a generic message ("-no-message-").
 */
public class NoMessageException extends BaseRuntimeException {

    /**
     * Gives every instance a non-empty message even when none is supplied.
     */
    public NoMessageException() {
        super("-no-message-");
    }

    public NoMessageException(String msg) {
        super(msg);
    }
}
