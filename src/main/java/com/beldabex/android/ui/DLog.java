/*
 * Static error hook taking a tag and throwable; the body is empty.
 */
package com.beldabex.android.ui;

public class DLog {

    public static void e(String TAG, Throwable t) {
    }
}
