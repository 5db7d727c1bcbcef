/*
 * Result of a settings lookup or write; found tells JsBridge2 whether to use value or fall back to
 * preferences.
 */
package com.evledor.tracker;

/**
 * Provides a structure for the key lookup value. It indicates whether a match was found.
 */
public class LookupResult
{
    final WebActivity activity;
    public String key;
    public Object value;
    public boolean found;

    public LookupResult(WebActivity a, String k, Object v, boolean f)
    {
        activity = a;
        key   = k;
        value = v;
        found = f;
    }
}
