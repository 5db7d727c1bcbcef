package com.evledor.mobile.android.setn;

import com.evledor.mobile.android.util.BaseRuntimeException;

/**
 * Thrown when there was a lock problem related to the settings.
 */
public class SettingsLockException extends BaseRuntimeException {
    /**
     * Not used; a message is required.
     */
    private SettingsLockException() {
        // Private, forcing a message. This class is not a SettingsException, so catching that type
        // misses it.
        super("-no-message-");
    }

    /**
     * Public constructor.
     *
     * @param message the message given.
     */
    public SettingsLockException(String message) {
        super(message);
    }
}
