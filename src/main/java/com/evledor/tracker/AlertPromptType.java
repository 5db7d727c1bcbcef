/*
 * Picks the input field a DialogRunnable dialog shows: none, plain text, or masked password.
 */
package com.evledor.tracker;

enum AlertPromptType
{
    kAlertPromptNormal,
    kAlertPromptText,
    kAlertPromptPassword
}
