/*
 * Toast kinds used by makeToast; TOAST_UNKNOWN reaches its default branch and is only logged.
 */
package com.evledor.mobile.android.util;

/**
 * Possible toast displays
 */
public enum ToastType {
   TOAST_UNKNOWN, TOAST_DEBUG, TOAST_ERROR, TOAST_MESSAGE, BETTERTOAST_MESSAGE
}
