/*
 * Stand-in for Parse's PushService (com.parse.PushService), which no served parse-android has in
 * this form. Parse's push service can't be reached here: a push reaches the app as the broadcast
 * that NotificationInterceptor receives, and the app builds its own notifications, so there is
 * no default notification for a callback activity to open.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

public final class PushService {
    private PushService() {
    }

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> callback) {
    }
}
