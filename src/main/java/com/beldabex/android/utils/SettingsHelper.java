package com.beldabex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldabex.android.data.Customer;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;

import java.util.List;

/**
 * A class to facilitate storing information in the shared preferences
 */
public class SettingsHelper {

    public enum Tooltip {
        ReservationDiners,
        RestaurantGeofenceModal
    }

    /**
     * The singleton keeps the context passed on the first getInstance call. The constructor is
     * also public, so separate instances with their own mJustSignedUp flag can exist.
     */
    private static SettingsHelper sSelf;

    // The default shared preferences for this class
    private SharedPreferences mPrefReader;
    /**
     * One editor is held for the instance's lifetime. Each commit or apply writes every edit
     * pending on it, which lets markRestaurantsSeen batch its puts.
     */
    private SharedPreferences.Editor mPrefEditor;
    // Indicates whether the user has just signed up
    private boolean mJustSignedUp = false;

    /**
     * Gets the singleton instance of the helper
     *
     * @param c The {@link android.content.Context} in which to get the instance
     * @return Returns the instance of the {@link com.beldabex.android.utils.SettingsHelper}
     */
    public static synchronized SettingsHelper getInstance(Context c) {
        if (sSelf == null) {
            sSelf = new SettingsHelper(c);
        }

        return sSelf;
    }

    /**
     * Creates or pulls the Default shared preferences for another class to get a reference to them
     *
     * @return Returns the default Shared Preferences
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Creates an editor for the Default shared preferences
     *
     * @return Returns an editor for the default Shared Preferences
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    // Constructor
    public SettingsHelper(Context context) {
        // Initialize the preferences
        mPrefReader = getPreferences(context);
        mPrefEditor = getEditor(context);
    }

    /**
     * Gets the Device Token parse assigns to an Android device
     *
     * @return Returns the Device Token for push notifications set by Parse
     */
    public String getParseDeviceToken() {
        return mPrefReader.getString("PARSE_DEVICE_TOKEN", null);
    }

    /**
     * Sets the Device Token parse assigns to an Android device, allows for push notifications through Parse
     *
     * @param deviceToken The token to set for push notifications through Parse
     */
    public void setParseDeviceToken(String deviceToken) {
        // apply writes asynchronously, unlike the commit calls used elsewhere in this class.
        mPrefEditor.putString("PARSE_DEVICE_TOKEN", deviceToken).apply();
    }

    /**
     * Indicates that the current user has seen the supplied list of restaurants
     *
     * @param restaurants The restaurants to being marked as seen by the user
     */
    public void markRestaurantsSeen(List<Restaurant> restaurants) {

        // get the current user
        User currentUser = NetworkCalls.getUserInfoFromCache();
        // Without a cached user identifier nothing is recorded, and the restaurant objects keep
        // their new flags.
        if (currentUser == null || currentUser.identifier == null) {
            return;
        }

        // The list must be non-null. Only restaurants flagged isNew are written, and both
        // in-memory flags are cleared before saving.
        for (Restaurant restaurant : restaurants) {
            // if the restaurant is marked as new, then save that we've seen it
            if (restaurant.isNew) {
                // mark the restaurant as not new
                restaurant.isNew = false;
                restaurant.isFlaggedNew = false;

                mPrefEditor.putBoolean(getRestaurantPreferenceName(restaurant.identifier, currentUser.identifier), true);
            }
        }

        // apply the restaurants seen
        mPrefEditor.commit();
    }

    public void markRestaurantSeen(Integer restaurantID) {
        // get the current user
        User currentUser = NetworkCalls.getUserInfoFromCache();
        if (currentUser == null || currentUser.identifier == null || restaurantID == null) {
            return;
        }

        // mark the restaurant as seen
        mPrefEditor.putBoolean(getRestaurantPreferenceName(restaurantID, currentUser.identifier), true).commit();
    }

    public boolean wasRestaurantSeen(Integer restaurantID) {
        // get the current user
        User currentUser = NetworkCalls.getUserInfoFromCache();

        // Reports false when there is no user, no user identifier or no restaurant ID.
        return currentUser != null && currentUser.identifier != null && restaurantID != null && mPrefReader.getBoolean(getRestaurantPreferenceName(restaurantID, currentUser.identifier), false);
    }

    private String getRestaurantPreferenceName(int restaurantID, int userID) {
        // Keys are scoped to both restaurant and user, e.g. restaurant 12 and user 7 give
        // "RESTAURANT_12_7".
        return "RESTAURANT_" + restaurantID + "_" + userID;
    }

    /**
     * Indicates whether the user has already seen the onboarding screen to add their first credit card
     *
     * @return Returns true if the user has seen the screen (or it is not applicable), otherwise false
     */
    public boolean hasSeenCreditCardAddScreen() {
        // The key is device-wide, not per user. The validator makes the screen count as seen once
        // the customer has a default card or any card.
        return hasUserSeenPreference("SEEN_CREDIT_CARD_ADD_", false, true, new CustomerValidator() {
            @Override
            public boolean isCustomerValid(Customer customer) {
                return customer.defaultCreditCard == null && (customer.creditCards == null || customer.creditCards.isEmpty());
            }
        });
    }

    /**
     * Resets the state of the user to indicate that they need to see the onboarding credit card screen
     */
    public void markNeedsToSeeCreditCardAddScreen() {
        // Writes false rather than removing the key; that reads the same as the default of false.
        markUserPreference("SEEN_CREDIT_CARD_ADD_", false, false);
    }

    /**
     * Indicates that the user has seen the onboarding screen to add their first credit card
     */
    public void markCreditCardAddScreenSeen() {
        markUserPreference("SEEN_CREDIT_CARD_ADD_", false, true);
    }

    /**
     * Indicates whether the user has seen the referral offer
     */
    public boolean hasSeenInvitationOffer() {
        // A device-wide key, shared by every user on this install.
        return hasUserSeenPreference("SEEN_INVITATION_OFFER", false);
    }

    /**
     * Indicates that the user has seen the invitation offer, so it won't show again
     */
    public void markInvitationOfferSeen() {
        markUserPreference("SEEN_INVITATION_OFFER", false, true);
    }

    /**
     * Resets the state of the invitation offer so that it will show again
     */
    public void resetInvitationOfferSeen() {
        resetUserPreference("SEEN_INVITATION_OFFER", false);
    }

    /**
     * Sets the Sign up Float amount when the user hasn't entered their CC
     */
    public void setSignUpFloatAmount(float signupFloatAmount) {
        mPrefEditor.putFloat("SIGN_UP_FLOAT_AMOUNT", signupFloatAmount).commit();
    }

    /**
     * Gets the Sign up Float amount when the user hasn't entered their CC
     */
    public float getSignUpFloatAmount() {
        return mPrefReader.getFloat("SIGN_UP_FLOAT_AMOUNT", 0f);
    }

    /**
     * Remove the stored float amount associated with sign up
     */
    public void removeSignUpFloat() {
        mPrefEditor.remove("SIGN_UP_FLOAT_AMOUNT").commit();
    }

    /**
     * Sets the Signup credit amount when the user hasn't entered their Cc
     */
    public void setSignUpCredits(float signUpCredits, String signUpCreditsRefferer) {
        mPrefEditor.putFloat("SIGN_UP_CREDITS", signUpCredits).putString("SIGNUP_CREDITS_REFERRER", signUpCreditsRefferer).commit();
    }

    /**
     * Gets the Sign up credit amount when the user hasn't entered their Cc
     */
    public float getSignUpCredits() {
        return mPrefReader.getFloat("SIGN_UP_CREDITS", 0f);
    }

    public String getSignUpCreditsReferrer() {
        return mPrefReader.getString("SIGNUP_CREDITS_REFERRER", null);
    }

    /**
     * Remove the stored credits associated with sign up
     */
    public void removeSignUpCredits() {
        mPrefEditor.remove("SIGN_UP_CREDITS")
                .remove("SIGNUP_CREDITS_REFERRER").commit();
    }

    /**
     * Find out if geofencing enabled for a currently logged in UserInfo
     */
    public boolean isGeofencingEnabled(Context context) {
        // Returns false for an unauthenticated user, whatever value is stored.
        return NetworkCalls.isAuthenticated(context) && mPrefReader.getBoolean("GEOFENCING_ENABLED", false);
    }

    /**
     * A function to set if geofencing is enabled
     * @return true if the are any changes of new values
     */
    public boolean setGeofencingEnabled(boolean isEnabled) {
        boolean anyUpdates = false;
        // Writes only when the value changes, so the return value tells the caller whether
        // anything changed.
        if(mPrefReader.getBoolean("GEOFENCING_ENABLED", false) != isEnabled) {
            anyUpdates = true;
            mPrefEditor.putBoolean("GEOFENCING_ENABLED", isEnabled).commit();
        }
        return anyUpdates;
    }

    /**
     * Gets a random value for this app install.  The value is used to allow for sampling of data
     */
    public int getSamplingValue() {
        // A stored -1 or absent value means unset. A value from 1 to 100 is generated once and
        // persisted, so sampling stays stable for the install.
        int samplingValue = mPrefReader.getInt("TRACKING_SAMPLING_VALUE", -1);
        if (samplingValue < 0) { // Generate a random value if one hasn't been created yet
            samplingValue = NumberUtils.randomInt(1, 100);
            mPrefEditor.putInt("TRACKING_SAMPLING_VALUE", samplingValue).commit();
        }
        return samplingValue;
    }


    /**
     *
     * @return whether the user has seen an explainer screen for how the float function works
     */
    public boolean hasSeenFloatExplainer() {
        // A just-signed-up user counts as having seen it without a preference read. The validator
        // means only float-enabled customers can see it as unseen.
        return mJustSignedUp || hasUserSeenPreference("SEEN_FLOAT_EXPLAINER", new CustomerValidator() {
            @Override
            public boolean isCustomerValid(Customer customer) {
                return customer.isFloatEnabled;
            }
        });
    }

    /**
     * Indicates that the user has seen the float explainer screen
     */
    public void markFloatExplainerSeen() {
        markUserPreference("SEEN_FLOAT_EXPLAINER", true);
        mJustSignedUp = false;
    }

    /**
     * Returns whether the user has just signed up
     */
    public boolean hasJustSignedUp() {
        // Read-and-clear, so a second call returns false until markJustSignedUp runs again.
        boolean justSignedUp = mJustSignedUp;
        mJustSignedUp = false;
        return justSignedUp;
    }

    /**
     * Indicates that this user has just signed up
     */
    public void markJustSignedUp() {
        mJustSignedUp = true;
    }

    /**
     * Indicates if notifications should vibrate
     * @return True if all notifications should vibrate
     */
    public boolean shouldNotificationsVibrate() {
        return mPrefReader.getBoolean("NOTIFICATIONS_SHOULD_VIBRATE", true);
    }

    /**
     * Sets the preference as to if notifications should vibrate
     * @param shouldVibrate True if the notifications should vibrate
     */
    public void updateShouldNotificationsVibrate(boolean shouldVibrate) {
        mPrefEditor.putBoolean("NOTIFICATIONS_SHOULD_VIBRATE", shouldVibrate).commit();
    }

    /**
     * Returns whether a tooltip has been seen and marks it as seen
     * @param tooltip The tooltip to check and mark as having been seen
     */
    public boolean hasSeenTooltip(Tooltip tooltip) {

        // With no cached user the tooltip is reported as seen and nothing is written.
        User user = NetworkCalls.getUserInfoFromCache();
        if (user == null || user.identifier == null) {
            return true;
        }

        String prefName = getTooltipPreferenceName(tooltip);
        if (prefName == null) {
            return true;
        }
        else {
            // Checking also marks. The first call returns false and records the tooltip, and later
            // calls return true.
            boolean hasSeen = mPrefReader.getBoolean(prefName, false);
            if (!hasSeen) {
                mPrefEditor.putBoolean(prefName, true).commit();
            }

            return hasSeen;
        }

    }

    private String getTooltipPreferenceName(Tooltip tooltip) {
        switch (tooltip) {
            case ReservationDiners:
                return "TOOLTIP_SEEN_RESERVATION_DINERS";
            case RestaurantGeofenceModal:
                return "TOOLTIP_SEEN_RESTAURANT_GEOFENCE_MODAL";
            default:
                return null;
        }
    }


    // region Prefs Shared Helper Methods

    /**
     * Determines whether the user has marked as seen a particular preference key
     *
     * @param key                       The key to check for
     * @param isCurrentCustomerSpecific Flag indicating whether the preference is user-specific
     * @return Returns true if the key is marked as true, false otherwise
     */
    public boolean hasUserSeenPreference(String key, boolean isCurrentCustomerSpecific) {
        return hasUserSeenPreference(key, isCurrentCustomerSpecific, false, null);
    }

    /**
     * Determines whether the user has complete a preference
     * For example, display to user until they've added credit card
     *
     * @param key     The key to check for
     * @param validator Validator that indicates whether user is valid for changing preference
     * @return Returns true if the key is marked as true or doesn't match validator, false otherwise
     */
    public boolean hasUserSeenPreference(String key, CustomerValidator validator) {
        return hasUserSeenPreference(key, true, false, validator);
    }

    /**
     * Determines whether the user has marked as seen a particular preference key
     *
     * @param key                       The key to check for
     * @param isCurrentCustomerSpecific Flag indicating whether the preference is user-specific
     * @param defaultValue              The value to return if the preference isn't set yet
     * @param validator                Validator that indicates whether user is valid for changing preference (if null, user is always valid)
     * @return Returns true if the key is marked as true, false otherwise
     */
    public boolean hasUserSeenPreference(String key, boolean isCurrentCustomerSpecific, boolean defaultValue, CustomerValidator validator) {

        // Every early return reports true, which suppresses the screen. This covers no user, no
        // customer, a blocked or suspended customer, or a failed validator.
        User currentUser = NetworkCalls.getUserInfoFromCache();
        if (currentUser == null || currentUser.identifier == null) {
            return true;
        }

        if (currentUser.customer == null || currentUser.customer.isBlockedOrSuspended()) {
            return true;
        }

        if (validator != null && !validator.isCustomerValid(currentUser.customer)) {
            return true;
        }

        // Customer-specific keys append the user identifier, e.g. "SEEN_FLOAT_EXPLAINER" for user
        // 7 becomes "SEEN_FLOAT_EXPLAINER_7".
        String keyString = isCurrentCustomerSpecific ? key + "_" + currentUser.identifier : key;
        return mPrefReader.getBoolean(keyString, defaultValue);
    }

    /**
     * Marks a particular preference as seen for the current user
     *
     * @param key     The key to mark as seen
     * @param seenVal The value to mark as seen (true or false)
     */
    public void markUserPreference(String key, boolean seenVal) {
        markUserPreference(key, true, seenVal);
    }

    /**
     * Marks a particular preference as seen for the current user
     *
     * @param key                       The key to mark as seen
     * @param isCurrentCustomerSpecific Flag indicating whether the preference is user-specific
     * @param seenVal                   The value to mark as seen (true or false)
     */
    public void markUserPreference(String key, boolean isCurrentCustomerSpecific, boolean seenVal) {
        // With no cached user a customer-specific mark is dropped, while device-wide keys are
        // written regardless.
        if (isCurrentCustomerSpecific) {
            User currentUser = NetworkCalls.getUserInfoFromCache();
            if (currentUser == null || currentUser.identifier == null) {
                return;
            }
            key = key + "_" + currentUser.identifier;
        }

        mPrefEditor.putBoolean(key, seenVal).commit();
    }

    /**
     * Resets (removes) a particular preference for the current user
     *
     * @param key                       The key for the user preference to reset
     * @param isCurrentCustomerSpecific Flag indicating whether the preference is user-specific
     */
    public void resetUserPreference(String key, boolean isCurrentCustomerSpecific) {
        if (isCurrentCustomerSpecific) {
            User currentUser = NetworkCalls.getUserInfoFromCache();
            if (currentUser == null || currentUser.identifier == null) {
                return;
            }
            key = key + "_" + currentUser.identifier;
        }

        // Removing the key makes later reads return the caller's default value again.
        mPrefEditor.remove(key).commit();
    }
    // endregion

    /**
     * An interface to validate a customer
     * Used for checking if a preference need to me marked
     */
    private static interface CustomerValidator {
        /**
         * Returning false makes hasUserSeenPreference treat the preference as already seen.
         */
        public boolean isCustomerValid(Customer customer);
    }

}
