/*
 * Stand-in for Parse (com.parse.Parse), the push and installation SDK. No served parse-android
 * has the 1.x API that the app calls (PushService.setDefaultPushCallback), and Parse's servers
 * can't be reached. initialize keeps the application context for ParseInstallation.
 */
package com.parse;

import android.content.Context;

public final class Parse {
    static Context applicationContext;

    private Parse() {
    }

    public static void initialize(Context context, String applicationId, String clientKey) {
        applicationContext = context.getApplicationContext();
    }
}
