/*
 * Three request kinds, each holding an integer code from 0 to 2.
 */
package com.evledor.mobile.android.results;

public enum RequestKind {
    UNKNOWN(0),

    OTHER(1),

    FCST_REFRESH(2);

    private int code;

    RequestKind(int code) {
        this.code = code;
    }

}
