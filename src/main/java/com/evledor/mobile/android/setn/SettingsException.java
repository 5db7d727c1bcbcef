package com.evledor.mobile.android.setn;

import com.evledor.mobile.android.util.BaseRuntimeException;

/**
 * Base exception for settings errors.
 */
public class SettingsException extends BaseRuntimeException {
    /**
     * We need to have a message handed to the super constructor.
     */
    private SettingsException() {
        // Private, so subclasses must pass a message through the public constructor.
        super("-no-message-");
    }

    /**
     * Public constructor.
     * @param message the message given.
     */
    public SettingsException(String message) {
        super(message);
    }
}
