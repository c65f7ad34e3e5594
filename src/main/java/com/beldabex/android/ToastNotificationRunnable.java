package com.beldabex.android;

import android.app.PendingIntent;

import com.beldabex.android.notifications.NotificationReceiver;
import com.beldabex.android.notifications.NotificationSpec;

/**
 * Shows a message as an Android notification
 */
/*package*/ class ToastNotificationRunnable implements Runnable
{
    /**
     * Package-private fields are filled in before run, and coverApplication is dereferenced
     * without a check. The title comes from the velvono app_name string.
     */
    CoverApplication coverApplication;
    String toastMessage;
    PendingIntent pendingIntent;
    int toastId;

    @Override
    public void run() {
        NotificationSpec ns = new NotificationSpec(coverApplication);
        ns.setID(toastId);
        ns.setTitle(coverApplication.getString(com.velvono.R.string.app_name));
        ns.setAlert(toastMessage);
        ns.setPendingIntent(pendingIntent);
        ns.setShowTicker(false);

        NotificationReceiver.displayNotification(coverApplication, ns);
    }
}
