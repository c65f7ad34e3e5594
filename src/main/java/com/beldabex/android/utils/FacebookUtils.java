package com.beldabex.android.utils;

import android.app.Activity;
import android.content.Context;

import com.facebook.AppEventsLogger;
import com.facebook.model.GraphUser;
import com.beldabex.android.CoverApplication;
import com.beldabex.android.R;

/**
 * Helper class for facebook functions
 */
public class FacebookUtils {
    // Permissions needed for Facebook login
    private static final String[] FACEBOOK_PERMISSIONS =
            new String[]{"public_profile", "email"};

    // Callback for events throughout the login and initialization flow.
    public interface FacebookSessionCallback {
        /**
         * May be called synchronously when a session is already open, or later from the open
         * request's status callback.
         */
        public abstract void onSessionActivated(com.facebook.Session session);
    }

    // Starts the process to retrieve an existing facebook session
    public static void getActiveSession(Activity activity, final FacebookSessionCallback sessionCallback) {

        // The existing active session is reused only if it holds every permission in
        // FACEBOOK_PERMISSIONS. Otherwise it is replaced by a new session built with the app id
        // from resources.
        com.facebook.Session fbSession = com.facebook.Session.getActiveSession();
        // Ensure that the session exists and has the proper permissions.
        if (com.facebook.Session.getActiveSession() == null ||
                !FacebookUtils.doesSessionHavePermissions(fbSession, FACEBOOK_PERMISSIONS)) {

            fbSession = new com.facebook.Session.Builder(activity).setApplicationId(activity.getString(R.string.facebook_app_id)).build();
            com.facebook.Session.setActiveSession(fbSession);
        }

        // Open the session.
        if (!fbSession.isOpened()) {

            final com.facebook.Session.OpenRequest openRequest = new com.facebook.Session.OpenRequest(activity);
            // The login result comes back on request code 100, so this code must not clash with
            // other activity results in the calling activity.
            openRequest.setRequestCode(100);
            openRequest.setPermissions(FACEBOOK_PERMISSIONS);
            openRequest.setCallback(new com.facebook.Session.StatusCallback() {
                @Override
                public void call(com.facebook.Session session, com.facebook.SessionState state, Exception exception) {
                    // Only an opened session reaches the caller. Closed or failed states and the
                    // exception are dropped, so the caller gets no notification of failure.
                    if (session.isOpened()) {
                        sessionCallback.onSessionActivated(session);
                    }
                }
            });

            fbSession.openForRead(openRequest);
        } else {
            sessionCallback.onSessionActivated(fbSession);
        }
    }

    // Check if the given session has the specified permissions.
    private static boolean doesSessionHavePermissions(com.facebook.Session session, String[] permissions) {
        // A null permissions array counts as having all permissions.
        boolean hasAllPermissions = true;
        if (permissions != null) {
            for (String permission : permissions) {
                if (!session.isPermissionGranted(permission)) {
                    hasAllPermissions = false;
                    break;
                }
            }
        }
        return hasAllPermissions;
    }

    /**
     * @param facebookUser The graph user to get the URL for
     * @return The URL for the facebook users profile picture
     */
    public static String getFacebookAvatarURL(GraphUser facebookUser) {
        return getFacebookAvatarURL(facebookUser.getId());
    }

    /**
     * @param userID The facebook user to get the URL for
     * @return The URL for the facebook users profile picture
     */
    public static String getFacebookAvatarURL(String userID) {
        // Asks the Graph picture endpoint for a 640x640 square image; userID is concatenated
        // without encoding.
        return "https://graph.facebook.com/" + userID + "/picture?type=square&height=640&width=640";
    }

    /***
     * Wrapper for tracking the users, events are not tracked in dev mode
     * @param name the event the user was to track
     */
    public static void trackEvent(String name) {
        Context c = CoverApplication.getContext();
        //analytics only outside of dev mode
        if (!c.getResources().getBoolean(R.bool.isDev)) {
            AppEventsLogger logger = AppEventsLogger.newLogger(c,c.getString(R.string.facebook_app_id));
            logger.logEvent(name);
        }
    }
}
