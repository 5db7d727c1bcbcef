/*
 * Selects the prompt dialog's input: none, plain text or masked password.
 */
package com.evledor.tracker;

/**
* enum of choices for alert settings.
*/
enum AlertPromptType2
{
    kAlertPromptNormal,
    kAlertPromptText,
    kAlertPromptPassword;
}
