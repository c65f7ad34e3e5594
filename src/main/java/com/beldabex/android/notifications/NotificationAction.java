package com.beldabex.android.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Wraps one notification button: phone and watch icons, a title resolved once from a string
 * resource, and the broadcast it sends to NotificationInterceptor.
 */
public class NotificationAction
{
    private CharSequence mTitle;
    private int mPhoneIcon = 0;
    private int mWatchIcon = 0;
    private Intent mIntent;
    private PendingIntent mPendingIntent;
    private boolean mEnabled = true;

    private Context mContext;

    /**
     * Only constructor
     *
     * @param titleResource - this is the R.identifier value of the string for the action title
     */
    public NotificationAction(Context context, String action, int phoneIconID, int watchIconID, int titleResource)
    {
        mContext = context;
        mPhoneIcon = phoneIconID;
        mWatchIcon = watchIconID;
        mTitle = context.getString(titleResource);
        // The action string is what respondToAction later dispatches on, so it must match one of
        // the names handled there.
        mIntent = new Intent(mContext, NotificationInterceptor.class).setAction(action);
    }

    public int getPhoneIcon() {
        return mPhoneIcon;
    }

    public int getWatchIcon() {
        return mWatchIcon;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    /**
     * Fetches the broadcast <code>PendingIntent</code> for this action, creating it on first use.
     *
     * @return - a pendingIntent, or <code>NULL</code> if the action has been disabled
     */
    public PendingIntent getPendingIntent()
    {
        // A disabled action yields a null PendingIntent, so its built button carries no intent.
        if (!mEnabled) {
            return null;
        }

        // Cached after the first call, so setIntent and any extras must be done before the action
        // is built.
        if (mPendingIntent == null) {
            // The restaurant ID is the request code, so FLAG_CANCEL_CURRENT cancels any earlier
            // PendingIntent with an equal intent (same action, component and restaurant ID; extras
            // don't count) and keeps the current extras.
            mPendingIntent = PendingIntent.getBroadcast(mContext, getIntent().getIntExtra("m_id", 0), getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return mPendingIntent;
    }

    /**
     * Constructs a built action which can be passed to a <code>NotificationBuilder</code> for display on the phone
     *
     * @return - an built action which can be passed to a <code>NotificationBuilder</code>
     */
    public NotificationCompat.Action buildActionCompatForPhone()
    {
        return new NotificationCompat.Action.Builder(getPhoneIcon(), getTitle(), getPendingIntent()).build();
    }

    /**
     * Constructs a built action which can be passed to a <code>NotificationBuilder</code> for display on the watch
     *
     * @return - an built action which can be passed to a <code>NotificationBuilder</code>
     */
    public NotificationCompat.Action buildActionCompatForWatch()
    {
        return new NotificationCompat.Action.Builder(getWatchIcon(), getTitle(), getPendingIntent()).build();
    }
}
