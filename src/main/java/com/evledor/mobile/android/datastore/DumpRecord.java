package com.evledor.mobile.android.datastore;

/**
 * simple little record, containing a timestamp and the dirty / flushed flags.
 */

class DumpRecord
{
    long timestamp;
    boolean dirty;
    boolean flushed;

    /**
     * Stores the three values as given, with no checks.
     */
    public DumpRecord(final long timestamp, final boolean dirty, final boolean flushed) {
        this.timestamp = timestamp;
        this.dirty     = dirty;
        this.flushed   = flushed;
    }
}
