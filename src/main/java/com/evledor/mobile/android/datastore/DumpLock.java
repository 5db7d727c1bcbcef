/*
 * Declares an empty package-private class with no members.
 */
package com.evledor.mobile.android.datastore;

class DumpLock
{
}
