package com.beldabex.android.geofencing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserRefreshOperation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.SettingsHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** This class controls the process of updating geofencing through scheduled alarms */
public class GeofenceUpdateReceiver extends BroadcastReceiver {
  /** Action of the scheduled geofence refresh broadcast */
  private static final String ACTION_UPDATE = CoverApplication.getContext().getPackageName() + ".ACTION_UPDATE";

  @Override
  public void onReceive(Context context, Intent intent) {
    GeofenceLog.log("Update requested | action = " + intent.getAction() + " | networkConnected = " + NetworkCalls.isOnline(context) +
        " | lastDelay = " + intent.getLongExtra("EXTRA_LAST_UPDATE_DELAY", -1));

    // This branch runs even when geofencing is disabled.
    if ("android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
      // on application update run a user refresh
      OperationDispatch.runOperation(new UserRefreshOperation(context));
    } else if (SettingsHelper.getInstance(context).isGeofencingEnabled(context)) {
      if (ACTION_UPDATE.equals(intent.getAction())) {
        // scheduled update -> refresh geofences if online else retry with backoff
        cancelPendingUpdates(context);
        if (NetworkCalls.isOnline(context)) {
          GeofenceManager.getInstance(context).getLocationAndRefresh();
        } else {
          retryUpdate(context, intent.getLongExtra("EXTRA_LAST_UPDATE_DELAY", -1));
        }
      } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
        // location providers state changed -> reschedule and check if geofencing is still available
        rescheduleUpdate(context);
        GeofenceManager.getInstance(context).checkIfGeofencingAvailable();
      } else {
        // any other action -> retry shortly
        retryUpdate(context);
      }
    }
  }

  /** Schedules an update retry in 5 seconds, starting the backoff sequence */
  public static void retryUpdate(Context context) {
    final long defaultDelayMilis = 5000L;
    // The delay is also stored as lastDelay, so if the device is still offline the next retry
    // doubles from 5 s.
    rescheduleUpdate(context, defaultDelayMilis, defaultDelayMilis);
  }

  /** Schedules update retry by setting up an alarm intent with exponential backoff */
  private static void retryUpdate(Context context, long lastDelay) {
    final long defaultDelayMilis = 5000L;
    final long maxDelay = 3600000L;
    // Each offline retry doubles the previous delay, up to one hour. A lastDelay of -1 (from the
    // daily alarm) restarts at 5000 ms. The sequence runs 5 s, 10 s, 20 s and so on; the tenth
    // doubling (5,120,000 ms) is capped at 3,600,000.
    final long delayMilis = Math.min(lastDelay > 0 ? lastDelay * 2 : defaultDelayMilis, maxDelay);
    rescheduleUpdate(context, delayMilis, delayMilis);
  }

  /** Replaces any pending update with one scheduled in 24 hours */
  public static void rescheduleUpdate(Context context) {
    // A null lastDelay stores -1 in the extra, so an offline failure of the daily update starts
    // the backoff fresh at 5 s.
    rescheduleUpdate(context, 86400000L, null);
  }

  /** Replaces any pending update with one scheduled after the given delay */
  private static void rescheduleUpdate(Context context, long delayMilis, Long lastDelay) {
    // Cancelling first leaves at most one update alarm pending at a time.
    cancelPendingUpdates(context);
    scheduleNextUpdate(context, delayMilis, lastDelay);
  }

  /** Sets an alarm that triggers the update broadcast after the given delay */
  public static void scheduleNextUpdate(Context context, long delayMilis, Long lastDelay) {
    final PendingIntent alarmIntent = getPendingIntent(context, lastDelay);
    final long timeMilis = System.currentTimeMillis() + delayMilis;
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeMilis);
    final SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH'∙'mm'∙'ss'∙'SSS");
    GeofenceLog.log("Scheduling geofence refresh for " + formatter.format(calendar.getTime()));
    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // From KitKat on, set() may be batched and delayed by the system; setExact keeps the
      // requested time.
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMilis, alarmIntent);
    } else {
      alarmManager.set(AlarmManager.RTC_WAKEUP, timeMilis, alarmIntent);
    }
  }

  /** Ensures schedule is going to happen if geofencing is enabled */
  public static void updateIfNeeded(Context context) {
    GeofenceLog.log("Checking if geofence update needed | geofencingEnbaled = " +
        SettingsHelper.getInstance(context).isGeofencingEnabled(context) + " | hasGeofences = " +
        GeofenceManager.getInstance(context).hasActiveGeofences() + " | isUpdatePending = " + isUpdatePending(context));
    if (SettingsHelper.getInstance(context).isGeofencingEnabled(context)) {
      // With no active geofences, availability is checked instead of scheduling a refresh.
      if (!GeofenceManager.getInstance(context).hasActiveGeofences()) {
        GeofenceManager.getInstance(context).checkIfGeofencingAvailable();
      } else if (!isUpdatePending(context)) {
        GeofenceUpdateReceiver.rescheduleUpdate(context);
      }
    }
  }

  /** Determines if an update is already scheduled to run */
  private static boolean isUpdatePending(Context context) {
    // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Intent matching ignores
    // extras, so a pending retry with any lastDelay counts as scheduled.
    return PendingIntent.getBroadcast(context, 0, getIntent(context), PendingIntent.FLAG_NO_CREATE) != null;
  }

  /** Cancels any future runs of this task */
  public static void cancelPendingUpdates(Context context) {
    GeofenceLog.log("Cancelling any pending refreshes");
    PendingIntent alarmIntent = getPendingIntent(context);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(alarmIntent);
    alarmIntent.cancel();
  }

  /** Creates intent that triggers geofence update action */
  private static Intent getIntent(Context context) {
    return getIntent(context, null);
  }

  /** Creates intent that triggers geofence update action */
  private static Intent getIntent(Context context, Long lastDelay) {
    Intent intent = new Intent(context, GeofenceUpdateReceiver.class);
    intent.setAction(ACTION_UPDATE);
    intent.putExtra("EXTRA_LAST_UPDATE_DELAY", lastDelay == null ? -1L : lastDelay.longValue());
    return intent;
  }

  /** Creates pending geofence update intent */
  private static PendingIntent getPendingIntent(Context context) {
    return getPendingIntent(context, null);
  }

  /** Creates pending geofence update intent */
  private static PendingIntent getPendingIntent(Context context, Long lastDelay) {
    Intent intent = getIntent(context, lastDelay);
    // FLAG_CANCEL_CURRENT drops the existing PendingIntent, so the new lastDelay extra takes
    // effect instead of the old one's.
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }
}
