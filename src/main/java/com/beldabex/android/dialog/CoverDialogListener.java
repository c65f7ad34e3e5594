/*
 * Notified after the dialog overlay finishes showing or hiding.
 */
package com.beldabex.android.dialog;

public interface CoverDialogListener {
    void onDialogShown();
    void onDialogClosed();
}
