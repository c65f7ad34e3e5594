/*
 * Broadcast receiver that, on each broadcast, sets a one-minute wake-up alarm aimed at itself,
 * which keeps it firing repeatedly.
 */
package com.beldabex.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * Receiver that schedules itself to fire again one minute later
 */
public class BackgroundLocationReceiver extends BroadcastReceiver {
    public BackgroundLocationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // TODO Get last known location and fire off geocoder service
        PendingIntent alarmIntent = getPendingIntent(context);

        long currentTime = System.currentTimeMillis();
        // Example: a broadcast at t ms sets the next alarm for t + 60000 ms of wall-clock time.
        long executeAt = currentTime + 60*1000;

        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(executeAt);

        AlarmManager service = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, set() may be delivered late or batched, so setExact is used to keep the
        // one-minute spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            service.setExact(AlarmManager.RTC_WAKEUP, executeAt, alarmIntent);
        } else {
            service.set(AlarmManager.RTC_WAKEUP, executeAt, alarmIntent);
        }
    }

    private static Intent getIntent(Context context){
        return new Intent(context, BackgroundLocationReceiver.class);
    }

    private static PendingIntent getPendingIntent(Context context){
        // FLAG_CANCEL_CURRENT discards any pending intent for the same receiver, so there is only
        // one scheduled alarm, and FLAG_ONE_SHOT lets it be sent only once.
        return PendingIntent.getBroadcast(context, 0, getIntent(context), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
    }
}
