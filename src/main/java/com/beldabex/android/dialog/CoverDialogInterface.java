/*
 * Callbacks a cover dialog fragment sends to its host: close requests and animation starts.
 */
package com.beldabex.android.dialog;

public interface CoverDialogInterface {
    void onDialogClose(boolean animate);
    void onDialogAnimated(boolean anim, boolean doAnimation);
}
