/*
 * Forces a reload of the user's info from the server and turns the load result into broadcasts. A
 * logged-out result runs the full logout through the Activity. A blocked result sends
 * USER_BLOCKED. Otherwise USER_INFO_LOADED carries callSuccess, and USER_INFO_CHANGED follows when
 * the user changed. A static timestamp lets callers throttle refreshes.
 */
package com.beldabex.android.dataops;

import android.app.Activity;
import android.content.Context;

import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.network.NetworkDataCache;

public class UserRefreshOperation extends CoverOperation {

    /**
     * Zero at start, so the first throttleOK check always passes.
     */
    private static long lastCall = 0;

    /**
     * Returns true only when more than 9000 ms have passed since the last recorded reload. Callers
     * must check it themselves, because doOperation does not.
     */
    synchronized public static boolean throttleOK() {
        // can scuttle updates if requested too often.
        return (System.currentTimeMillis() - lastCall) > (1000 * 9);
    }

    synchronized private static void updateLastCall() {
        lastCall = System.currentTimeMillis();
    }

    private NetworkDataCache.UserLoadResult mUserLoadResult;
    private Activity mActivity;

    public UserRefreshOperation(Context context) {
        super(context);
        // it wants an activity to handle bundling up the logout operation
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void doOperation() throws Exception {

        if (!NetworkCalls.isAuthenticated(getContext())) {
            // An unauthenticated attempt throws before the timestamp is recorded, so it does not
            // delay the next refresh.
            throw new Exception();
        }

        // record lastCall time
        updateLastCall();

        mUserLoadResult = NetworkCalls.forceUserInfoReload(getContext());

    }

    @Override
    public void onOperationSuccess() {
        if (mUserLoadResult != null) {
            if (mUserLoadResult.userLoggedOut) {
                // The logout runs only while a session still exists locally and an Activity was
                // supplied; with a plain Context, a logged-out result sends nothing.
                if (NetworkCalls.isAuthenticated(getContext()) && mActivity != null) {
                    UserLogoutOperation.runLogout(mActivity);
                }
            } else if (mUserLoadResult.userBlocked) {
                sendSuccess("USER_BLOCKED");
            } else {
                sendResult("USER_INFO_LOADED", mUserLoadResult.callSuccess);
                if (mUserLoadResult.userChanged) {
                    sendSuccess("USER_INFO_CHANGED");
                }
            }
        }
    }

    @Override
    public void onOperationFailure(Exception e) {
        // Failures are reported under the same USER_INFO_LOADED key that success uses.
        sendFailure("USER_INFO_LOADED");
    }

    @Override
    public String getBroadcastKey() {
        // A null key because broadcasts are sent explicitly by key in onOperationSuccess and
        // onOperationFailure.
        return null;
    }

}
