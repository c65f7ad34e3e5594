/*
 * Turns push payloads into system notifications and handles what happens when the user taps one or
 * presses one of its buttons. processIntent sends an intent with action "a" to buildNotification
 * and treats any other action as a response. buildNotification parses the JSON in the
 * "com.parse.Data" extra, picks a builder by the payload's "fn" field, and shows the result. The
 * "fn" value becomes the action of the content intent, which targets this activity, so a tap comes
 * back through onCreate and respondToNotification dispatches on that same string. Action buttons
 * broadcast to NotificationInterceptor and end up in respondToAction.
 */
package com.beldabex.android.notifications;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.velvono.R;
import com.beldabex.android.AbstractBaseActivity;
import com.beldabex.android.CoverApplication;
import com.beldabex.android.DeepLinkDirector;
import com.beldabex.android.DispatchStartActivity;
import com.beldabex.android.ReservationDetailActivity;
import com.beldabex.android.RestaurantDisplayActivity;
import com.beldabex.android.data.JsonAdapter;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.PushNotifyOpenedOperation;
import com.beldabex.android.dataops.PushSynAcknowledge;
import com.beldabex.android.dataops.ReservationCreateOperation;
import com.beldabex.android.dataops.RestaurantBookmarkFromNotificationOperation;
import com.beldabex.android.dataops.RestaurantGetForGeofenceNotification;
import com.beldabex.android.dataops.UserRefreshOperation;
import com.beldabex.android.geofencing.GeofenceManager;
import com.beldabex.android.geofencing.GeofenceUpdateReceiver;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.SettingsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The content intent of every spec built here targets this activity, so a tap on a
        // notification arrives here with that intent.
        processIntent(this, getIntent());
        // The activity finishes at once and has no screen of its own; any screen the user sees is
        // started by the handler.
        finish();
    }

    public static void processIntent(Context context, Intent intent)
    {
        // Action "a" marks a push to display; any other action, whether an fn value or a button
        // action, is a user response. respondToBookmarkAction sets "a" on its intent to redraw a
        // notification.
        if ("a".equals(intent.getAction())) {
            buildNotification(context, intent);
        } else {
            respondToNotification(context, intent);
        }
    }

    public static void buildNotification(Context context, Intent intent)
    {
        // A payload that is not valid JSON throws JSONException, which the catch below handles, so
        // nothing is shown.
        String jsonData = intent.getStringExtra("com.parse.Data");
        JSONObject json;

        try {
            json = new JSONObject(jsonData);
            NotificationSpec notificationSpec = new NotificationSpec(context);
            // A missing push_id stays -1. setPushID also puts it on the content intent and uses it
            // as the PendingIntent request code, and respondToNotification reports the open only
            // when it is 0 or more.
            notificationSpec.setPushID(json.optInt("push_id", -1));
            // The app name is used when the payload has no title.
            notificationSpec.setTitle(json.optString("title", context.getString(R.string.app_name)));
            notificationSpec.setAlert(json.optString("alert"));
            // respondToBookmarkAction sets suppress_vibration when it redraws an existing
            // notification, so the redraw is silent.
            notificationSpec.setShouldVibrate(!intent.getBooleanExtra("suppress_vibration", false));

            if (json.has("fn")) {
                String function = json.getString("fn");
                if (!TextUtils.isEmpty(function)) {
                    // The fn value becomes the content intent's action, which
                    // respondToNotification later dispatches on. An empty fn leaves the action
                    // unset, so a tap ends in the default launch.
                    notificationSpec.getIntent().setAction(function);
                }

                // Each builder may add extras and actions, or return null to suppress display; an
                // unknown fn keeps the basic spec.
                if ("bill".equals(function)) {
                    notificationSpec = buildBillSubmittedNotification(context, intent, json, notificationSpec);
                } else if ("gfenter".equals(function) || "gfexit".equals(function)) {
                    // Enter and exit share this builder, but respondToNotification only
                    // special-cases "gfenter", so a tap on a "gfexit" notification goes through
                    // respondToAction to the default launch.
                    notificationSpec = buildGeofenceTransitionNotification(context, intent, json, notificationSpec, null);
                } else if ("loc_trk".equals(function)) {
                    notificationSpec = buildGeofenceTrackingNotification(context, intent, json, notificationSpec);
                } else if ("syn".equals(function)) {
                    notificationSpec = buildSynAckNotification(context, intent, json, notificationSpec);
                } else if ("redirect".equals(function)) {
                    notificationSpec = buildRedirectNotification(context, intent, json, notificationSpec);
                }
            }

            // Nothing is shown when a builder returned null, the spec opts out, or the alert text
            // is empty. The loc_trk and syn builders always return null, so those pushes only
            // cause side effects.
            if (notificationSpec != null && notificationSpec.shouldShow() && !TextUtils.isEmpty(notificationSpec.getAlert())) {
                displayNotification(context, notificationSpec);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static NotificationSpec buildBillSubmittedNotification(Context context, Intent intent, JSONObject json, NotificationSpec notificationSpec) throws JSONException
    {
        // Without "rs" the spec is returned unchanged, keeping the default ID of -1 and no
        // reservation extra.
        if (json.has("rs")) {
            if (NetworkCalls.isAuthenticated(context)) {
                OperationDispatch.runOperation(new UserRefreshOperation(context));
            }

            int reservationID = json.getInt("rs");
            // The reservation ID is also the notification ID, so a second bill push for the same
            // reservation replaces the first notification.
            notificationSpec.setID(reservationID);
            // respondToBillSubmittedNotification reads this extra to deep link to the reservation.
            notificationSpec.getIntent().putExtra("rs", reservationID);
        }

        return notificationSpec;
    }

    public static NotificationSpec buildGeofenceTransitionNotification(Context context, Intent intent, JSONObject json, NotificationSpec notificationSpec, final Restaurant passedRestaurant) throws JSONException
    {
        if (!json.has("m_id")) {
            //If we don't have a merchant, than we can't do anything
            return notificationSpec;
        }

        //Force a location lookup as we have received a geofence event
        GeofenceManager.getInstance(context).getFreshLocation();

        int restaurantId = json.getInt("m_id");
        // A restaurant passed in by the caller takes precedence; otherwise only the cache is
        // checked here.
        Restaurant restaurant = passedRestaurant == null ? NetworkCalls.getRestaurantFromCache(restaurantId) : passedRestaurant;
        if (restaurant != null) {
            if (NetworkCalls.getUserInfoFromCache() == null) {
                //No cached user, so refresh it
                if (NetworkCalls.isAuthenticated(context)) {
                    OperationDispatch.runOperation(new UserRefreshOperation(context));
                }
            }

            // The restaurant ID is the notification ID, so a later push for the same restaurant
            // replaces this one, and respondToCreateTableAction can cancel it by merchant ID.
            notificationSpec.setID(restaurantId);
            notificationSpec.getIntent().putExtra("m_id", restaurantId);

            //Setup the "View Map" button
            NotificationAction viewAction = new NotificationAction(context, "view_map", 2130837870, 2130837872, 2131558640);
            // respondToViewMapAction needs the name and both coordinates. It falls back to the
            // default launch if the name is empty or both coordinates are 0.
            viewAction.getIntent()
                    .putExtra("m_id", restaurantId)
                    .putExtra("latitude", restaurant.location.getLatitude())
                    .putExtra("longitude", restaurant.location.getLongitude())
                    .putExtra("merchant_name", restaurant.name);
            notificationSpec.addAction(viewAction);

            //Setup the "Favorite" button
            boolean isFavorite = intent.getBooleanExtra("is_bookmarked", false) || restaurant.bookmarked;
            // respondToBookmarkAction sets is_bookmarked before a redraw. Either that extra or the
            // cached flag selects the second title and disables the button.
            NotificationAction favoriteAction = new NotificationAction(context, "bookmark", 2130837869, 2130837871, isFavorite ? 2131558639 : 2131558638);
            // The action adopts the incoming intent object itself. The action and extra set on it
            // next still reach the PendingIntent, because that is created only when the
            // notification is built.
            favoriteAction.setIntent(intent);
            //The original intent is reused as the bookmark broadcast
            intent.setAction("bookmark");
            // respondToBookmarkAction needs m_id. The com.parse.Data payload stays on this intent,
            // so re-sending it with action "a" rebuilds the same payload.
            intent.putExtra("m_id", restaurantId);
            // A disabled action returns a null PendingIntent, so once the restaurant is bookmarked
            // the button fires nothing.
            favoriteAction.setEnabled(!isFavorite);
            notificationSpec.addAction(favoriteAction);
        } else {
            //We have to grab the restaurant and restart the process as we do not know about the restaurant
            OperationDispatch.runOperation(new RestaurantGetForGeofenceNotification(context, restaurantId, intent, notificationSpec, json));
            notificationSpec = null;
        }

        return notificationSpec;
    }

    public static NotificationSpec buildGeofenceTrackingNotification(Context context, Intent intent, JSONObject json, NotificationSpec notificationSpec) throws JSONException
    {
        // A null result leaves settings untouched, and the value is applied only for an
        // authenticated user.
        Boolean shouldEnable = JsonAdapter.nullBoolean(json, "value");
        if (shouldEnable != null && NetworkCalls.isAuthenticated(context)) {
            SettingsHelper.getInstance(context).setGeofencingEnabled(shouldEnable);
            // Enabling asks GeofenceUpdateReceiver to update only if needed; disabling turns
            // geofencing off directly.
            if (shouldEnable) {
                GeofenceUpdateReceiver.updateIfNeeded(context);
            } else {
                GeofenceManager.getInstance(context).disableGeofencing();
            }

            OperationDispatch.runOperation(new UserRefreshOperation(context));
        }

        // Returning null always keeps a tracking push from being displayed.
        return null;
    }

    public static NotificationSpec buildSynAckNotification(Context context, Intent intent, JSONObject json, NotificationSpec notificationSpec) throws JSONException
    {
        if (json.has("syn_id")) {
            String synId = json.getString("syn_id");
            // getString throws when device_id is missing. That aborts the whole build through the
            // JSONException catch, so no acknowledgement is sent.
            String deviceId = json.getString("device_id");
            if (!TextUtils.isEmpty(synId) && !TextUtils.isEmpty(deviceId)) {
                OperationDispatch.runOperation(new PushSynAcknowledge(CoverApplication.getContext(), synId, deviceId));
            }
        }

        return null;
    }

    public static NotificationSpec buildRedirectNotification(Context context, Intent intent, JSONObject json, NotificationSpec notificationSpec) throws JSONException
    {
        String url;
        if (json.has("url")) {
            url = json.getString("url");
            notificationSpec.getIntent().putExtra("url", url);
        } else {
            // Without a URL there is nothing to open, so the push is not displayed.
            notificationSpec = null;
        }

        return notificationSpec;
    }

    public static void respondToNotification(Context context, Intent intent)
    {
        // The session is marked as started from a push before any screen launches, including the
        // fallback.
        AbstractBaseActivity.setSessionSource(AbstractBaseActivity.SessionSource.PUSH_NOTIFICATION);

        // -1 is the missing-value default, matching setPushID; any ID of 0 or more is reported as
        // opened.
        int pushID = intent.getIntExtra("push_id", -1);
        if (pushID >= 0 ) {
            OperationDispatch.runOperation(new PushNotifyOpenedOperation(CoverApplication.getContext(), pushID));
        }

        // The fallback is a plain launcher start of the app. FLAG_ACTIVITY_NEW_TASK lets it start
        // from a receiver's context, which is not an activity.
        Intent defaultIntent = new Intent(context, DispatchStartActivity.class);
        defaultIntent.setAction(Intent.ACTION_MAIN);
        defaultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String action = intent.getAction();
        // Dispatch uses the fn value that was set as the content intent's action; button actions
        // and unknown values go to respondToAction.
        if ("bill".equals(action)) {
            respondToBillSubmittedNotification(context, intent, defaultIntent);
        } else if("gfenter".equals(action)) {
            respondToGeofenceEnterNotification(context, intent, defaultIntent);
        } else if("redirect".equals(action)) {
            respondToRedirectNotification(context, intent, defaultIntent);
        } else {
            respondToAction(context, intent, defaultIntent);
        }
    }

    /**
     * Handles the response when the user clicks the content of a notification that is a bill submitted that has a reservation id in the data
     * @param context - the current context
     * @param intent - the triggering intent
     */
    public static void respondToBillSubmittedNotification(Context context, Intent intent, Intent defaultIntent)
    {
        // The ID is -1 when the push had no reservation.
        int reservationID = intent.getIntExtra("rs", -1);

        // A signed-out user, or a reservation that is already on screen, gets the default launch
        // instead of the deep link.
        if (!NetworkCalls.isAuthenticated(context) || ReservationDetailActivity.isDisplayingReservation(reservationID)) {
            context.startActivity(defaultIntent);
        } else {
            DeepLinkDirector.linkToReservation(context, reservationID);
        }
    }

    /**
     * Handles the response when the user clicks the content of a geofence enter notification
     * @param context - the current context
     * @param intent - the triggering intent
     */
    public static void respondToGeofenceEnterNotification(Context context, Intent intent, Intent fallback)
    {
        int restaurantID = intent.getIntExtra("m_id", -1);
        // A missing ID reads as -1 and fails this check, as does a signed-out user.
        if (restaurantID < 0 || !NetworkCalls.isAuthenticated(context)) {
            context.startActivity(fallback);
            return;
        }

        Intent rootIntent = new Intent(context, RestaurantDisplayActivity.class);
        // CLEAR_TOP closes anything above an existing restaurant screen in the task, and NEW_TASK
        // allows the start from a non-activity context.
        rootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        rootIntent.putExtra("RESTAURANT_ID", restaurantID);
        rootIntent.putExtra("SHOW_DETAILS_DIALOG", true);
        rootIntent.putExtra("FORCE_LOAD", true);

        // Only one intent is added, so the started stack holds just the restaurant screen.
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addNextIntent(rootIntent);
        builder.startActivities();
    }


    /**
     * Handles the response when the user clicks the content of a notification that redirects to a URL
     * @param context - the current context
     * @param intent - the triggering intent
     */
    public static void respondToRedirectNotification(Context context, Intent intent, Intent fallback)
    {
        String url = intent.getStringExtra("url");
        // redirectToURL reports whether it handled the URL, which is null when the extra is
        // missing; if it did not, the fallback runs.
        if (!DeepLinkDirector.redirectToURL(context, url)) {
            context.startActivity(fallback);
        }
    }

    /**
     * Handles a response from an action associated with a notification
     *
     * @param context - the current context
     * @param intent - the triggering intent
     */
    public static void respondToAction(Context context, Intent intent, Intent defaultIntent)
    {
        String action = intent.getAction();

        // These strings are the actions of NotificationAction buttons; the geofence builder adds
        // "view_map" and "bookmark".
        if ("create_table".equals(action)) {
            respondToCreateTableAction(context, intent, defaultIntent);
        } else if ("view_map".equals(action)) {
            respondToViewMapAction(context, intent, defaultIntent);
        } else if ("bookmark".equals(action)) {
            respondToBookmarkAction(context, intent, defaultIntent);
        } else {
            context.startActivity(defaultIntent);
            closeNotificationDrawer(context);
        }
    }

    /**
     * Handles the "create table" action of an intent
     * @param context - the current context
     * @param intent - the triggering intent
     */
    public static void respondToCreateTableAction(Context context, Intent intent, Intent defaultIntent)
    {
        // A reservation is created only when the merchant ID is present and the user is signed in.
        int merchantID = intent.getIntExtra("m_id", -1);
        if (merchantID < 0 || !NetworkCalls.isAuthenticated(context)) {
            context.startActivity(defaultIntent);
        } else {
            OperationDispatch.runOperation(new ReservationCreateOperation(context, merchantID));
            DeepLinkDirector.linkToReservation(context, -1, merchantID);

            //Dismiss the notification
            NotificationManagerCompat mgr = NotificationManagerCompat.from(context);
            // Geofence notifications use the restaurant ID as their notification ID, so cancelling
            // by merchant ID removes the one whose button was pressed.
            mgr.cancel(merchantID);
        }

        // The drawer closes on both branches.
        closeNotificationDrawer(context);
    }

    /**
     * Handles the "view map" action of an intent
     * @param context - the current context
     * @param intent - the triggering intent
     */
    public static void respondToViewMapAction(Context context, Intent intent, Intent defaultIntent)
    {
        String merchantName = intent.getStringExtra("merchant_name");
        // Missing coordinates read as 0, so a location of 0,0 counts as no location.
        double lat = intent.getDoubleExtra("latitude", 0);
        double lng = intent.getDoubleExtra("longitude", 0);

        if (TextUtils.isEmpty(merchantName) || (lat == 0 && lng == 0)) {
            context.startActivity(defaultIntent);
            closeNotificationDrawer(context);
            return;
        }

        Intent i = AndroidUtils.getMapPointIntent(lat, lng, merchantName);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        closeNotificationDrawer(context);
    }

    public static void respondToBookmarkAction(Context context, Intent intent, Intent defaultIntent)
    {
        int merchantID = intent.getIntExtra("m_id", -1);
        if (merchantID < 0 || !NetworkCalls.isAuthenticated(context)) {
            // Returns without opening anything or closing the drawer, so a signed-out tap has no
            // visible effect.
            return;
        }

        OperationDispatch.runOperation(new RestaurantBookmarkFromNotificationOperation(context, merchantID));
        //Rebuild the notification as bookmarked, without vibrating again
        intent.setAction("a");
        intent.putExtra("is_bookmarked", true);
        intent.putExtra("suppress_vibration", true);
        context.sendBroadcast(intent);
    }

    public static void closeNotificationDrawer(Context context)
    {
        // ACTION_CLOSE_SYSTEM_DIALOGS asks the system to dismiss open system dialogs, including
        // the notification shade.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * This overload takes a spec instead of an Intent. It only builds the notification, and it
     * calls itself for each wearable page.
     */
    public static Notification buildNotification(Context context, NotificationSpec notificationSpec)
    {
        // The spec caches its PendingIntent on first use, so every extra on the spec's intent must
        // be set before this call.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(notificationSpec.getTitle())
                .setContentText(notificationSpec.getAlert())
                .setSmallIcon(2130837916)
                .setContentIntent(notificationSpec.getPendingIntent())
                .setOngoing(notificationSpec.isOngoing())
                .setDefaults(Notification.DEFAULT_LIGHTS);

        // Vibration needs both the spec flag and the user's setting; otherwise a one-element zero
        // pattern is set explicitly.
        if (notificationSpec.shouldVibrate() && SettingsHelper.getInstance(context).shouldNotificationsVibrate()) {
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        } else {
            builder.setVibrate(new long[]{0});
        }



        // Ongoing notifications stay after a tap; all others are removed when tapped.
        if (!notificationSpec.isOngoing()) {
            builder.setAutoCancel(true);
        }

        if (notificationSpec.showTicker()) {
            builder.setTicker(notificationSpec.getAlert());
        }

        // Each action is built twice, with the phone icon here and the watch icon below. Both
        // copies share the action's cached PendingIntent.
        if (notificationSpec.getActions() != null) {
            for (NotificationAction action: notificationSpec.getActions()) {
                builder.addAction(action.buildActionCompatForPhone());
            }
        }

        //Create a Notification.WearableExtender to specify the wearable options
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

        //Add the required wear action
        builder.extend(wearableExtender);
        if (notificationSpec.getActions() != null) {
            for (NotificationAction action: notificationSpec.getActions()) {
                wearableExtender.addAction(action.buildActionCompatForWatch());
            }
        }

        //Add the optional wear actions
        if (notificationSpec.getWearableActions() != null) {
            // Actions meant only for the wearable follow the shared ones.
            for (NotificationAction action: notificationSpec.getWearableActions()) {
                wearableExtender.addAction(action.buildActionCompatForWatch());
            }
        }

        //Add the optional wear screens
        if (notificationSpec.getWearablePages() != null) {
            for (NotificationSpec wearPageSpec: notificationSpec.getWearablePages()) {
                // Each page is a complete notification built from its own spec.
                wearableExtender.addPage(buildNotification(context, wearPageSpec));
            }
        }

        //Add the wear options to the phone builder
        builder.extend(wearableExtender);
        wearableExtender.extend(builder);

        // The big text style shows the whole alert when expanded, and building through the style
        // returns the final notification.
        NotificationCompat.BigTextStyle result = new NotificationCompat.BigTextStyle(builder).bigText(notificationSpec.getAlert());
        return result.build();
    }

    public static void displayNotification(Context context, NotificationSpec notificationSpec)
    {
        Notification notification = buildNotification(context, notificationSpec);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Posting with an ID that is already showing replaces that notification. Specs that never
        // set an ID all share -1.
        manager.notify(notificationSpec.getID(), notification);
    }
}
