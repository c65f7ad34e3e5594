package com.beldabex.android.dataops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.beldabex.android.AppParams;
import com.beldabex.android.OnboardingWalkthroughActivity;
import com.beldabex.android.geofencing.GeofenceManager;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.SettingsHelper;

/**
 * This logs out the user and prepares the app for handling
 * a new user.
 */

public class UserLogoutOperation extends CoverOperation {

    public UserLogoutOperation(Context context) {
        super(context);
    }

    /**
     * This is a convenience function to run this logout operation.
     * <p>
     * The logout functionality clears up a lot of stray pieces from the app, so its usage
     * should be limited to locations where it would otherwise have to manually cleanup.
     *
     * @param context activity context
     */
    public static void runLogout(Activity context) {

        // clear the stored tokens and turn off geofencing
        AppParams.getParams(context).removeTokenValues();
        GeofenceManager.getInstance(context).disableGeofencing();
        SettingsHelper.getInstance(context).hasJustSignedUp();
        // destroy all stray, scheduled operations now
        OperationDispatch.clear();
        // and work on logging out
        OperationDispatch.runOperation(new UserLogoutOperation(context));
        // Nothing below waits on the logout operation's outcome. Listeners and the onboarding
        // screen are triggered here either way.
        Intent i = new Intent("APP_LOGGED_OUT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        OnboardingWalkthroughActivity.callMe(context);
    }

    @Override
    public void doOperation() throws Exception {
        // Ends only the server session. Local tokens and geofences are cleared in runLogout, so
        // running this operation on its own leaves them in place.
        NetworkCalls.userLogOut(getContext());
    }

    @Override
    public String getBroadcastKey() {
        return "ACCOUNT_LOGGED_OUT";
    }
}
