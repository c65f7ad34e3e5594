/*
 * Shows notification switches: three preferences kept on the server (geofencing, new restaurants,
 * Zagat email opt-in) and a vibration setting stored locally. A change to a server-backed switch
 * sets its updating flag and reposts a delayed runnable, so only the last change in the delay
 * reaches the server. The runnable clears the flag, dispatches the update operation and counts it
 * as pending. The geofencing and new-restaurants receivers lower their counts and redraw from the
 * cached user. refreshUserProfile leaves a switch untouched while its flag is set or its count is
 * above zero, so a reply arriving mid-edit cannot flip the user's choice.
 */
package com.beldabex.android.fragments;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.data.User;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserPreferencesGeofencingUpdateOperation;
import com.beldabex.android.dataops.UserPreferencesNewRestaurantsUpdateOperation;
import com.beldabex.android.dataops.UserPreferencesZagatEmailOptInUpdateOperation;
import com.beldabex.android.loaders.UserProfileLoader;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.stubs.CoverActionBarStub;
import com.beldabex.android.stubs.users.UserNotificationControlStub;
import com.beldabex.android.ui.views.CoverSwitch;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.TrackingUtils;

public class UserNotificationControlsFragment extends AbstractDataProviderFragment
        implements LoaderManager.LoaderCallbacks<User> {

    private CoverActionBarStub vActionBar;
    private LinearLayout vControls;
    private View vBase;
    /**
     * Three switches mirror server preferences; vVibrationControl is written only to
     * SettingsHelper.
     */
    private UserNotificationControlStub vGeofencingControl, vNewRestaurantsControl, vZagatEmailOptInControl, vVibrationControl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only geofencing and new-restaurants replies have receivers registered here.
        addDelayedBroadcastReceiver(new GeofenceUpdatedReceiver());
        addDelayedBroadcastReceiver(new NewRestaurantsUpdatedReceiver());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vBase = inflater.inflate(R.layout.fragment_user_notification_controls, container, false);
        assert vBase != null;

        /* Find the views */
        vActionBar = new CoverActionBarStub(getActivity(), vBase)
                .setTitle(R.string.frament_user_notification_controls_crumb_title);
        vControls = (LinearLayout) vBase.findViewById(R.id.fragment_user_notification_controls_container);

        vGeofencingControl = UserNotificationControlStub.inflate(getActivity(), vControls,
                R.string.fragment_user_notifications_geofencing_label,
                new CoverSwitch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CoverSwitch s, boolean isChecked) {
                        // The flag keeps refreshUserProfile from resetting the switch until the
                        // runnable fires. Removing and reposting collapses quick toggles: toggles
                        // at 0 ms and 600 ms give one run at 1600 ms, which reads the final state.
                        mUpdatingGeofenceState = true;
                        vGeofencingControl.getView().removeCallbacks(mUpdateGeofencingRunnable);
                        vGeofencingControl.getView().postDelayed(mUpdateGeofencingRunnable, 1000);
                    }
                });
        vNewRestaurantsControl = UserNotificationControlStub.inflate(getActivity(), vControls,
                R.string.fragment_user_notifications_new_restaurants_label,
                new CoverSwitch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CoverSwitch s, boolean isChecked) {
                        mUpdatingNewRestaurantsState = true;
                        vNewRestaurantsControl.getView().removeCallbacks(mUpdateNewRestaurantsRunnable);
                        // Same debounce as geofencing, with a 500 ms delay.
                        vNewRestaurantsControl.getView().postDelayed(mUpdateNewRestaurantsRunnable, 500);
                    }
                });
        // Same debounce at 500 ms; the control drops its bottom divider because the app-controls
        // section header is added directly after it.
        vZagatEmailOptInControl = UserNotificationControlStub.inflate(getActivity(), vControls,
                R.string.user_settings_zagat_email_opt_in,
                new CoverSwitch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CoverSwitch s, boolean isChecked) {
                        mUpdatingZagatEmailOptInState = true;
                        vZagatEmailOptInControl.getView().removeCallbacks(mUpdateZagatEmailOptInRunnable);
                        vZagatEmailOptInControl.getView().postDelayed(mUpdateZagatEmailOptInRunnable, 500);
                    }
                })
                .hideBottomDivider();

        // The section header separates the server-backed switches above from the app-only switch
        // below.
        vControls.addView(inflateSectionHeader(R.string.fragment_user_notification_controls_app_controls_title));

        vVibrationControl = UserNotificationControlStub.inflate(getActivity(), vControls,
                R.string.user_settings_vibration_enabled,
                new CoverSwitch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CoverSwitch s, boolean isChecked) {
                        TrackingUtils.changePreference("vibrate", isChecked);
                        // Vibration applies at once through SettingsHelper, with no debounce, flag
                        // or server call.
                        SettingsHelper.getInstance(getActivity()).updateShouldNotificationsVibrate(isChecked);
                    }
                });
        // The initial state comes from local settings; false matches what refreshUserProfile
        // passes on its first call, before mLoaded is set.
        vVibrationControl.setChecked(SettingsHelper.getInstance(getActivity()).shouldNotificationsVibrate(), false);

        return vBase;
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs on every start, so returning to the screen redraws from the cache when the
        // cache has a user.
        User cachedUser = NetworkCalls.getUserInfoFromCache();
        if (cachedUser == null) {
            /* Load user data */
            showLoadingScreen(true);
            // restartLoader drops any earlier loader with id 0 and begins a new load.
            getLoaderManager().restartLoader(0, null, this);
        } else {
            /* Get the data from the cache */
            onLoadFinished(null, cachedUser);
        }
    }

    /* Data Loading */

    private User mUser;

    /**
     * Pushes mUser's preferences into the switches, skipping any switch with a change in flight,
     * then marks the screen as loaded.
     */
    private void refreshUserProfile() {
        if (mUser != null && mUser.customer != null) {
            // Geofencing is shown only to beta customers, and its checked state comes from local
            // SettingsHelper, not from the user object.
            vGeofencingControl.setVisibility(mUser.customer.isInLocationTrackingBeta ? View.VISIBLE : View.GONE);
            // Example: after a toggle the flag is true until the runnable runs, then the count is
            // 1 until the receiver fires; only when both clear is the switch overwritten.
            if (mUser.customer.isInLocationTrackingBeta && !mUpdatingGeofenceState && mUpdatingGeofenceCalls <= 0) 
                vGeofencingControl.setChecked(
                        SettingsHelper.getInstance(getActivity()).isGeofencingEnabled(getActivity()), mLoaded);
            // The new-restaurants switch is always visible; only its checked state is guarded.
            if (!mUpdatingNewRestaurantsState && mUpdatingNewRestaurantsCalls <= 0)
                vNewRestaurantsControl.setChecked(mUser.customer.prefNewRestaurants, mLoaded);

            vZagatEmailOptInControl.setVisibility(mUser.customer.reviewsEnabled ? View.VISIBLE : View.GONE);
            // The guard is the same as for the other switches, and no receiver lowers
            // mUpdatingZagatEmailOptInCalls.
            if (!mUpdatingZagatEmailOptInState && mUpdatingZagatEmailOptInCalls <= 0) 
                vZagatEmailOptInControl.setChecked(mUser.customer.prefZagatEmailOptIn, mLoaded);
        }

        // Set even when mUser is null, so only the first call passes false to setChecked and every
        // later call passes true.
        mLoaded = true;
    }

    /* Helpers */

    private View inflateSectionHeader(int title) {
        // Inflating against vControls with attach false gives the header the container's layout
        // params; the caller adds it.
        TextView sectionHeader = (TextView) LayoutInflater.from(getActivity())
                .inflate(R.layout.token_section_header, vControls, false);
        sectionHeader.setBackgroundColor(getResources().getColor(R.color.gray_light));
        sectionHeader.setText(title);
        return sectionHeader;
    }

    /* LoaderCallbacks<User> Implementation */

    @Override
    public Loader<User> onCreateLoader(int id, Bundle args) {
        return new UserProfileLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<User> loader, User data) {
        // Also called directly from onStart and the receivers with a null loader; null data leaves
        // every switch unchanged.
        showLoadingScreen(false);
        mUser = data;
        refreshUserProfile();
    }

    @Override
    public void onLoaderReset(Loader<User> loader) {
    }

    /* Receivers */

    private Runnable mUpdateGeofencingRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared first so the switch can be refreshed again once no call is
            // pending; the state sent is whatever the switch shows now.
            mUpdatingGeofenceState = false;
            boolean isEnabled = vGeofencingControl.isChecked();

            /* Update it on the server */
            OperationDispatch.runOperation(
                    new UserPreferencesGeofencingUpdateOperation(getActivity(), isEnabled));
            // Counted after dispatch and lowered by GeofenceUpdatedReceiver; while it is above
            // zero, refreshes skip this switch.
            mUpdatingGeofenceCalls++;
        }
    };
    private boolean mUpdatingGeofenceState = false;
    private int mUpdatingGeofenceCalls = 0;
    private class GeofenceUpdatedReceiver extends DelayedBroadcastReceiver {

        @Override
        public void onReceiveDelayed(Context context, Intent intent) {
            // Lowered on any reply, then the screen is redrawn from the cached user, which may be
            // null.
            mUpdatingGeofenceCalls--;
            onLoadFinished(null, NetworkCalls.getUserInfoFromCache());
        }

        @Override
        public IntentFilter createFilter() {
            return new IntentFilter("PREF_GEOFENCES_STATE_UPDATED");
        }
    }

    private Runnable mUpdateNewRestaurantsRunnable = new Runnable() {
        @Override
        public void run() {
            // Mirrors the geofencing runnable, using the new-restaurants flag and counter.
            mUpdatingNewRestaurantsState = false;
            boolean isEnabled = vNewRestaurantsControl.isChecked();

            /* Update it on the server */
            OperationDispatch.runOperation(
                    new UserPreferencesNewRestaurantsUpdateOperation(getActivity(), isEnabled));
            mUpdatingNewRestaurantsCalls++;
        }
    };
    private boolean mUpdatingNewRestaurantsState = false;
    private int mUpdatingNewRestaurantsCalls = 0;
    private class NewRestaurantsUpdatedReceiver extends DelayedBroadcastReceiver {

        @Override
        public void onReceiveDelayed(Context context, Intent intent) {
            // Lowered on any reply, then the screen is redrawn from the cache.
            mUpdatingNewRestaurantsCalls--;
            onLoadFinished(null, NetworkCalls.getUserInfoFromCache());
        }

        @Override
        public IntentFilter createFilter() {
            return new IntentFilter("PREF_NEW_RESTAURANTS_STATE_UPDATED");
        }
    }

    private Runnable mUpdateZagatEmailOptInRunnable = new Runnable() {
        @Override
        public void run() {
            // Mirrors the geofencing runnable, using the Zagat opt-in flag and counter.
            mUpdatingZagatEmailOptInState = false;
            boolean isEnabled = vZagatEmailOptInControl.isChecked();

            /* Update it on the server */
            OperationDispatch.runOperation(
                    new UserPreferencesZagatEmailOptInUpdateOperation(getActivity(), isEnabled));
            mUpdatingZagatEmailOptInCalls++;
        }
    };
    private boolean mUpdatingZagatEmailOptInState = false;
    private int mUpdatingZagatEmailOptInCalls = 0;
    /**
     * False only until the first refreshUserProfile call finishes; it is the second argument to
     * every setChecked made there.
     */
    private boolean mLoaded = false;
}
