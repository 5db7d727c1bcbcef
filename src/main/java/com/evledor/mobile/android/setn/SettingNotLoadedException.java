package com.evledor.mobile.android.setn;

/**
 * Thrown when a read occurred against the settings before they are loaded.
 */
public class SettingNotLoadedException extends SettingsException {
    /**
     * Not used; a message is required.
     */
    private SettingNotLoadedException() {
        // Private, so every instance carries a message built from a method name.
        super("-no-message-");
    }

    /**
     * Builds the exception message.
     *
     * @param name the name of the method being called.
     * @return the crafted message.
     */
    private static String buildReadMessage(String name) {
        // A name of "getClubId" gives "READ EXCEPTION: 'getClubId' -- Attempting use before
        // settings loaded!". A null name shows as 'null'.
        return new StringBuilder(200)
                .append("READ EXCEPTION: ")
                .append("'")
                .append(name)
                .append("'")
                .append(" -- Attempting use before settings loaded!")
                .toString();
    }

    /**
     * Public constructor.
     *
     * @param name the name of the method being called.
     */
    public SettingNotLoadedException(String name) {
        super(buildReadMessage(name));
    }
}
