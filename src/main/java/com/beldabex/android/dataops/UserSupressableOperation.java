/*
 * Keeps a static count shared by every subclass. Each instance adds one when it is constructed and
 * removes one when it finishes without being cancelled. isSuppressed reports whether any counted
 * operation is still outstanding, and resetSuppressCount forces the count back to zero.
 */
package com.beldabex.android.dataops;

import android.content.Context;

abstract public class UserSupressableOperation extends CoverOperation {

    // number of these operations that are still running;
    // isSuppressed() reports true while it is non-zero.
    private static int sSuppressCount = 0;

    public UserSupressableOperation(Context context) {
        super(context);
        suppressOn();
    }

    @Override
    public void onOperationFinished() {
        // A cancelled operation neither runs the base finish nor decrements, so the count stays
        // raised until resetSuppressCount.
        if (!isCancelled()) {
            super.onOperationFinished();
            supressOff();
        }
    }

    synchronized protected static void suppressOn() {
        plusSuppressCount();
    }

    synchronized protected static void supressOff() {
        minusSuppressCount();
    }

    synchronized private static void plusSuppressCount() {
        sSuppressCount++;
    }

    synchronized private static void minusSuppressCount() {
        sSuppressCount--;
    }

    synchronized public static boolean isSuppressed() {
        return sSuppressCount > 0;
    }

    /**
     * Clears the count regardless of how many instances are still outstanding.
     */
    synchronized public static void resetSuppressCount() {
        sSuppressCount = 0;
    }

}
