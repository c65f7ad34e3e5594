/*
 * Static helpers that turn app actions into named Segment analytics events, each public event
 * method building an immutable property map and passing it to the private track method. track does
 * nothing unless the cached sampling value allows tracking. Otherwise it merges the event
 * properties with account-wide properties read from the cached user and data cache, has the
 * analytics client identify the current tracking ID when needed, and sends the event. Search
 * events go through a shared Handler and two reusable Runnables, so only the last query of a quick
 * burst is sent. The value helpers replace null inputs with -1, false or an empty string, since
 * Guava's ImmutableMap builder rejects null values.
 */
package com.beldabex.android.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.beldabex.android.CoverApplication;
import com.beldabex.android.data.Customer;
import com.beldabex.android.data.Offer;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import java.util.List;
import java.util.Map;

public class TrackingUtils {

    // Event methods

    // onboarding_viewed
    public static void onboardingViewedPage(int number) {
        // Builds the page label from the number, e.g. 3 gives "page_3", and shares the Onboarding
        // Viewed event with the named pages below.
        onboardingViewed("page_" + number);
    }

    public static void onboardingViewedPhoneNumber() {
        onboardingViewed("phone_number");
    }
    public static void onboardingViewedPhoneVerification() {
        onboardingViewed("phone_verification");
    }

    public static void onboardingViewedEmailVerification() {
        onboardingViewed("email_verification");
    }

    /**
     * safeString turns a null page into "" because the ImmutableMap builder throws on a null
     * value.
     */
    public static void onboardingViewed(String page) {
        track("Onboarding Viewed", ImmutableMap.builder()
        .put("page", safeString(page))
        .build());
    }

    // location_gate
    public static void locationGate(String country, Integer regionID) {
        // A null region ID is sent as -1 via safeInt. When a customer is cached, track later
        // overwrites region_id with the data cache's region, because general properties are merged
        // after the event's own.
        track("Location Gate", ImmutableMap.builder()
        .put("country", safeString(country))
        .put("region_id", safeInt(regionID))
        .build());
    }

    // onboarding_action
    public static void onboardingActionResentVerificationCode() {
        onboardingAction("resent_verification_code");
    }

    public static void onboardingActionBackToPhoneScreen() {
        onboardingAction("back_to_phone_screen");
    }

    public static void onboardingAction(String action) {
        track("Onboarding Action", ImmutableMap.builder()
        .put("action", safeString(action))
        .build());
    }

    // verified_phone
    public static void verifiedPhone(boolean fromLink, boolean hadAccount) {
        // fromLink true maps to "link", otherwise "manual".
        track("Verified Phone", ImmutableMap.builder()
        .put("source", fromLink ? "link" : "manual")
        .put("had_account", hadAccount)
        .build());
    }

    // onboarding_profile
    public static void onboardingProfile(boolean nameAutoFilled, boolean emailAutoFilled, boolean avatarAutoFilled) {
        track("Onboarding Profile", ImmutableMap.builder()
        .put("name_auto_filled", nameAutoFilled)
        .put("email_auto_filled", emailAutoFilled)
        .put("avatar_auto_filled", avatarAutoFilled)
        .build());
    }

    // signed_up
    public static void signedUp(boolean nameAutoFilled, boolean nameEdited, boolean emailAutoFilled,
            boolean emailEdited, boolean avatarAutoFilled, boolean avatarEdited, boolean fromContacts, boolean inviteTraitsFilled) {
        // auto_fill_source is "contacts" when fromContacts is true and "facebook" otherwise;
        // inviteTraitsFilled is sent under was_floated.
        track("Signed Up", ImmutableMap.builder()
        .put("name_auto_filled", nameAutoFilled)
        .put("name_edited", nameEdited)
        .put("email_auto_filled", emailAutoFilled)
        .put("email_edited", emailEdited)
        .put("avatar_auto_filled", avatarAutoFilled)
        .put("avatar_edited", avatarEdited)
        .put("auto_fill_source", fromContacts ? "contacts" : "facebook")
        .put("was_floated", inviteTraitsFilled)
        .build());

        // Sent through FacebookUtils after the analytics event, on every call.
        FacebookUtils.trackEvent("fb_mobile_complete_registration");
    }

    // onboarding_add_card
    public static void onboardingAddCard(boolean skipped, boolean adding) {
        // The adding flag is sent under the had_credit key.
        track("Onboarding Add Card", ImmutableMap.builder()
                .put("skipped", skipped)
                .put("had_credit", adding)
                .build());
    }


    // Discovery

    // discovery_action

    public static void discoveryActionSave(String source, Restaurant restaurant) {
        discoveryAction("save", source, restaurant);
    }

    public static void discoveryActionMap(String source, Restaurant restaurant) {
        discoveryAction("map", source, restaurant);
    }

    public static void discoveryActionCall(String source, Restaurant restaurant) {
        discoveryAction("call", source, restaurant);
    }


    // restaurant

    public static void discoveryActionDineHere(Restaurant restaurant) {
        // All three restaurant-page actions pass "dine_here" as their source.
        discoveryAction("dine_here", "dine_here", restaurant);
    }

    public static void discoveryActionProfile(Restaurant restaurant) {
        discoveryAction("profile", "dine_here", restaurant);
    }

    public static void discoveryActionOtherRestaurants(Restaurant restaurant) {
        discoveryAction("other_restaurants", "dine_here", restaurant);
    }


    // all

    private static void discoveryAction(String action, String source, Restaurant restaurant) {
        // merchantID and merchantName fall back to -1 and "" when the restaurant is null or lacks
        // the field, so a missing restaurant still sends the event.
        track("Discovery Action", ImmutableMap.builder()
        .put("action", safeString(action))
        .put("source", safeString(source))
        .put("merchant_id", merchantID(restaurant))
        .put("merchant_name", merchantName(restaurant))
        .build());
    }


    // Restaurants Search

    public static void restaurantSearch(String query, int num_results) {
        // Debounce: the pending post is removed before the shared runnable's fields are replaced
        // and reposted, so at most one search event is queued. E.g. calls with "p", "pi", "piz"
        // 100 ms apart send only "piz", 350 ms after the last call. Without the cancel the same
        // runnable would be queued several times and fire once per post, each time with the latest
        // query.
        restaurantSearchCancel();
        sRestaurantSearchRunnable.update(query, num_results);
        sRateLimiter.postDelayed(sRestaurantSearchRunnable, MIN_EVENT_DELAY);
    }

    /**
     * Drops the queued search event if its delay has not yet passed; an event that already ran is
     * unaffected.
     */
    public static void restaurantSearchCancel() {
        sRateLimiter.removeCallbacks(sRestaurantSearchRunnable);
    }


    // Restaurant Viewed
    public static void restaurantViewed(Restaurant restaurant, boolean fromGPS) {
        // at_restaurant is true when the restaurant is under 300 meters away, as decided by
        // atMerchant.
        track("Restaurant Viewed", ImmutableMap.builder()
        .put("merchant_name", merchantName(restaurant))
        .put("merchant_id", merchantID(restaurant))
        .put("source", fromGPS ? "gps" : "other_restaurants")
        .put("at_restaurant", atMerchant(restaurant))
        .build());
    }


    // requested_table
    public static void requestedTable(boolean isOwner, Restaurant restaurant, boolean isOpenTable) {
        // isOwner selects "created" versus "joined"; source is always "client" here.
        track("Requested Table", ImmutableMap.builder()
        .put("action", isOwner ? "created" : "joined")
        .put("merchant_name", merchantName(restaurant))
        .put("merchant_id", merchantID(restaurant))
        .put("source", "client")
        .put("open_reservation", isOpenTable)
        .build());

        FacebookUtils.trackEvent("fb_mobile_initiated_checkout");
    }

    // Actions in the table page

    // table_action

    public static void tableActionDid(Reservation reservation) {
        tableAction("did", reservation);
    }

    public static void tableActionReceipt(Reservation reservation) {
        tableAction("receipt", reservation);
    }

    public static void tableActionSplit(Reservation reservation) {
        tableAction("split", reservation);
    }

    public static void tableActionInviteDrawer(Reservation reservation) {
        tableAction("invite_drawer", reservation);
    }

    public static void tableActionTip(Reservation reservation) {
        tableAction("tip", reservation);
    }

    public static void tableActionPayment(Reservation reservation) {
        tableAction("payment", reservation);
    }

    public static void tableActionAddGuest(Reservation reservation) {
        tableAction("add_guest", reservation);
    }

    public static void tableActionRemoveGuest(Reservation reservation) {
        tableAction("remove_guest", reservation);
    }

    public static void tableActionBackButton(Reservation reservation) {
        tableAction("back_button", reservation);
    }

    private static void tableAction(String action, Reservation reservation) {
        // source is "post_submission" when the reservation is BillSubmitted or Finished, and
        // "in_meal" otherwise, including for a null reservation.
        track("Table Action", ImmutableMap.builder()
        .put("action", safeString(action))
        .put("merchant_name", merchantName(reservation))
        .put("merchant_id", merchantID(reservation))
        .put("reservation_id", reservationID(reservation))
        .put("source", reservationBillSubmitted(reservation) ? "post_submission" : "in_meal")
        .build());
    }


    // Invite Search

    public static void inviteSearch(String query, Reservation reservation) {
        // Same debounce as restaurantSearch but with its own runnable, so a pending restaurant
        // search and a pending invite search do not cancel each other.
        inviteSearchCancel();
        sInviteSearchRunnable.update(query, reservation);
        sRateLimiter.postDelayed(sInviteSearchRunnable, MIN_EVENT_DELAY);
    }

    public static void inviteSearchCancel() {
        sRateLimiter.removeCallbacks(sInviteSearchRunnable);
    }

    // invite_sent
    public static void inviteSent(int numInvites, int numCoverInvites, Reservation reservation) {
        // offer_id comes from the cached user's offer rather than from the reservation, and is -1
        // when none is cached.
        track("Invite Sent", ImmutableMap.builder()
        .put("number_sent", numInvites)
        .put("number_on_cover", numCoverInvites)
        .put("offer_id", offerID())
        .put("merchant_name", merchantName(reservation))
        .put("merchant_id", merchantID(reservation))
        .put("reservation_id", reservationID(reservation))
        .build());
    }

    // remove_invited
    public static void removeInvited(Reservation reservation, boolean invitationAccepted, boolean invitedAsFloat, boolean invitedAsCustomer) {
        track("Remove Invited", ImmutableMap.builder()
        .put("merchant_name", merchantName(reservation))
        .put("merchant_id", merchantID(reservation))
        .put("reservation_id", reservationID(reservation))
        .put("floated", invitedAsFloat)
        .put("has_account", invitedAsCustomer)
        .put("invitation_accepted", invitationAccepted)
        .build());
    }

    // left_reservation
    public static void leftReservation(Reservation reservation) {
        // table_creator compares the reservation's creator with the cached user's customer; it is
        // false when either is missing.
        track("Left Reservation", ImmutableMap.builder()
        .put("merchant_name", merchantName(reservation))
        .put("merchant_id", merchantID(reservation))
        .put("reservation_id", reservationID(reservation))
        .put("table_creator", reservationIsTableCreator(reservation))
        .build());
    }


    /* Actions in the rating page */
    // rating_prompt
    public static void ratingPrompt(String source, Restaurant restaurant, boolean enabled, String age) {
        // The age argument is sent under merchant_category.
        track("Rating Prompt", ImmutableMap.builder()
        .put("source", safeString(source))
        .put("merchant_name", merchantName(restaurant))
        .put("merchant_id", merchantID(restaurant))
        .put("can_skip", enabled)
        .put("merchant_category", safeString(age))
        .build());
    }

    // submitted_rating

    public static void submittedRating(String source, Restaurant restaurant, boolean enabled, int estimatePartySize, int partyRate, int foodRate, int atmosphereRate, int serviceRate, int decorRate, String age) {
        // The partyRate argument is sent as party_size, next to estimated_party_size.
        track("Submitted Rating", ImmutableMap.builder()
        .put("source", safeString(source))
        .put("merchant_name", merchantName(restaurant))
        .put("merchant_id", merchantID(restaurant))
        .put("can_skip", enabled)
        .put("estimated_party_size", estimatePartySize)
        .put("party_size", partyRate)
        .put("food_rating", foodRate)
        .put("atmosphere_rating", atmosphereRate)
        .put("service_rating", serviceRate)
        .put("decor_rating", decorRate)
        .put("merchant_category", safeString(age))
        .build());
    }

    // skip_rating
    public static void skipRating(String source, Restaurant restaurant, String age) {
        track("Skip Rating", ImmutableMap.builder()
        .put("source", safeString(source))
        .put("merchant_name", merchantName(restaurant))
        .put("merchant_id", merchantID(restaurant))
        .put("merchant_category", safeString(age))
        .build());
    }

    // Actions in the account tabs - primary actions

    // account_action

    public static void accountActionEditAvatar() {
        accountAction("edit_avatar");
    }

    public static void accountActionEditEmail() {
        accountAction("edit_email");
    }

    public static void accountActionRequestChange() {
        accountAction("request_change");
    }

    public static void accountActionAddCard() {
        accountAction("add_card");
    }

    public static void accountActionManagePaymanets() {
        accountAction("manage_payments");
    }

    public static void accountActionEditTip() {
        accountAction("edit_tip");
    }

    public static void accountActionAddCredits() {
        accountAction("add_credits");
    }

    public static void accountActionShare() {
        accountAction("share");
    }

    public static void accountActionEditNotifications() {
        accountAction("edit_notifications");
    }

    public static void accountActionEmailSupport() {
        accountAction("email_support");
    }

    public static void accountActionLogOut() {
        accountAction("log_out");
    }

    private static void accountAction(String action) {
        track("Account Action", ImmutableMap.builder()
        .put("action", safeString(action))
        .build());
    }


    // Account Actions - specific actions

    // changed_email
    public static void changedEmail() {
        // No event-specific properties; only the general ones from generalProperties are attached.
        track("Changed Email");
    }

    // delete_payment_method
    public static void deletePaymentMethod() {
        track("Delete Payment Method");
    }

    // submit_credit_code
    public static void submitCreditCode(boolean success, String discountCode) {
        // The code is sent as entered under "code", with null turned into "".
        track("Submit Credit Code", ImmutableMap.builder()
        .put("successful", success)
        .put("code", safeString(discountCode))
        .build());
    }

    // change_preference
    public static void changePreference(String name, boolean enabled) {
        track("Change Preference", ImmutableMap.builder()
        .put("name", safeString(name))
        .put("enabled", enabled)
        .build());
    }

    // avatar_updated
    public static void avatarUpdated(String source, boolean wasDefault) {
        // wasDefault is sent under the had_avatar key.
        track("Avatar Updated", ImmutableMap.builder()
        .put("source", safeString(source))
        .put("had_avatar", wasDefault)
        .build());
    }

    // Sharing

    public static void sharingPromo(String source) {
        track("Sharing Promo", ImmutableMap.builder()
        .put("source", safeString(source))
        .put("offer_id", offerID())
        .build());
    }

    public static void sharingAction(String sharingSource, String shareType) {
        track("Sharing Action", ImmutableMap.builder()
        .put("source", safeString(sharingSource))
        .put("offer_id", offerID())
        .put("type", safeString(shareType))
        .build());
    }


    // change_tip
    public static void changeTip(Float oldPercentage, Float newPercentage, Float oldAmount, Float newAmount, String source, Reservation reservation) {
        // Null amounts or percentages become -1f, so a missing old or new tip still sends the
        // event.
        track("Change Tip", ImmutableMap.builder()
        .put("old_tip_percent", safeFloat(oldPercentage))
        .put("new_tip_percent", safeFloat(newPercentage))
        .put("old_tip_amount", safeFloat(oldAmount))
        .put("new_tip_amount", safeFloat(newAmount))
        .put("source", safeString(source))
        .put("reservation_id", reservationID(reservation))
        .build());
    }

    // change_payment
    public static void changePayment(Reservation reservation, boolean changedCard, String creditCardType) {
        // The creditCardType argument becomes the source property.
        track("Change Payment", ImmutableMap.builder()
        .put("merchant_name", merchantName(reservation))
        .put("merchant_id", merchantID(reservation))
        .put("reservation_id", reservationID(reservation))
        .put("new_card", changedCard)
        .put("source", safeString(creditCardType))
        .build());
    }

    // add_card
    public static void addCard(String source, Reservation reservation) {
        track("Add Card", ImmutableMap.builder()
        .put("source", safeString(source))
                .put("reservation_id", reservationID(reservation))
        .build());
    }

    // app_open
    public static void appOpen(String source) {
        track("App Open", ImmutableMap.builder()
        .put("source", safeString(source))
        .build());

        // Also reported through FacebookUtils under the same "App Open" name.
        FacebookUtils.trackEvent("App Open");
    }

    // promotion
    public static void promotionFloat(String source) {
        // Supplies "float" as the promotion name.
        promotion("float", source);
    }

    private static void promotion(String name, String source) {
        track("Promotion", ImmutableMap.builder()
        .put("name", name)
        .put("source", source)
        .build());
    }

    // contacts
    public static void contacts(int numContacts, int coverContacts) {
        // The same map serves as event properties and as user traits, so the counts are both
        // tracked as an event and stored on the user profile.
        ImmutableMap<Object, Object> traits = ImmutableMap.builder()
        .put("num_contacts", numContacts)
        .put("num_cover_contacts", coverContacts)
        .build();

        track("Contacts", traits);
        // Runs after track; both check the sampling value on their own.
        saveProperties(traits);
    }
    //////////////////////////////////////////////////////////////////////////////////
    /////////////////////////// HELPER METHODS ///////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////

    private static String sCurrentIdentity;
    /**
     * -1 marks the value as not yet read; getSamplingValue loads it from settings on first use.
     */
    private static int sSamplingValue = -1;
    /**
     * new Handler() binds to the looper of the thread that first initializes this class, so the
     * search runnables run on that thread.
     */
    private static Handler sRateLimiter = new Handler();
    /**
     * Quiet period in milliseconds a search must stay unchanged before its event is sent.
     */
    private static long MIN_EVENT_DELAY = 350;

    /**
     * One shared instance per search type, so removeCallbacks can find and drop the queued post by
     * identity.
     */
    private static RestaurantSearchRunnable sRestaurantSearchRunnable = new RestaurantSearchRunnable();
    private static InviteSearchRunnable sInviteSearchRunnable = new InviteSearchRunnable();

    /**
     * Holds the latest query and result count; update overwrites them and run reads them when the
     * delay expires, so the sent values are whatever update stored last.
     */
    private static class RestaurantSearchRunnable implements Runnable {

        private String query;
        private int numResults;

        public void update(String query, int numResults) {
            this.query = query;
            this.numResults = numResults;
        }

        @Override
        public void run() {
            track("Restaurants Search", ImmutableMap.builder()
            .put("query", safeString(query))
            .put("num_results", numResults)
            .build());
        }
    }

    /**
     * Same pattern for invite searches, keeping the reservation so run can derive the merchant and
     * reservation IDs when it fires.
     */
    private static class InviteSearchRunnable implements Runnable {

        private String query;
        private Reservation reservation;

        public void update(String query, Reservation reservation) {
            this.query = query;
            this.reservation = reservation;
        }

        @Override
        public void run() {
            track("Invite Search", ImmutableMap.builder()
            .put("query", safeString(query))
            .put("merchant_name", merchantName(reservation))
            .put("merchant_id", merchantID(reservation))
            .put("reservation_id", reservationID(reservation))
            .build());
        }
    }

    ////////////////////////////////////
    // Tracking Property Value Helpers
    ////////////////////////////////////

    public static int safeInt(Integer i) {
        // null maps to -1 so IDs and counts stay numeric in the event.
        return i != null ? i.intValue() : -1;
    }

    public static float safeFloat(Float f) {
        return f != null ? f.floatValue() : -1f;
    }

    public static String safeString(String str) {
        // null maps to "" since ImmutableMap rejects null values.
        return str != null ? str : "";
    }

    public static String merchantName(Reservation reservation) {
        // Resolves through the reservation's restaurant; a null reservation passes null on and
        // yields "".
        return merchantName(reservation != null ? reservation.restaurant : null);
    }

    public static int merchantID(Reservation reservation) {
        return merchantID(reservation != null ? reservation.restaurant : null);
    }

    public static int reservationID(Reservation reservation) {
        // -1 when the reservation or its identifier is null, else the unboxed identifier.
        return reservation != null && reservation.identifier != null ? reservation.identifier : -1;
    }

    public static boolean reservationBillSubmitted(Reservation reservation) {
        return reservation != null && reservation.isInState(Reservation.ReservationState.BillSubmitted,
                Reservation.ReservationState.Finished);
    }

    public static boolean reservationIsTableCreator(Reservation reservation) {
        User user = NetworkCalls.getUserInfoFromCache();
        Customer current = user != null ? user.customer : null;
        // Uses equals on createdBy.self against the cached customer; a null at any step yields
        // false instead of throwing.
        return current != null && reservation != null && reservation.createdBy != null && reservation.createdBy.self.equals(current);
    }

    public static String merchantName(Restaurant restaurant) {
        // An empty name is treated like a missing one and yields "".
        return restaurant != null && !TextUtils.isEmpty(restaurant.name) ? restaurant.name : "";
    }

    public static int merchantID(Restaurant restaurant) {
        return restaurant != null && restaurant.identifier != null ? restaurant.identifier : -1;
    }

    public static boolean atMerchant(Restaurant restaurant) {
        // Strict bound: 299 meters counts as at the restaurant, 300 does not. A null restaurant
        // yields false.
        return restaurant != null && restaurant.distanceInMeters < 300;
    }

    public static int offerID() {
        User user = NetworkCalls.getUserInfoFromCache();
        Offer offer = user != null && user.customer != null ? user.customer.offer : null;
        // -1 when no user, customer or offer is cached.
        return offer != null ? offer.mID : -1;
    }


    private static boolean isUserBeingTracked() {
        // Only sampling values of 100 or less are tracked; e.g. 42 tracks, while 101 stops all
        // events and trait saves.
        int tracking = getSamplingValue();
        return tracking <= 100;
    }

    private static int getSamplingValue() {
        // The cached value is reused only once it is non-negative; a negative stored value keeps
        // the cache unset, so settings are read again on every call and the user counts as
        // tracked.
        if (sSamplingValue < 0) {
            SettingsHelper sharedPreferences = SettingsHelper.getInstance(CoverApplication.getContext());
            sSamplingValue = sharedPreferences.getSamplingValue();
        }
        return sSamplingValue;
    }

    /**
     * identify is called only when the tracking ID differs from the last one sent, so a switch of
     * user re-identifies before the next event. sCurrentIdentity is set only after identify
     * returns, so if identify throws (a null ID is rejected) the next event tries again.
     */
    private static Analytics getAnalytics(Context context) {
        // Runs before every tracked event, so a change of cached user is picked up on the next
        // event. The ID is compared with StringUtils.areEqual against the last one identified.
        Analytics analytics = Analytics.with(context);
        String trackingID = getTrackingID();
        if (!StringUtils.areEqual(trackingID, sCurrentIdentity)) {
            try {
                analytics.identify(trackingID);
                sCurrentIdentity = trackingID;
            } catch (NullPointerException | IllegalArgumentException e) {
                // Analytics rejects a null ID (no user is cached after a logout).
                e.printStackTrace();
            }
        }

        Log.w("TrackingUtils", "trackingID = " + trackingID);
        return analytics;
    }

    private static String getTrackingID() {
        User currentUser = NetworkCalls.getUserInfoFromCache();
        // An empty tracking ID is treated the same as a missing one, so an empty string is never
        // passed on to identify.
        return (currentUser != null && !TextUtils.isEmpty(currentUser.trackingID)) ? currentUser.trackingID : null; // null when the user has no tracking ID
    }

    // Helper methods

    private static void saveProperties(Map<Object, Object> properties) {
        // Gated by the same sampling check as track.
        if (isUserBeingTracked()) {
            Traits traits = new Traits();

            Log.w("TrackingUtils", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            Log.w("TrackingUtils","SAVING PROPERTIES");
            if (properties != null) {
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    Log.w("TrackingUtils",entry.getKey() + " = " + entry.getValue());
                    if (entry.getValue() != null) {
                        // Null values are skipped; keys are cast to String, which every shown
                        // caller supplies.
                        traits.put((String) entry.getKey(), entry.getValue());
                    }
                }
            }
            // Sends the traits with the current tracking ID directly instead of going through
            // getAnalytics, so sCurrentIdentity is not updated here.
            Analytics.with(CoverApplication.getContext()).identify(getTrackingID(), traits, null);
            Log.w("TrackingUtils", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        }

    }

    private static void track(String eventName) {
        track(eventName, null);
    }

    private static void track(String eventName, Map<Object, Object> properties) {
        // Nothing is logged or sent when the sampling check fails.
        if (isUserBeingTracked()) {

            Log.w("TrackingUtils", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            Log.w("TrackingUtils","TRACKING EVENT");
            Log.w("TrackingUtils",eventName);

            Properties props = new Properties();
            if (properties != null) {
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    Log.w("TrackingUtils",entry.getKey() + " = " + entry.getValue());
                    if (entry.getValue() != null) {
                        // Event properties go in first; null values are skipped, and keys are cast
                        // to String.
                        props.put((String) entry.getKey(), entry.getValue());
                    }
                }
            }
            Log.w("TrackingUtils","~~~~~~~~~~");
            // General properties are added after the event's own, so on a shared key such as
            // region_id the general value wins.
            Properties traits = generalProperties();
            for (Map.Entry<String, Object> entry : traits.entrySet()) {
                Log.w("TrackingUtils",entry.getKey() + " = " + entry.getValue());
                if (entry.getValue() != null) {
                    props.put(entry.getKey(), entry.getValue());
                }
            }
            // getAnalytics re-identifies first if the tracking ID changed since the last identify.
            getAnalytics(CoverApplication.getContext()).track(eventName, props);
            Log.w("TrackingUtils","~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        }
    }

    private static Properties generalProperties() {
        // Stays empty when no customer is cached, so events then carry only their own properties.
        Properties properties = new Properties();

        User current = NetworkCalls.getUserInfoFromCache();
        Customer customer = current != null ? current.customer : null;


        if (customer != null) {
            properties.put("trackable", customer.trackable);
            properties.put("avatar", !TextUtils.isEmpty(customer.avatarUrl));
            properties.put("credit_amount", customer.credits);
            properties.put("region_id", NetworkCalls.getDataCache().getRegionID());

            // card_stored and can_pay both mean at least one stored card; a null list counts as
            // none.
            boolean canPay = customer.creditCards != null && !customer.creditCards.isEmpty();
            properties.put("card_stored", canPay);
            properties.put("can_pay", canPay);

            List<Restaurant> restaurants = NetworkCalls.getDataCache().getLocalRestaurants();
            if (restaurants != null) {
                // Counts bookmarked restaurants in the local cache; e.g. 5 cached with 2
                // bookmarked gives num_merchant_saves = 2. The key is left out when the list is
                // null.
                int numSaved = 0;
                for (Restaurant restaurant : restaurants) {
                    if (restaurant.bookmarked) {
                        ++numSaved;
                    }
                }
                properties.put("num_merchant_saves", numSaved);
            }
        }


        return properties;
    }

    public static void flushAll(Context context) {
        Log.w("TrackingUtils", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        Log.w("TrackingUtils","FLUSHING EVENTS");
        // Not gated by the sampling check, and uses the caller's context rather than the
        // application context.
        Analytics.with(context).flush();
        Log.w("TrackingUtils","~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    }

}
