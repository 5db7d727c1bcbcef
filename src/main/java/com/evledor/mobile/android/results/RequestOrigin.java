/*
 * Two request origins, each holding an integer code, 0 or 1.
 */
package com.evledor.mobile.android.results;

public enum RequestOrigin {
    IMPLICIT(0),

    USER_INITIATED(1);

    private int code;

    RequestOrigin(int code) {
        this.code = code;
    }

}
