/*
 * Result of a settings lookup or update: the key, its value boxed as Object, and whether the key
 * was accepted.
 */
package com.evledor.tracker;

public class KeyValue
{
    final TrackerWebFragment owner;

    public String key;
    public Object value;
    public boolean valid;

    public KeyValue(TrackerWebFragment owner, String key, Object value, boolean valid)
    {
        this.owner = owner;
        this.key = key;
        this.value = value;
        this.valid = valid;
    }

}
