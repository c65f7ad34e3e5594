package com.beldabex.android.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable description of one notification before it is built: content intent, texts, flags,
 * actions and wearable pages.
 */
public class NotificationSpec
{
    private Context mContext;

    //Spec fields
    private PendingIntent mPendingIntent;
    private Intent mIntent;
    private String mTitle;
    private String mAlert;
    private int mPushID;
    private int mID;
    private boolean mShouldShow;
    private boolean mShowTicker;
    private boolean mShouldVibrate;
    private boolean mIsOngoing;

    //Optional actions and wearable pages
    private List<NotificationAction> mActions;
    private List<NotificationAction> mWearableActions;
    private List<NotificationSpec> mWearablePages;

    public NotificationSpec(Context context)
    {
        mContext = context;
        // Tapping the content starts NotificationReceiver. The intent has no action until fn sets
        // one, so the tap ends in respondToAction's default launch.
        mIntent = new Intent(mContext, NotificationReceiver.class);
        // -1 until a handler sets an ID; every spec left unset posts under the same ID.
        mID = -1;

        // These lists are never null here, and the getters return them directly, not copies.
        mActions = new ArrayList<NotificationAction>();
        mWearableActions = new ArrayList<NotificationAction>();
        mWearablePages = new ArrayList<NotificationSpec>();

        // Defaults: shown, with ticker and vibration, not ongoing. This class has no setters for
        // shouldShow or ongoing.
        mShouldShow = true;
        mShowTicker = true;
        mShouldVibrate = true;
        mIsOngoing = false;
    }

    public void setID(int id)
    {
        mID = id;
    }

    public int getID()
    {
        return mID;
    }

    public void setPushID(int pushID)
    {
        mPushID = pushID;
        // Stored as an extra so respondToNotification can report the open.
        mIntent.putExtra("push_id", mPushID);
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setAlert(String alert)
    {
        mAlert = alert;
    }

    public String getAlert()
    {
        return mAlert;
    }

    /**
     * Adds an action the user can perform, shown on both the phone and the wearable.
     * @param notificationAction - the action
     */
    public void addAction(NotificationAction notificationAction)
    {
        mActions.add(notificationAction);
    }

    public List<NotificationAction> getActions() {
        return mActions;
    }

    public List<NotificationAction> getWearableActions() {
        return mWearableActions;
    }

    public List<NotificationSpec> getWearablePages() {
        return mWearablePages;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public void setPendingIntent(PendingIntent intent) {
        mPendingIntent = intent;
    }

    public PendingIntent getPendingIntent()
    {
        // Cached after the first call, so intent extras must be set before the notification is
        // built. The push ID is the request code, so FLAG_CANCEL_CURRENT cancels any earlier equal
        // PendingIntent (same action, component and push ID) and keeps these extras.
        if (mPendingIntent == null) {
            mPendingIntent = PendingIntent.getActivity(mContext, mPushID, getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return mPendingIntent;
    }

    public boolean shouldShow() {
        return mShouldShow;
    }

    public void setShowTicker(boolean showTicker) {
        mShowTicker = showTicker;
    }

    public boolean showTicker() {
        return mShowTicker;
    }

    public void setShouldVibrate(boolean shouldVibrate) {mShouldVibrate = shouldVibrate;}

    public boolean shouldVibrate() {
        return mShouldVibrate;
    }

    public boolean isOngoing() {
        return mIsOngoing;
    }
}
