/*
 * Receives broadcasts from notification action buttons and passes each intent unchanged to
 * NotificationReceiver.processIntent.
 */
package com.beldabex.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationInterceptor extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationReceiver.processIntent(context, intent);
    }
}
