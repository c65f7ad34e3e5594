/*
 * Turns server JSON into the app's data objects: a user with its customer and reservations,
 * restaurants, bills, payments, tips, offers, invitations, geofences, payment systems and reviews.
 * The builders call one another, so one reservation pulls in its bill, payment, card, customers
 * and merchant. Small helpers map a missing or JSON-null key to null, zero or false, while a
 * required key read with a plain get throws JSONException. Parsing a customer has side effects: it
 * can dispatch a default-card switch operation and hand geofencing changes to CoverApplication's
 * runOnUIThread. Dates are read as text and parsed with one fixed pattern.
 */
package com.beldabex.android.data;

import android.location.Location;
import android.text.TextUtils;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserCreditCardDefaultSwitchOperation;
import com.beldabex.android.geofencing.CoverGeofence;
import com.beldabex.android.geofencing.GeofenceLog;
import com.beldabex.android.geofencing.GeofenceManager;
import com.beldabex.android.geofencing.GeofenceUpdateReceiver;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.network.PaymentsSystem;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and one private runnable, and keeps no state between calls.
 */
public class JsonAdapter {

    /**
     * The keys id, email_address, name, customer and reservations are required, so a missing one
     * throws.
     */
    public static User userFromJson(JSONObject memberJSONObject) throws JSONException {
        User user = new User();
        user.identifier = memberJSONObject.getInt("id");
        user.trackingID = nullString(memberJSONObject, "tracking_id");
        user.emailAddress = memberJSONObject.getString("email_address");
        user.name = memberJSONObject.getString("name");
        user.customer = customerFromJson(memberJSONObject.getJSONObject("customer"));
        // The customer must be parsed first, because reservations are built as UserReservation
        // objects against it and use it to find which reservation customer is this user.
        user.setReservations(reservationObjectsFromJson(memberJSONObject.getJSONArray("reservations"), user.customer, false));

        return user;
    }

    /**
     * Missing keys get defaults. Because it also runs for every customer inside a reservation or
     * invitation, its card-switch and geofencing side effects can fire several times for one
     * response.
     */
    public static Customer customerFromJson(JSONObject customerJSONObject) throws JSONException {
        Customer result = new Customer();
        result.identifier = customerJSONObject.getInt("id");
        result.name = customerJSONObject.getString("name");
        result.avatarUrl = nullString(customerJSONObject, "avatar_url");

        result.email = nullString(customerJSONObject, "email_address");
        // A missing or null credit_amount leaves credits at 0.0 rather than null.
        Double credits = nullDouble(customerJSONObject, "credit_amount");
        result.credits = 0.0;
        if (credits != null) {
            result.credits = credits;
        }
        result.referrerName = nullString(customerJSONObject, "referrer_name");
        // When phone_number is null or missing, the field keeps whatever Customer starts with
        // instead of being overwritten.
        if (!(customerJSONObject.isNull("phone_number"))) {
            result.phoneNumber = nullString(customerJSONObject, "phone_number");
        }
        if (!customerJSONObject.isNull("default_tip")) {
            result.defaultTip = customerJSONObject.getDouble("default_tip");
        }
        // A missing or null enabled counts as true; only an explicit false disables the customer.
        result.enabled = (customerJSONObject.isNull("enabled") || customerJSONObject.getBoolean("enabled"));
        result.suspended = safeBoolean(customerJSONObject, "suspended");
        result.reviewsEnabled = safeBoolean(customerJSONObject, "reviews_enabled");
        result.promoCode = nullString(customerJSONObject, "promo_code");
        // Only non-null cards with status OK are kept, so Apple Pay cards (null from ccFromJson)
        // and inactive cards are dropped. When credit_cards is null, creditCards is left unset.
        if (!customerJSONObject.isNull("credit_cards")) {
            ArrayList<CreditCard> creditCards = new ArrayList<>();
            JSONArray creditCardsArray = customerJSONObject.getJSONArray("credit_cards");
            for (int i = 0; i < creditCardsArray.length(); i++) {
                CreditCard creditCard = ccFromJson(creditCardsArray.getJSONObject(i));
                if (creditCard != null && creditCard.status == CreditCard.CreditCardStatus.OK) {
                    creditCards.add(creditCard);
                }
            }
            result.creditCards = creditCards;
            // Sorts by identifier, highest first: ids 3, 7, 5 become 7, 5, 3. The list is already
            // stored on result, so the sort shows through that field.
            Collections.sort(creditCards, new Comparator<CreditCard>() {
                @Override
                public int compare(CreditCard lhs, CreditCard rhs) {
                    return rhs.identifier.compareTo(lhs.identifier);
                }
            });
        }
        // A null default (Apple Pay), or a deactivated one while active cards remain, starts a
        // switch operation given this customer. A deactivated default is then dropped and
        // isDefaultCardDisabled set. The operation receives the customer object before that
        // clearing happens.
        if (!customerJSONObject.isNull("default_credit_card")) {
            result.defaultCreditCard = ccFromJson(customerJSONObject.getJSONObject("default_credit_card"));

            if (result.defaultCreditCard == null || (
                    result.defaultCreditCard.status == CreditCard.CreditCardStatus.Deactivated && result.creditCards != null && !result.creditCards.isEmpty())) {
                UserCreditCardDefaultSwitchOperation op = new UserCreditCardDefaultSwitchOperation(CoverApplication.getContext(), result);
                OperationDispatch.runOperation(op);
            }

            if (result.defaultCreditCard != null && result.defaultCreditCard.status == CreditCard.CreditCardStatus.Deactivated) {
                result.defaultCreditCard = null;
                result.isDefaultCardDisabled = true;
            }
        }
        // has is true even for a JSON null value, and safeBoolean then gives false, so a null
        // location_tracking_beta also turns geofencing off. With the key absent, the flag keeps
        // Customer's default and nothing is posted.
        if (customerJSONObject.has("location_tracking_beta")) {
            result.isInLocationTrackingBeta = safeBoolean(customerJSONObject, "location_tracking_beta");
            if (!result.isInLocationTrackingBeta) {
                CoverApplication.getContext().runOnUIThread(new GeofencingUpdateRunnable(false));
            }
        }
        if (!customerJSONObject.isNull("preferences")) {
            JSONObject preferences = customerJSONObject.getJSONObject("preferences");
            // Only beta customers get geofencing set from preferences. A blocked or suspended
            // customer gets false whatever location_tracking_enabled says.
            if (result.isInLocationTrackingBeta) {
                boolean shouldEnable = (!result.isBlockedOrSuspended()) && safeBoolean(preferences, "location_tracking_enabled");
                CoverApplication.getContext().runOnUIThread(new GeofencingUpdateRunnable(shouldEnable));
            }
            result.prefNewRestaurants = safeBoolean(preferences, "notify_new_restaurants");
            result.prefZagatEmailOptIn = safeBoolean(preferences, "zagat_email_opt_in");
        }
        result.createdById = nullInt(customerJSONObject, "created_by_id");
        result.isFloatEnabled = safeBoolean(customerJSONObject, "float_enabled");
        result.isFloated = safeBoolean(customerJSONObject, "is_floated");
        result.canRemove = safeBoolean(customerJSONObject, "can_remove");
        result.trackable = safeBoolean(customerJSONObject, "trackable");

        // offer is only assigned when current_offer is present, so otherwise it keeps Customer's
        // default.
        JSONObject current_offer = nullObject(customerJSONObject, "current_offer");
        if (current_offer != null) {
            result.offer = offerFromJson(current_offer);
        }
        result.referralLink = nullString(customerJSONObject, "referral_url");
        return result;
    }

    /**
     * Returns null for a card whose virtual_card_source is apple_pay, so callers must check for
     * null. Every other key read here is required.
     */
    public static CreditCard ccFromJson(JSONObject ccJsonObject) throws JSONException {
        String virtualCardSource = ccJsonObject.getString("virtual_card_source");
        if ("apple_pay".equals(virtualCardSource)) {
            return null;
        }
        CreditCard result = new CreditCard();
        result.identifier = ccJsonObject.getInt("id");
        result.name = ccJsonObject.getString("name");
        result.brand = ccJsonObject.getString("brand");
        result.expirationMonth = ccJsonObject.getInt("expiration_month");
        result.expirationYear = ccJsonObject.getInt("expiration_year");

        result.lastFour = StringUtils.padStringToLength(ccJsonObject.getString("last_four"), "0", 4);
        // An inactive card becomes Deactivated, which customerFromJson leaves out of the card
        // list.
        if (ccJsonObject.getBoolean("active")) {
            result.status = CreditCard.CreditCardStatus.OK;
        } else {
            result.status = CreditCard.CreditCardStatus.Deactivated;
        }

        return result;

    }


    /**
     * Only id is required; each text field is null when missing.
     */
    public static Offer offerFromJson(JSONObject offer) throws JSONException {
        Offer o = new Offer();
        o.mID = offer.getInt("id");
        o.mHeadline = nullString(offer, "headline");
        o.mMessage = nullString(offer, "message");
        o.mBody = nullString(offer, "body");
        o.smsShareMessage = nullString(offer, "sms_share_message");
        o.emailShareSubject = nullString(offer, "email_share_subject");
        o.emailShareMessage = nullString(offer, "email_share_message");
        o.facebookShareMessage = nullString(offer, "facebook_share_message");
        o.twitterShareMessage = nullString(offer, "twitter_share_message");
        return o;
    }

    /**
     * True when status is inside in any letter case, such as INSIDE. Any other value, such as
     * outside, gives false, and a missing status throws from getString.
     */
    public static boolean inServiceRegionFromJson(JSONObject respJsonObject) throws JSONException {
        String status = respJsonObject.getString("status");
        return status == null || status.equalsIgnoreCase("inside");
    }
    /**
     * merchants is required, and restaurants keep the array's order.
     */
    public static List<Restaurant> restarauntsFromJSON(JSONObject result) throws JSONException {
        JSONArray dataArray = result.getJSONArray("merchants");
        List<Restaurant> restaurants = new ArrayList<>();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject merchantObject = dataArray.getJSONObject(i);
            Restaurant r = restaurantFromJson(merchantObject);
            restaurants.add(r);
        }
        return restaurants;
    }

    /**
     * Parses elements in order. setRestaurant is passed on to choose the Reservation subclass, and
     * me marks which customer is the caller.
     */
    public static List<Reservation> reservationObjectsFromJson(JSONArray array, Customer me, boolean setRestaurant) throws JSONException {
        List<Reservation> reservationList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Reservation reservation = reservationFromJson(o, me, setRestaurant);
            reservationList.add(reservation);
        }

        return reservationList;
    }

    /**
     * A null input gives null, which reservationFromJson relies on when merchant is missing. Only
     * id is required; missing coordinates become 0.0, placing the restaurant at latitude 0,
     * longitude 0.
     */
    public static Restaurant restaurantFromJson(JSONObject restaurantJSONObject) throws JSONException {
        Restaurant result = null;
        if (restaurantJSONObject != null) {
            result = new Restaurant();
            result.identifier = restaurantJSONObject.getInt("id");
            result.acceptsWalkins = safeBoolean(restaurantJSONObject, "accepts_walkins");

            // active and demo are set only when an options object is present; otherwise they keep
            // Restaurant's defaults.
            JSONObject options = nullObject(restaurantJSONObject, "options");
            if (options != null) {
                result.active = safeBoolean(restaurantJSONObject, "active");
                result.demo = safeBoolean(restaurantJSONObject, "demo");
            }
            result.address = nullString(restaurantJSONObject, "address");
            result.bookmarked = safeBoolean(restaurantJSONObject, "saved");
            result.isFlaggedNew = safeBoolean(restaurantJSONObject, "is_new");
            // categoryString is set only for a non-empty categories array.
            JSONArray category = nullArray(restaurantJSONObject, "categories");
            if (category != null && category.length() > 0)
                result.categoryString = parseCategories(category);
            JSONArray metadata = nullArray(restaurantJSONObject, "metadata");
            if (metadata != null) {
                parseMetadata(metadata, result);
            }
            // The provider string only labels the Location; the coordinates are what matter.
            Location l = new Location("json");
            l.setLatitude(safeDouble(restaurantJSONObject, "latitude"));
            l.setLongitude(safeDouble(restaurantJSONObject, "longitude"));
            result.location = l;
            result.name = nullString(restaurantJSONObject, "name");
            result.phone = nullString(restaurantJSONObject, "phone_number");
            result.serviceChargeMessage = nullString(restaurantJSONObject, "service_charge_message");
            result.blurbShort = nullString(restaurantJSONObject, "short_blurb");
            result.isFloatEnabled = safeBoolean(restaurantJSONObject, "float_enabled");

        }


        return result;
    }

    /**
     * Keeps the last food name and the last style name seen and passes them, food first, to
     * StringUtils.join with ", ". Entries of any other type are ignored. Any JSONException yields
     * null instead of throwing.
     */
    public static String parseCategories(JSONArray category) {
        String result = null;
        try {
            String food = "";
            String style = "";
            for (int i = 0; i < category.length(); i++) {
                JSONObject cat = category.getJSONObject(i);
                String type = nullString(cat, "type");
                String name = nullString(cat, "name");
                if ("food".equals(type)) {
                    food = name;
                } else if ("style".equals(type)) {
                    style = name;
                }
            }
            result = StringUtils.join(new String[]{food, style}, ", ");
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Each entry has its own try, so a malformed entry is printed and skipped while later ones
     * still apply. Only hours, price and phone_number are used, and a later entry with the same
     * key overwrites an earlier one.
     */
    public static void parseMetadata(JSONArray metadataJSON, Restaurant restaurant) {
        for (int i = 0; i < metadataJSON.length(); i++) {
            try {
                JSONObject o = metadataJSON.getJSONObject(i);
                String key = getKeyForMetadatum(o);
                if ("hours".equals(key)) {
                    restaurant.metaHours = new RestaurantHours(getStringFromMetadatum(o));
                } else if ("price".equals(key)) {
                    restaurant.metaPrice = getIntFromMetadatum(o);
                } else if ("phone_number".equals(key)) {
                    restaurant.metaPhone = getStringFromMetadatum(o);
                }
            } catch (JSONException | NumberFormatException ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Returns null when key is missing or null, or when reading it fails; the failure is printed,
     * not thrown.
     */
    public static String getKeyForMetadatum(JSONObject o) {
        String s = null;
        try {
            s = nullString(o, "key");
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
        return s;
    }

    /**
     * Same contract as getKeyForMetadatum, but for the value field.
     */
    public static String getStringFromMetadatum(JSONObject o) {
        String s = null;
        try {
            s = nullString(o, "value");
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
        return s;
    }

    /**
     * Gives -1 when value is missing, empty or not an integer: "2" gives 2, while "$$" gives -1.
     */
    public static int getIntFromMetadatum(JSONObject o) {
        int number = -1;
        String s = getStringFromMetadatum(o);
        if (!TextUtils.isEmpty(s)) {
            try {
                number = Integer.parseInt(s);
            } catch (NumberFormatException exc) {
                exc.printStackTrace();
            }
        }
        return number;

    }

    /**
     * Builds a RestaurantReservation when setRestaurant is true, else a UserReservation. The keys
     * created_by, customers and id are required, and me must not be null because its identifier is
     * compared with each customer's.
     */
    public static Reservation reservationFromJson(JSONObject reservationJSONObject, Customer me, boolean setRestaurant) throws JSONException {
        Reservation result;
        if (setRestaurant)
            result = new RestaurantReservation();
        else
            result = new UserReservation();

        JSONObject bjson = nullObject(reservationJSONObject, "bill");
        result.bill = bjson == null ? null : billFromJson(bjson);

        // A top-level payment replaces the payment that billFromJson already took from inside the
        // bill. Without a bill it is ignored.
        if (result.bill != null && !reservationJSONObject.isNull("payment")) {
            JSONObject paymentJson = nullObject(reservationJSONObject, "payment");
            result.bill.payment = paymentFromJson(paymentJson);
        }

        result.cancelledAt = parseNullableDate(reservationJSONObject, "cancelled_at");
        result.checkedInAt = parseNullableDate(reservationJSONObject, "checked_in_at");
        result.createdAt = parseNullableDate(reservationJSONObject, "created_at");

        result.createdBy = new ReservationCustomer(customerFromJson(reservationJSONObject.getJSONObject("created_by")));
        result.partySize = nullInt(reservationJSONObject, "party_size");

        JSONArray customersJsonArray = reservationJSONObject.getJSONArray("customers");
        List<ReservationCustomer> customers = new ArrayList<>();
        for (int i = 0; i < customersJsonArray.length(); i++) {
            customers.add(new ReservationCustomer(customerFromJson(customersJsonArray.getJSONObject(i))));
        }

        // With customers A (id 1) and B (id 2, createdById 1), where me has id 1: A becomes me and
        // pays for itself, then B is added to A.payingFor and B.payedForBy points to A.
        for (ReservationCustomer customer : customers) {
            if (customer.self.identifier.equals(me.identifier)) {
                result.me = customer;
                result.me.payingFor.add(result.me);
            }

            // A guest is linked to the first customer whose identifier equals its createdById.
            // With no match, the guest stays unlinked.
            if (customer.self.createdById != null) {
                for (ReservationCustomer pc : customers) {
                    if (pc.self.identifier.equals(customer.self.createdById)) {
                        addGuestPayingFor(pc, customer);
                        break;
                    }
                }
            }
        }
        result.customers = customers;

        result.identifier = reservationJSONObject.getInt("id");

        // invitations stays unset when pending_invites is missing or null.
        JSONArray invitesJSONArray = nullArray(reservationJSONObject, "pending_invites");
        if (invitesJSONArray != null) {
            NetworkCalls.getDataCache().getContacts();
            List<Invitation> invitations = new ArrayList<>();
            for (int i = 0; i < invitesJSONArray.length(); i++) {
                Invitation invitation = JsonAdapter.invitationFromJSON(invitesJSONArray.getJSONObject(i));
                invitations.add(invitation);
            }

            result.invitations = invitations;
        }


        final String stateString = nullString(reservationJSONObject, "state");
        result.state = Reservation.ReservationState.findByValue(stateString);
        result.serverNotifiedAt = parseNullableDate(reservationJSONObject, "server_notified_at");


        // A Requested reservation that has a server_notified_at time is treated as ToldServer.
        if (result.state == Reservation.ReservationState.Requested && result.serverNotifiedAt != null)
            result.state = Reservation.ReservationState.ToldServer;

        // A missing merchant gives a null restaurant, since restaurantFromJson accepts null.
        result.restaurant = restaurantFromJson(nullObject(reservationJSONObject, "merchant"));

        // The tip comes from the payment nested in the bill, not the top-level payment. It is
        // attached only when fillTip set a type, which needs tip_percent or tip_amount to be
        // present.
        final ReservationTip tip = new ReservationTip();
        if (bjson != null && !bjson.isNull("payment")) {
            JSONObject paymentJson = bjson.getJSONObject("payment");
            fillTip(tip, paymentJson);
        }
        if (tip.type != null)
            result.tip = tip;

        // A missing or null service_charge means the tip is not included.
        final Boolean serviceCharge = nullBoolean(reservationJSONObject, "service_charge");
        result.isTipIncluded = serviceCharge == null ? false : serviceCharge;

        return result;
    }

    /**
     * recipient is optional; when present it is parsed as a full customer, with customerFromJson's
     * side effects.
     */
    public static Invitation invitationFromJSON(JSONObject object) throws JSONException {
        Invitation result = new Invitation();
        result.mID = nullInt(object, "id");
        result.mPhoneNumber = nullString(object, "recipient_phone_number");
        JSONObject user = nullObject(object, "recipient");
        if (user != null) {
            result.mRecipient = customerFromJson(user);
        }

        return result;
    }

    /**
     * Links both directions: pc.payingFor gains the guest, and the guest's payedForBy points back
     * to pc.
     */
    public static void addGuestPayingFor(ReservationCustomer pc, ReservationCustomer customer) {
        pc.payingFor.add(customer);
        customer.payedForBy = pc;
    }

    /**
     * Percent takes precedence for the type, but the amount is still stored. With tip_percent 0.18
     * and tip_amount 9.0 the type is Percent, percent 0.18, amount 9.0. With only tip_amount the
     * type is Amount. With neither key, tip is left untouched.
     */
    private static void fillTip(ReservationTip tip, JSONObject paymentJson) throws JSONException {
        boolean tipPercentApplied = false;
        if (!paymentJson.isNull("tip_percent")) {
            double tipPercent = paymentJson.getDouble("tip_percent");
            tip.type = ReservationTip.ReservationTipType.Percent;
            tip.percent = (float) tipPercent;
            tipPercentApplied = true;
        }
        if (!paymentJson.isNull("tip_amount")) {
            double tipAmount = paymentJson.getDouble("tip_amount");
            if (!tipPercentApplied) {
                tip.type = ReservationTip.ReservationTipType.Amount;
            }
            tip.amount = (float) tipAmount;
        }
    }

    /**
     * Missing tax, amount, meal amount and tip all become 0.
     */
    public static ReservationBill billFromJson(JSONObject reservationBillJSON) throws JSONException {
        ReservationBill result = new ReservationBill();
        result.tax = zeroFloat(reservationBillJSON, "tax_amount");
        result.amount = zeroFloat(reservationBillJSON, "amount");
        result.mealAmount = zeroFloat(reservationBillJSON, "meal_amount");
        result.identifier = nullInt(reservationBillJSON, "id");
        result.tip = zeroFloat(reservationBillJSON, "tip");
        Double secondsToClose = nullDouble(reservationBillJSON, "seconds_to_close");
        // The value is rounded to the nearest int, so 12.6 gives 13, and it stays null when
        // missing.
        result.secondsToClose = secondsToClose == null ? null : (int) Math.round(secondsToClose);

        result.createdAt = parseNullableDate(reservationBillJSON, "created_at");
        result.submittedAt = parseNullableDate(reservationBillJSON, "submitted_at");
        result.expiresAt = parseNullableDate(reservationBillJSON, "expires_at");

        // A payment inside the bill is kept here, though reservationFromJson may replace it with a
        // top-level one.
        JSONObject paymentJson = nullObject(reservationBillJSON, "payment");
        if (paymentJson != null) {
            result.payment = paymentFromJson(paymentJson);
        }

        return result;
    }

    /**
     * amount and credit default to 0, and a tip object is always attached, even when neither tip
     * key is present.
     */
    public static ReservationBillPayment paymentFromJson(JSONObject reservationPaymentJSON) throws JSONException {
        ReservationBillPayment result = new ReservationBillPayment();
        result.amount = zeroFloat(reservationPaymentJSON, "amount");
        result.identifier = nullInt(reservationPaymentJSON, "id");
        result.credit = zeroFloat(reservationPaymentJSON, "credit_amount");
        final ReservationTip tip = new ReservationTip();
        fillTip(tip, reservationPaymentJSON);
        // A percent tip sent without its amount gets the amount it makes of this payment, which
        // getTotal adds.
        if (tip.type == ReservationTip.ReservationTipType.Percent && tip.amount < 0) {
            tip.amount = result.amount * tip.percent;
        }
        result.tip = tip;
        // An Apple Pay card yields a null creditCard, the same as an absent credit_card.
        JSONObject cardJSON = nullObject(reservationPaymentJSON, "credit_card");
        if (cardJSON != null) {
            result.creditCard = ccFromJson(cardJSON);
        }
        return result;
    }

    /**
     * A null object gives null, while a missing or null geofences key gives an empty list.
     */
    public static List<CoverGeofence> geofencesResponseFromJSON(JSONObject object) throws JSONException {
        return object == null
                ? null
                : geofencesFromJSON(nullArray(object, "geofences"));
    }

    public static List<CoverGeofence> geofencesFromJSON(JSONArray array) throws JSONException {
        List<CoverGeofence> geofences = new ArrayList<>();
        if (array != null) {
            // Three id-less geofences receive -2, -3 and -4, in array order.
            int negatives = -2;
            for (int i = 0; i < array.length(); i++) {
                JSONObject geofenceJSON = array.getJSONObject(i);
                if (geofenceJSON != null) {
                    CoverGeofence geofence = geofenceFromJSON(geofenceJSON);
                    // geofences without an id get unique negative ids
                    if (geofence.mID == null) {
                        geofence.mID = negatives--;
                    }

                    geofences.add(geofence);
                }
            }
        }

        return geofences;
    }

    /**
     * Coordinates and radius default to 0 and the flags to false. A missing id stays null so
     * geofencesFromJSON can assign a negative one.
     */
    public static CoverGeofence geofenceFromJSON(JSONObject geofenceJSON) throws JSONException {
        CoverGeofence result = new CoverGeofence();
        result.mID = nullInt(geofenceJSON, "id");

        result.mLatitude = safeDouble(geofenceJSON, "latitude");
        result.mLongitude = safeDouble(geofenceJSON, "longitude");

        result.mRadius = zeroFloat(geofenceJSON, "radius");

        result.mRefreshOnEnter = safeBoolean(geofenceJSON, "refresh_on_enter");
        result.mRefreshOnExit = safeBoolean(geofenceJSON, "refresh_on_exit");

        result.mNotifyOnEnter = safeBoolean(geofenceJSON, "notify_on_enter");
        result.mNotifyOnExit = safeBoolean(geofenceJSON, "notify_on_exit");
        return result;
    }

    /**
     * payments_systems is required. Strings for which PaymentsSystem.fromString returns null are
     * skipped.
     */
    public static List<PaymentsSystem> paymentsSystemsFromJSON(JSONObject object) throws JSONException {
        List<PaymentsSystem> result = new ArrayList<>();

        JSONArray paymentsSystemsArray = object.getJSONArray("payments_systems");
        for (int i = 0; i < paymentsSystemsArray.length(); i++) {
            String stringValue = paymentsSystemsArray.getString(i);
            PaymentsSystem value = PaymentsSystem.fromString(stringValue);
            if (value != null) {
                result.add(value);
            }
        }

        return result;
    }


    /**
     * merchant is required; party_size defaults to 0 and paid_amount to 0.0.
     */
    public static Review reviewFromJSON(JSONObject object) throws JSONException {
        Review result = new Review();
        result.mID = nullInt(object, "id");
        result.mRestaurant = restaurantFromJson(object.getJSONObject("merchant"));
        result.mBillTotal = safeDouble(object, "paid_amount");
        result.mPartySize = zeroInt(object, "party_size");
        result.mDate = parseNullableDate(object, "meal_date");
        result.mCanSkip = safeBoolean(object, "can_skip");
        result.mShowEmailOptIn = safeBoolean(object, "show_email_opt_in");
        result.mMerchantCategory = Review.MerchantCategory.fromString(nullString(object, "zagat_category"));

        return result;
    }

    /**
     * These helpers treat a missing key and a JSON null alike through isNull. A present value of
     * the wrong type still throws JSONException from the getter.
     */
    public static float zeroFloat(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? 0 : (float) object.getDouble(key);
    }

    public static int zeroInt(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? 0 : object.getInt(key);
    }

    /**
     * Keeps null so callers can tell absent from 0, as reservationFromJson does with createdById.
     */
    public static Integer nullInt(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? null : object.getInt(key);
    }

    public static Double nullDouble(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? null : object.getDouble(key);
    }

    public static double safeDouble(JSONObject object, String key) throws JSONException {
        Double result = nullDouble(object, key);
        return result != null ? result : 0;
    }

    public static Boolean nullBoolean(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? null : object.getBoolean(key);
    }

    /**
     * A missing or null key reads as false.
     */
    public static boolean safeBoolean(JSONObject object, String key) throws JSONException {
        return !object.isNull(key) && object.getBoolean(key);

    }

    public static String nullString(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? null : object.getString(key);
    }

    public static JSONObject nullObject(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? null : object.getJSONObject(key);
    }

    public static JSONArray nullArray(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? null : object.getJSONArray(key);
    }

    /**
     * A value such as "yyyy-MM-ddTHH:mm:ssZ" becomes "yyyy-MM-dd HH:mm:ss". It is then parsed in
     * UTC when it carried the Z marker, otherwise in the device's default time zone.
     */
    public static Date parseNullableDate(JSONObject object, String key) throws JSONException {
        String result = null;
        if (!object.isNull(key)) {
            result = object.getString(key);
            // A Z anywhere in the text marks UTC, and every Z is removed before parsing.
            boolean utc = result.contains("Z");
            result = result.replace("T", " ").replace("Z", "");
            try {
                return utc ? parseDate(result, TimeZone.getTimeZone("UTC")) : parseDate(result);
            } catch (ParseException e) {
                // A parse failure is rethrown as JSONException, so callers deal with a single
                // exception type.
                throw new JSONException("Can't parse date: " + result);
            }
        }
        return null;
    }

    /**
     * Parses in the device's default time zone.
     */
    public static Date parseDate(String dateTime) throws ParseException {
        return parseDate(dateTime, TimeZone.getDefault());
    }

    private static Date parseDate(String dateTime, TimeZone zone) throws ParseException {
        // A new format is made on each call, so no SimpleDateFormat, with its mutable parse state,
        // is shared between callers.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The zone decides which instant the wall-clock text maps to.
        df.setTimeZone(zone);
        return df.parse(dateTime.replace("T", " "));
    }

    /**
     * Carries one enable-or-disable decision from customer parsing to code run through
     * runOnUIThread.
     */
    private static class GeofencingUpdateRunnable implements Runnable {
        private boolean mShouldEnable;

        private GeofencingUpdateRunnable(boolean shouldEnable) {
            mShouldEnable = shouldEnable;
        }

        @Override
        public void run() {
            GeofenceLog.log("Refreshed User : Should Enable = " + mShouldEnable);
            // The setting is stored before geofences are updated or disabled, so the stored flag
            // matches the latest decision whichever branch runs.
            SettingsHelper.getInstance(CoverApplication.getContext()).setGeofencingEnabled(mShouldEnable);
            if (mShouldEnable) {
                GeofenceUpdateReceiver.updateIfNeeded(CoverApplication.getContext());
            } else {
                GeofenceManager.getInstance(CoverApplication.getContext()).disableGeofencing();
            }
        }
    }
}
