/*
 * Every call the app makes to its server is wrapped as a CoverRequest, an object that builds an
 * OAuthRequest and parses the Response. Each public method creates one such request, often a
 * SingleValueCoverRequest whose value field carries the parsed result, and passes it to
 * repeatSendRequst. That method signs the request with the stored token, adds location and version
 * headers, retries connection failures, and turns error statuses and bad JSON into
 * CheckedConnectionException. Parsed users, restaurants and reservations go into one static
 * NetworkDataCache, which several methods read first and userLogOut clears. Card tokenizing and
 * the multipart avatar upload do not go through repeatSendRequst.
 */
package com.beldabex.android.network;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zenmerel.android.Balanced;
import com.zenmerel.android.Card;
import com.zenmerel.android.exception.CardDeclinedException;
import com.zenmerel.android.exception.CardNotValidatedException;
import com.beldabex.android.AppParams;
import com.beldabex.android.CoverApplication;
import com.beldabex.android.CoverOauthApi;
import com.beldabex.android.R;
import com.beldabex.android.cache.ReservationsInvitesCache;
import com.beldabex.android.data.CreditCard;
import com.beldabex.android.data.Customer;
import com.beldabex.android.data.Invitee;
import com.beldabex.android.data.JsonAdapter;
import com.beldabex.android.data.PagingListWrapper;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.ReservationCustomer;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.data.Review;
import com.beldabex.android.data.SameHelper;
import com.beldabex.android.data.Two;
import com.beldabex.android.data.User;
import com.beldabex.android.data.UserReservation;
import com.beldabex.android.dataops.DeviceParseInstallOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserSupressableOperation;
import com.beldabex.android.geofencing.CoverGeofence;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.AppLog;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.StringUtils;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthConnectionException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class NetworkCalls {

    /**
     * Contract that repeatSendRequst relies on. createRequest is called again on every send
     * attempt, so it must build a fresh request each time. processResponse runs once, and only for
     * a non-null response with a status below 400. Any JSONException it throws becomes a
     * CheckedConnectionException.
     */
    interface CoverRequest {
        OAuthRequest createRequest(OAuthService service);

        void processResponse(Response response) throws JSONException;
    }

    /**
     * Stores the result of processForResult in value. value stays null when the send returns a
     * null response, because processResponse is then never called.
     */
    private abstract static class SingleValueCoverRequest<T> implements CoverRequest {

        /**
         * Null until a response is parsed. The enclosing method reads it right after
         * repeatSendRequst returns.
         */
        public T value;

        @Override
        public void processResponse(Response response) throws JSONException {
            value = processForResult(response);
        }

        public abstract T processForResult(Response response) throws JSONException;
    }

    /**
     * Result of restaurantsSearchNearCurrentLocation. mNewRestaurantCount counts the unseen new
     * restaurants placed at the front of mRestaurants. mClosestRestaurant is filled only after a
     * distance sort.
     */
    public static class RestaurantLoadResult {
        public Restaurant mClosestRestaurant;
        public List<Restaurant> mRestaurants;
        public boolean mIsInServiceArea;
        public int mNewRestaurantCount;

        /**
         * Leaves mClosestRestaurant null. restaurantsSearchNearCurrentLocation sets it later, and
         * only when a last location is known.
         */
        public RestaurantLoadResult(List<Restaurant> restaurants, boolean isInServiceArea, int newRestaurantCount) {
            this(null, restaurants, isInServiceArea, newRestaurantCount);
        }

        public RestaurantLoadResult(Restaurant closestRestaurant, List<Restaurant> restaurants, boolean isInServiceArea, int newRestaurantCount) {
            mClosestRestaurant = closestRestaurant;
            mRestaurants = restaurants;
            mIsInServiceArea = isInServiceArea;
            mNewRestaurantCount = newRestaurantCount;
        }
    }

    /**
     * Builds a new service on each repeatSendRequst call from the consumer key and secret string
     * resources, with CoverOauthApi as the provider. The same service object then signs every
     * attempt of that call.
     */
    private static OAuthService oauthService(Context context) {
        String cons = context.getString(R.string.OAuthConsumerKey);
        String conss = context.getString(R.string.OAuthConsumerSecret);
        ServiceBuilder build = new ServiceBuilder().provider(CoverOauthApi.class).apiKey(cons).apiSecret(conss);
        return build.build();
    }

    /**
     * The single shared cache of users, restaurants, reservations, history and payment systems.
     * Every method and cache accessor in this class reads or writes this one instance, and
     * userLogOut clears it.
     */
    static private NetworkDataCache dataCache = new NetworkDataCache();


    /**
     * Every server path is appended straight to this string, so base_server_url must end with a
     * slash. For example, "merchants/7" becomes base_server_url + "v0/merchants/7".
     */
    static String baseCoverUrl(Context context) {
        return context.getString(R.string.base_server_url) + "v0/";
    }

    private static String baseMailgunUrl(Context context) {
        return context.getString(R.string.base_mailgun_url);
    }

    /**
     * True only when both the token and the token secret are stored. Both are written by
     * completeLoginSignup or comleteLoginSignup.
     */
    public static boolean isAuthenticated(Context context) {
        AppParams params = AppParams.getParams(context);
        return params.getToken() != null && params.getTokenSecret() != null;
    }

    /**
     * Does the same storing as completeLoginSignup, but from key and secret strings that the phone
     * and email verification replies have already parsed. The token is written before the secret,
     * and then DeviceParseInstallOperation is dispatched.
     */
    private static void comleteLoginSignup(Context context, String key, String secret) {
        AppParams.getParams(context).setToken(key);
        AppParams.getParams(context).setTokenSecret(secret);

        OperationDispatch.runOperation(new DeviceParseInstallOperation(context));
    }

    /**
     * A null response does nothing. Otherwise the body must be a JSON object with string fields
     * key and secret. If key is missing, getString throws before anything is stored. If only
     * secret is missing, the token is stored and then the call throws.
     */
    static void completeLoginSignup(Context context, Response response) throws JSONException {
        if (response != null) {
            String jsonResponse = response.getBody();
            JSONObject authResponse = new JSONObject(jsonResponse);

            AppParams.getParams(context).setToken(authResponse.getString("key"));
            AppParams.getParams(context).setTokenSecret(authResponse.getString("secret"));

            OperationDispatch.runOperation(new DeviceParseInstallOperation(context));
        }
    }

    /**
     * Resets local state only and sends no request. It turns off geofencing, marks the card-add
     * screen seen, resets the reservations and invites cache, clears dataCache, removes sign-up
     * credits and resets the invitation-offer flag.
     */
    public static void userLogOut(Context context) {
        // Settings are reached through the application context, not through the context passed in.
        SettingsHelper settingsHelper = SettingsHelper.getInstance(CoverApplication.getContext());
        settingsHelper.setGeofencingEnabled(false);

        settingsHelper.markCreditCardAddScreenSeen();
        ReservationsInvitesCache.getInstance().resetUser();
        dataCache.clear();
        settingsHelper.removeSignUpCredits();
        settingsHelper.resetInvitationOfferSeen();
    }

    /**
     * Returns null without any request when no token pair is stored. Otherwise it GETs the users
     * path and parses the body into a User. The result is not put into dataCache here.
     */
    public static User userGetInfo(final Context context) throws CheckedConnectionException {
        if (!isAuthenticated(context))
            return null;

        SingleValueCoverRequest<User> coverRequest = new SingleValueCoverRequest<User>() {

            @Override
            public User processForResult(Response response) throws JSONException {
                String body = response.getBody();
                log(body);
                logToDisk("userGetInfo", body);
                JSONObject jsonObject = new JSONObject(body);
                final User user = JsonAdapter.userFromJson(jsonObject);
                System.out.println(user);
                return user;
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.GET, baseCoverUrl(context) + "users");
            }
        };
        repeatSendRequst(context, coverRequest);
        return coverRequest.value;
    }

    /**
     * PUTs default_tip as Double.toString, so a tip of 0.2 is sent as "0.2". The reply is parsed
     * into the updated User, which is not cached here.
     */
    public static User userUpdateDefaultTip(final Context context, final double tip) throws CheckedConnectionException {
        SingleValueCoverRequest<User> coverRequest = new SingleValueCoverRequest<User>() {

            @Override
            public User processForResult(Response response) throws JSONException {
                return response == null ? null : JsonAdapter.userFromJson(new JSONObject(response.getBody()));
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.PUT, baseCoverUrl(context) + "users");
                request.addBodyParameter("default_tip", Double.toString(tip));
                return request;
            }
        };
        repeatSendRequst(context, coverRequest);
        return coverRequest.value;
    }

    /**
     * Registers this device at the devices path. The reply body is ignored, so success means only
     * that the status was below 400.
     */
    public static void userAddDeviceToken(final Context context, final String objectId, final String deviceToken) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public void processResponse(Response response) throws JSONException {
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context) + "devices");
                // The two identifiers are sent together or not at all. If either is empty, only
                // the device model and OS version are posted.
                if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(deviceToken)) {
                    request.addBodyParameter("object_id", objectId);
                    request.addBodyParameter("device_token", deviceToken);
                }
                request.addBodyParameter("device_model", AndroidUtils.getDeviceName());
                request.addBodyParameter("os_version", AndroidUtils.getOSVersion());
                return request;
            }
        });

    }

    /**
     * Asks the server which phone numbers already have an account and which are already floated.
     * The result maps each invitee's getPhoneNumbers string to a pair of has_account and
     * is_floated, in that order.
     */
    public static HashMap<String, Two<Boolean, Boolean>> userValidateContacts(Context context, final List<Invitee> invitees) throws CheckedConnectionException {
        SingleValueCoverRequest<HashMap<String, Two<Boolean, Boolean>>> request = new SingleValueCoverRequest<HashMap<String, Two<Boolean, Boolean>>>() {

                @Override
            public OAuthRequest createRequest(OAuthService service) {
                // Joins each invitee's getPhoneNumbers with commas. makeQueryParams then
                // URL-encodes the joined string, so the commas go out as %2C.
                String phoneNumbers = StringUtils.join(invitees, ",", new StringUtils.ObjectPrinter<Invitee>() {
                    @Override
                    public String printObject(Invitee object) {
                        return object.getPhoneNumbers();
                    }
                });
                return new OAuthRequest(Verb.GET, baseCoverUrl(context) + "phone_numbers/account_status" + makeQueryParams("phone_numbers_csv", phoneNumbers));
            }

            @Override
            public HashMap<String, Two<Boolean, Boolean>> processForResult(Response response) throws JSONException {
                HashMap<String, Two<Boolean, Boolean>> responseHash = new HashMap<String, Two<Boolean, Boolean>>(invitees.size());
                JSONObject responseJSON = new JSONObject(response.getBody());
                for (Invitee invitee : invitees) {
                    // The reply must hold a JSON object keyed by exactly the string sent for each
                    // invitee. A missing key makes getJSONObject throw, and repeatSendRequst turns
                    // that into CheckedConnectionException. Two invitees with the same string end
                    // up as one map entry, the later one winning.
                    JSONObject numberResponse = responseJSON.getJSONObject(invitee.getPhoneNumbers());
                    boolean hasAccount = JsonAdapter.safeBoolean(numberResponse, "has_account");
                    boolean alreadyFloated = JsonAdapter.safeBoolean(numberResponse, "is_floated");
                    responseHash.put(invitee.getPhoneNumbers(), new Two<Boolean, Boolean>(hasAccount, alreadyFloated));
                }
                return responseHash;
            }
        };
        repeatSendRequst(context, request);
        return request.value;
    }


    /**
     * Reports an event_type for push notification pushID. Nothing is read from the reply.
     */
    public static void notifyPushEvent(final Context context, final int pushID, final String eventType) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {
            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context) + "push_notifications/" + pushID + "/events");
                request.addBodyParameter("event_type", eventType);
                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {
            }

        });

    }

    /**
     * Pages through reservation history 20 at a time. For offset 0, any cached history is returned
     * without a request. Otherwise the page is fetched and stored, and the method returns the
     * whole cached history, not only the fetched page.
     */
    public static PagingListWrapper<List<Reservation>> getUserReservationHistory(Context context, final int offset) throws CheckedConnectionException {
        if (offset == 0) {
            PagingListWrapper<List<Reservation>> reservationHistory = getDataCache().getReservationHistory();
            if (reservationHistory != null)
                return reservationHistory;
        }

        SingleValueCoverRequest<PagingListWrapper<List<Reservation>>> coverRequest = new SingleValueCoverRequest<PagingListWrapper<List<Reservation>>>() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                // Needs a cached user with a customer, because its identifier forms the path.
                // offset and limit go as query parameters, for example "?offset=20&limit=20" for
                // the second page.
                return new OAuthRequest(Verb.GET, baseCoverUrl(context) + "customers/"
                        + getUserInfoFromCache().customer.identifier + "/reservation_history"
                        + makeQueryParams("offset", String.valueOf(offset), "limit", String.valueOf(20)));
            }

            @Override
            public PagingListWrapper<List<Reservation>> processForResult(Response response) throws JSONException {


                final List<Reservation> reservations = JsonAdapter.reservationObjectsFromJson(
                        new JSONArray(response.getBody()), getUserInfoFromCache().customer, false);

                if (reservations != null) {
                    for (Reservation res : reservations) {
                        List<ReservationCustomer> customers = res.customers;
                        if (customers != null) {
                            // Orders each reservation's customers with the current user's customer
                            // first and the rest by name. The current user is found by comparing
                            // self.identifier with the cached user's customer identifier.
                            Collections.sort(customers, new Comparator<ReservationCustomer>() {
                                @Override
                                public int compare(ReservationCustomer lhs, ReservationCustomer rhs) {
                                    if (lhs.self.identifier.equals(NetworkCalls.getUserInfoFromCache().customer.identifier)) {
                                        return -1;
                                    }

                                    if (rhs.self.identifier.equals(NetworkCalls.getUserInfoFromCache().customer.identifier)) {
                                        return 1;
                                    }

                                    return lhs.self.name.compareTo(rhs.self.name);
                                }
                            });
                        }
                    }
                }
                // A full page of 20 means more may follow. A page of 20 sets hasMore to true, a
                // page of 7 sets it to false, and a null list gives false.
                boolean hasMore = reservations != null && reservations.size() == 20;
                // Offset 0 replaces the cached history; any other offset appends this page to it.
                // The return value below therefore always reflects the whole accumulated history.
                if (offset == 0) {
                    getDataCache().saveReservationHistory(reservations, hasMore);
                } else {
                    getDataCache().addReservationHistory(reservations, hasMore);
                }
                return getDataCache().getReservationHistory();
            }
        };
        repeatSendRequst(context, coverRequest);
        return coverRequest.value;

    }

    /*
	 * Return the cached version of the restaurant
	 */
    public static Restaurant getRestaurantFromCache(Integer identifier) {
        return dataCache.getRestaurantFromCache(identifier);
    }

    /**
     * Looks in the cache first. Only a cache miss sends a GET for merchants/{identifier}, and the
     * parsed restaurant is added to dataCache so the next call for that identifier needs no
     * request. A null response leaves the result null and caches nothing.
     */
    public static Restaurant restaurantGetWithIdentifier(final Context context, final Integer identifier) throws CheckedConnectionException {
        Restaurant res = dataCache.getRestaurantFromCache(identifier);

        if (res == null) {
            SingleValueCoverRequest<Restaurant> coverRequest = new SingleValueCoverRequest<Restaurant>() {
                @Override
                public Restaurant processForResult(Response response) throws JSONException {
                    String body = response.getBody();
                    logToDisk("restaurantGetWithIdentifier", body);
                    JSONObject json = new JSONObject(body);
                    Restaurant restaurant = JsonAdapter.restaurantFromJson(json);
                    dataCache.addRestaurantToCache(restaurant);
                    return restaurant;
                }

                @Override
                public OAuthRequest createRequest(OAuthService service) {
                    String path = baseCoverUrl(context) + "merchants/" + String.valueOf(identifier);
                    return new OAuthRequest(Verb.GET, path);
                }
            };
            repeatSendRequst(context, coverRequest);
            res = coverRequest.value;
        }
        return res;
    }

    /**
     * Loads nearby restaurants, from the cache when it holds a list and from merchants/search
     * otherwise. If the application knows a last location, it then sets each distance, sorts
     * nearest first, puts unseen new restaurants in front and stores the result in the cache.
     */
    public static RestaurantLoadResult restaurantsSearchNearCurrentLocation(final Context context, final Location loc) throws CheckedConnectionException {

        // Starts from the cached list, service-area flag and new count. A null cached list means
        // nothing has been cached yet, which triggers the request below.
        RestaurantLoadResult restaurantResult = new RestaurantLoadResult(dataCache.getLocalRestaurants(), dataCache.isInServiceArea(), dataCache.getNewRestaurantCount());

        if (restaurantResult.mRestaurants == null) {
            SingleValueCoverRequest<RestaurantLoadResult> coverRequest = new SingleValueCoverRequest<RestaurantLoadResult>() {
                @Override
                public RestaurantLoadResult processForResult(Response response) throws JSONException {
                    String body = response.getBody();
                    logToDisk("restaurantsSearchNearCurrentLocation", body);
                    JSONObject jsonObject = new JSONObject(body);
                    boolean inServiceArea = JsonAdapter.inServiceRegionFromJson(jsonObject);
                    List<Restaurant> restaurants = JsonAdapter.restarauntsFromJSON(jsonObject);
                    // region_id is required; without it getInt throws and the whole call fails.
                    // The region is saved in the cache, while the new count starts at 0 and is
                    // worked out below.
                    int regionID = jsonObject.getInt("region_id");
                    getDataCache().setRegionID(regionID);
                    return new RestaurantLoadResult(restaurants, inServiceArea, 0);
                }

                // Sends latitude, longitude and check_region=true, so the reply also says whether
                // the location is inside a service region.
                @Override
                public OAuthRequest createRequest(OAuthService service) {
                    //getLocation params based on current location
                    String queryParams = makeQueryParams("latitude", Double.toString(loc.getLatitude()),
                            "longitude", Double.toString(loc.getLongitude()), "check_region", "true");

                    //Full request based on entered location params
                    String path = baseCoverUrl(context) + "merchants/search" + queryParams;

                    return new OAuthRequest(Verb.GET, path);
                }
            };
            repeatSendRequst(context, coverRequest);
            // This can be null when the send returns a null response. In that case the check below
            // skips all further work and null is returned.
            restaurantResult = coverRequest.value;
        } else {

            // Copies the cached list so that the sort and reordering below work on a new list
            // instead of reordering the cache's own list. The Restaurant objects are still shared,
            // so their distance and new flags change in place.
            final List<Restaurant> oldCachestaurants = restaurantResult.mRestaurants;
            final List<Restaurant> newCachestaurants = new ArrayList<Restaurant>(oldCachestaurants.size());
            for (Restaurant restaurant : oldCachestaurants) {
                newCachestaurants.add(restaurant);
            }
            restaurantResult.mRestaurants = newCachestaurants;
        }

        // All distance and ordering work needs a non-empty list and a last location. Without a
        // location the list is returned as loaded, and a freshly fetched list is not written to
        // the cache.
        if (restaurantResult != null && restaurantResult.mRestaurants != null && !restaurantResult.mRestaurants.isEmpty()) {
            CoverApplication coverApplication = CoverApplication.getContext();
            Location lastLocation = coverApplication.getLastLocation();
            if (lastLocation != null) {
                int rawNewCount = 0;
                int actuallyNewCount = 0;
                for (Restaurant r : restaurantResult.mRestaurants) {
                    // distanceTo gives meters from the last location to the restaurant's location.
                    // The value is stored on the restaurant for the sort below.
                    float distance = lastLocation.distanceTo(r.location);
                    r.distanceInMeters = distance;
                    // rawNewCount counts restaurants the server flags as new. actuallyNewCount
                    // counts those of them not yet marked seen in SettingsHelper.
                    if (r.isFlaggedNew) {
                        rawNewCount++;
                        r.isNew = !SettingsHelper.getInstance(CoverApplication.getContext()).wasRestaurantSeen(r.identifier);
                        if (r.isNew) {
                            actuallyNewCount++;
                        }
                    }
                }
                // Sorts by distance rounded to whole meters. For example, 10.4 m and 9.6 m both
                // round to 10 and compare equal, so they keep their earlier order because
                // Collections.sort is stable.
                Collections.sort(restaurantResult.mRestaurants, new Comparator<Restaurant>() {
                    @Override
                    public int compare(Restaurant lhs, Restaurant rhs) {
                        return Math.round(lhs.distanceInMeters) - Math.round(rhs.distanceInMeters);
                    }

                });
                // After the sort, the first element is the nearest restaurant; the list is known
                // to be non-empty here.
                restaurantResult.mClosestRestaurant = restaurantResult.mRestaurants.get(0);
                int newCount = 0;
                ArrayList<Restaurant> sortedRestaurants = new ArrayList<Restaurant>(restaurantResult.mRestaurants.size());
                // New restaurants go to the front only when at least one flagged restaurant was
                // already seen. With 3 flagged and 1 seen, 3 > 2, so the 2 unseen ones lead the
                // list. With 2 flagged and none seen, 2 > 2 is false, so both are cleared, marked
                // seen and left in distance order.
                boolean showNewRestaurants = rawNewCount > actuallyNewCount;
                for (Restaurant r : restaurantResult.mRestaurants) {
                    if (r.isNew) {
                        if (showNewRestaurants) {
                            // Inserting at index newCount keeps the new restaurants in their
                            // distance order at the front, ahead of all the others.
                            sortedRestaurants.add(newCount, r);
                            newCount++;
                        } else {
                            r.isFlaggedNew = false;
                            r.isNew = false;
                            SettingsHelper.getInstance(CoverApplication.getContext()).markRestaurantSeen(r.identifier);
                            sortedRestaurants.add(r);
                        }
                    } else {
                        sortedRestaurants.add(r);
                    }
                }
                restaurantResult.mRestaurants = sortedRestaurants;
                // newCount stays 0 whenever new restaurants are not shown, because only the shown
                // branch increments it.
                restaurantResult.mNewRestaurantCount = newCount;

                // Only a result that has gone through the distance work is cached, so the next
                // call starts from this ordered list.
                dataCache.setLocalRestaurants(restaurantResult.mRestaurants, restaurantResult.mIsInServiceArea, restaurantResult.mNewRestaurantCount);
            }
        }
        return restaurantResult;
    }

    /**
     * Tells whether restaurantReservationsLoad replaced the restaurant's reservations with a
     * different list. It is false by default.
     */
    public static class ReservationsLoadResult {
        public boolean reservationsChange;
    }

    /**
     * GETs the restaurant's reservations, walk-ins included, and replaces the restaurant's list in
     * place unless UserSupressableOperation is suppressed.
     */
    public static ReservationsLoadResult restaurantReservationsLoad(final Context context, final Restaurant restaurant, final Customer me) throws CheckedConnectionException {
        final ReservationsLoadResult result = new ReservationsLoadResult();
        repeatSendRequst(context, new CoverRequest() {
            @Override
            public OAuthRequest createRequest(OAuthService service) {

                //Getting current query parameters
                String queryParams = makeQueryParams("merchant_id", Integer.toString(restaurant.identifier), "include_walkins", "1");
                //Full request based on current query parameters
                String path = baseCoverUrl(context) + "reservations" + queryParams;

                return new OAuthRequest(Verb.GET, path);
            }

            @Override
            public void processResponse(Response response) throws JSONException {
                String body = response.getBody();
                // The body is parsed before the suppression check, so a malformed body still fails
                // the call even when the result would be dropped.
                JSONArray json = new JSONArray(body);
                // While suppressed, the restaurant keeps its old reservations and
                // reservationsChange stays false.
                if (!UserSupressableOperation.isSuppressed()) {
                    List<Reservation> newReservations = JsonAdapter.reservationObjectsFromJson(json, me, true);
                    // The lists are compared with SameHelper.sameList before the replacement, so
                    // reservationsChange is true only when the new list differs from the old one.
                    result.reservationsChange = !SameHelper.sameList(restaurant.getReservations(), newReservations);
                    restaurant.setReservations((List) newReservations);
                }
            }
        });
        return result;
    }

    /**
     * POSTs to the reservation's path and parses the reply against the cached user's customer.
     * With no cached user or customer, it returns null and leaves the cache unchanged.
     */
    public static Reservation loadReservation(final Context context, final int reservationID) throws CheckedConnectionException {
        SingleValueCoverRequest<Reservation> request = new SingleValueCoverRequest<Reservation>() {
            @Override
            public Reservation processForResult(Response response) throws JSONException {
                String body = response.getBody();
                JSONObject json = new JSONObject(body);
                User self = getUserInfoFromCache();
                Customer customer = self != null ? self.customer : null;
                Reservation reservation = null;
                if (customer != null) {
                    reservation = JsonAdapter.reservationFromJson(json, customer, false);
                    // The parsed reservation must be a UserReservation. Otherwise the cast throws
                    // ClassCastException, which repeatSendRequst does not catch.
                    getDataCache().updateReservationInCache((UserReservation) reservation);
                }
                return reservation;
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.POST, baseCoverUrl(context) + "reservations/" + reservationID);

            }
        };
        repeatSendRequst(context, request);
        return request.value;
    }

    /**
     * Joins the reservation for customer me, then adds the returned reservation to dataCache. The
     * same UserReservation cast rule as in loadReservation applies.
     */
    public static UserReservation reservationJoin(final Context context, final int reservationID, final Customer me) throws CheckedConnectionException {
        SingleValueCoverRequest<Reservation> coverRequest = new SingleValueCoverRequest<Reservation>() {
            @Override
            public Reservation processForResult(Response response) throws JSONException {
                String body = response.getBody();
                logToDisk("reservationJoin", body);
                JSONObject jsonObject = new JSONObject(body);
                UserReservation resUpdate = (UserReservation) JsonAdapter.reservationFromJson(jsonObject, me, false);
                dataCache.addReservationToCache(resUpdate);
                return resUpdate;
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.POST, baseCoverUrl(context) + "reservations/" + reservationID + "/join");
            }
        };
        repeatSendRequst(context, coverRequest);
        return (UserReservation) coverRequest.value;
    }

    /**
     * Writes the body to logcat at debug level under the tag NetworkCalls.
     */
    private static void log(String body) {
        Log.d(NetworkCalls.class.getSimpleName(), body);
    }

    /**
     * Builds a query string from alternating names and values. Names are appended as given and
     * values are URL-encoded. For example, ("offset", "0", "limit", "20") gives
     * "?offset=0&limit=20", no arguments give "?", and an odd count leaves the last name without
     * "=".
     */
    private static String makeQueryParams(String... params) {
        StringBuilder sb = new StringBuilder();

        boolean isName = true;
        for (String param : params) {
            if (isName) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(param);
            } else {
                // URLEncoder.encode turns a space into "+" and a comma into "%2C".
                sb.append("=").append(URLEncoder.encode(param));
            }
            // isName flips after each argument, so even positions are names and odd positions are
            // values.
            if (!isName) {
                isName = true;
            } else {
                isName = false;
            }
        }
        return "?" + sb.toString();
    }

    /**
     * Adds one guest to the reservation and returns the Customer the server sends back.
     */
    public static Customer reservationAddGuest(final Context context, final Reservation reservation) throws CheckedConnectionException {
        return modifyGuestCount(context, reservation, 1);
    }

    /**
     * Removes one guest. It always returns null, because modifyGuestCount parses a customer only
     * for a positive delta.
     */
    public static Customer reservationRemoveGuest(final Context context, final Reservation reservation) throws CheckedConnectionException {
        return modifyGuestCount(context, reservation, -1);
    }

    /**
     * Sends num_guests_delta as a signed integer string: "1" from reservationAddGuest and "-1"
     * from reservationRemoveGuest.
     */
    private static Customer modifyGuestCount(final Context context, final Reservation reservation, final int guestDelta) throws CheckedConnectionException {
        SingleValueCoverRequest<Customer> coverRequest = new SingleValueCoverRequest<Customer>() {
            @Override
            public Customer processForResult(Response response) throws JSONException {
                String body = response.getBody();
                return guestDelta > 0 ? JsonAdapter.customerFromJson(new JSONObject(body)) : null;
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context) + "reservations/" + reservation.identifier + "/guests"
                );

                request.addBodyParameter("num_guests_delta", Integer.toString(guestDelta));
                return request;
            }
        };
        repeatSendRequst(context, coverRequest);
        return coverRequest.value;
    }

    /**
     * Marks the reservation as server-notified and updates the cached copy with the returned
     * reservation. It needs a cached user with a customer and a reply that parses into a
     * UserReservation.
     */
    public static Reservation reservationServerNotified(final Context context, final int reservationId) throws CheckedConnectionException {
        SingleValueCoverRequest<Reservation> request = new SingleValueCoverRequest<Reservation>() {
            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.POST, baseCoverUrl(context) + "reservations/" + reservationId + "/server_notified");
            }

            @Override
            public Reservation processForResult(Response response) throws JSONException {
                Reservation updated = JsonAdapter.reservationFromJson(new JSONObject(response.getBody()), getUserInfoFromCache().customer, false);
                UserReservation userReservation = (UserReservation) updated;
                dataCache.updateReservationInCache(userReservation);
                return updated;
            }
        };
        repeatSendRequst(context, request);
        return request.value;
    }

    /**
     * Creates a walk-in reservation at the restaurant for me through the walkins path and adds the
     * returned UserReservation to dataCache.
     */
    public static Reservation reservationCreateAtRestaurant(final Context context, final int restaurantId, final Customer me) throws CheckedConnectionException {
        SingleValueCoverRequest<Reservation> coverRequest = new SingleValueCoverRequest<Reservation>() {
            @Override
            public Reservation processForResult(Response response) throws JSONException {
                String body = response.getBody();
                logToDisk("reservationCreateAtRestaurant", body);
                JSONObject jsonObject = new JSONObject(body);
                UserReservation reservation = (UserReservation) JsonAdapter.reservationFromJson(jsonObject, me, false);
                dataCache.addReservationToCache(reservation);
                return reservation;
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context) + "walkins");
                request.addBodyParameter("merchant_id", Integer.toString(restaurantId));
                return request;
            }
        };
        repeatSendRequst(context, coverRequest);
        return coverRequest.value;
    }

    /**
     * Delegates removal to dataCache, passing amLeaving through unchanged.
     */
    public static void removeReservationFromCache(int reservationId, boolean amLeaving) {
        dataCache.removeReservationFromCache(reservationId, amLeaving);
    }

    /**
     * PUTs a tip for the reservation. tip_percent and tip_amount are each sent only when non-null,
     * so if both are null no tip field is sent. The reply body is read but not used.
     */
    public static void reservationUpdateTip(final Context context, final Integer resId, final Float amount, final Float percent) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {
            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.PUT, baseCoverUrl(context) + "reservations/" + String.valueOf(resId) + "/tip");
                if (percent != null) {

                    request.addBodyParameter("tip_percent", Float.toString(percent));
                }
                if (amount != null) {

                    request.addBodyParameter("tip_amount", Float.toString(amount));
                }
                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {
                String body = response.getBody();
            }
        });
    }

    /**
     * Saves a restaurant for the cached user's customer. source tells the server whether the save
     * came from the merchant list or the geofence modal. A cached user with a customer is
     * required.
     */
    public static void restaurantBookmark(final Context context, final Integer restaurantID, final boolean fromMerchantList) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context) + "customers/" + String.valueOf(dataCache.getUserInfoFromCache().customer.identifier)
                        + "/saved_merchants"
                );
                request.addBodyParameter("merchant_id", Integer.toString(restaurantID));
                request.addBodyParameter("source", fromMerchantList ? "merchant_list" : "geofence_modal");
                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {

            }
        });
    }

    /**
     * Deletes the saved restaurant for the cached user's customer. The same cached-user
     * requirement as restaurantBookmark applies.
     */
    public static void restaurantRemoveBookmark(final Context context, final Integer restaurantID) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.DELETE, baseCoverUrl(context) + "customers/" + String.valueOf(dataCache.getUserInfoFromCache().customer.identifier)
                        + "/saved_merchants/" + String.valueOf(restaurantID)
                );
            }

            @Override
            public void processResponse(Response response) throws JSONException {
            }
        });
    }

    /**
     * Creates a customer and logs in with the returned key and secret through completeLoginSignup.
     * The signupToken goes out as the password parameter.
     */
    public static void userSignupWithName(final Context context, final String name, final String email, final String phone, final String signupToken) throws CheckedConnectionException, TokenizedCardException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {

                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context) + "customers");
                request.addBodyParameter("name", name);
                request.addBodyParameter("email_address", email);
                request.addBodyParameter("password", signupToken);
                request.addBodyParameter("phone_number", phone);
                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {
                completeLoginSignup(context, response);
            }
        });
    }

    /**
     * Posts the tokenized card string as the new default card. The reply is parsed only when a
     * user and customer are cached, and nothing is stored if it yields no card.
     */
    public static void userAddCreditCard(final Context context, final TokenizedCardResult tokenizedCardResult) throws CheckedConnectionException, TokenizedCardException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context) + "credit_cards");
                request.addBodyParameter("is_default", "true");
                request.addBodyParameter("tokenized_cards_csv", tokenizedCardResult.getTokenizedCardString());
                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {
                JSONObject data = new JSONObject(response.getBody());
                final User user = dataCache.getUserInfoFromCache();
                if ((user != null && user.customer != null)) {
                    CreditCard newCard = JsonAdapter.ccFromJson(data);
                    if (newCard != null) {
                        // Puts the new card first in the cached card list and makes it the cached
                        // default, matching is_default=true in the request.
                        user.customer.creditCards.add(0, newCard);
                        user.customer.defaultCreditCard = newCard;
                    }
                }
            }
        });
    }

    /**
     * Deactivates the card by PUTting active=false. The cached card list is not changed here.
     */
    public static void userDeactivateCreditCard(final Context context, final Integer deactivateCardID) throws CheckedConnectionException, TokenizedCardException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.PUT, baseCoverUrl(context) + "credit_cards/" + String.valueOf(deactivateCardID));
                request.addBodyParameter("active", "false");
                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {
            }
        });
    }

    /**
     * Makes the card the default on the server only. The cached customer's default card is not
     * updated here.
     */
    public static void userSwitchDefaultCreditCard(final Context context, final Integer newDefaultCardId) throws CheckedConnectionException, TokenizedCardException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.PUT, baseCoverUrl(context) + "credit_cards/" + String.valueOf(newDefaultCardId));
                request.addBodyParameter("is_default", "true");
                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {
            }
        });
    }

    /**
     * Moves the reservation's charge to card newCardId. newCardId must be non-null, because
     * toString is called on it.
     */
    public static void reservationSwitchCreditCard(final Context context, final Integer newCardId, final Integer reservationId) throws CheckedConnectionException, TokenizedCardException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.PUT, baseCoverUrl(context) + "reservations/" + String.valueOf(reservationId) + "/credit_card");
                request.addBodyParameter("credit_card_id", newCardId.toString());
                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {
            }
        });
    }

    /**
     * Asks the server whether the email address is still available for sign-up.
     */
    public static boolean userValidateEmail(final Context context, final String email) throws JSONException, CheckedConnectionException {

        SingleValueCoverRequest<Boolean> coverRequest = new SingleValueCoverRequest<Boolean>() {

            @Override
            public Boolean processForResult(Response response) throws JSONException {
                String body = response.getBody();
                JSONObject validateResponse = new JSONObject(body);
                JSONObject emailResponse = validateResponse.getJSONObject("email_address");
                return emailResponse.getBoolean("available");
            }


            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.GET, baseCoverUrl(context) + "validations" +
                        makeQueryParams("email_address", email));
            }
        };
        repeatSendRequst(context, coverRequest);
        // A null response leaves value null, which is returned as false.
        return coverRequest.value == null ? false : coverRequest.value.booleanValue();
    }

    /**
     * Checks the address at base_mailgun_url, sending the mailgun_api_key string resource as a
     * query parameter, and returns the reply's is_valid flag; a null response gives false. Like
     * every call through repeatSendRequst, this request is still OAuth-signed and given the app
     * headers.
     */
    public static boolean userValidateMailgunEmail(final Context context, final String email) throws JSONException, CheckedConnectionException {

        SingleValueCoverRequest<Boolean> coverRequest = new SingleValueCoverRequest<Boolean>() {
            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.GET, baseMailgunUrl(context) +
                        "address/validate" +
                        makeQueryParams("address", email,
                                "api_key", context.getString(R.string.mailgun_api_key)));
            }

            @Override
            public Boolean processForResult(Response response) throws JSONException {
                String body = response.getBody();
                JSONObject emailValidation = new JSONObject(body);
                return emailValidation.getBoolean("is_valid");
            }

        };
        repeatSendRequst(context, coverRequest);
        return coverRequest.value == null ? false : coverRequest.value.booleanValue();
    }

    /**
     * Applies a credit code and replaces the cached user's customer with the one returned.
     * getUserInfoFromCache must return a user here, because its customer field is assigned without
     * a null check.
     */
    public static void userAddCredit(final Context context, final Customer customer, final String creditCode) throws CheckedConnectionException {

        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context)
                        + "customers/" + customer.identifier + "/apply_credit");
                request.addBodyParameter("code", creditCode);
                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {
                final String body = response.getBody();
                Customer newCustomer = JsonAdapter.customerFromJson(new JSONObject(body));
                dataCache.getUserInfoFromCache().customer = newCustomer;
            }
        });
    }

    /**
     * Asks the server to send a confirmation code to phoneNumber. The number is placed in the path
     * without encoding.
     */
    public static void onboardingPhoneNumberCodeGet(final Context context, final String phoneNumber) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.POST, baseCoverUrl(context)
                        + "phone_numbers/" + phoneNumber + "/send_confirmation_code");
            }

            @Override
            public void processResponse(Response response) throws JSONException {
            }
        });
    }

    /**
     * Redeems a phone confirmation code. A reply with key and secret logs the user in and returns
     * null. A reply with token returns that token, and any other reply returns null, so null alone
     * does not tell a login apart from an empty reply.
     */
    public static String onboardingPhoneNumberCodeValidate(final Context context, final String phoneNumber, final String verificationCode) throws CheckedConnectionException {

        SingleValueCoverRequest<String> coverRequest = new SingleValueCoverRequest<String>() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context)
                        + "phone_numbers/" + phoneNumber + "/redeem_confirmation_code");
                request.addBodyParameter("code", verificationCode);
                return request;
            }

            @Override
            public String processForResult(Response response) throws JSONException {
                final String responseBody = response.getBody();
                JSONObject jsonObject = new JSONObject(responseBody);
                // key and secret take precedence: when both are present, a token field is ignored.
                if (jsonObject.has("key") && jsonObject.has("secret")) {
                    String key = jsonObject.getString("key");
                    String secret = jsonObject.getString("secret");
                    comleteLoginSignup(context, key, secret);
                }
                    else if (jsonObject.has("token")) {
                    return jsonObject.getString("token");
                }
                return null;
            }

        };
        repeatSendRequst(context, coverRequest);
        return coverRequest.value;//The validation token
    }

    /**
     * Verifies the email with the code and logs in. The reply must contain key and secret, or
     * getString throws and the call fails.
     */
    public static void onboardingEmailValidateOperation(final Context context, final String email, final String verificationCode) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context)
                        + "email_addresses/verify");
                request.addBodyParameter("email_address", email);
                request.addBodyParameter("token", verificationCode);
                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {

                final String responseBody = response.getBody();
                JSONObject jsonObject = new JSONObject(responseBody);
                String key = jsonObject.getString("key");
                String secret = jsonObject.getString("secret");
                comleteLoginSignup(context, key, secret);
            }
        });
    }

    /**
     * Completes sign-up for the existing customerID with the token, contact details and tokenized
     * cards, then logs in from the reply's key and secret.
     */
    public static void onboardingSignUpFloated(final Context context, final String customerID, final String token, final String name, final String phoneNumber, final String email, final TokenizedCardResult tokenizedCardResult) throws CheckedConnectionException, TokenizedCardException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context)
                        + "customers/" + customerID + "/settle_up");
                request.addBodyParameter("name", name);
                request.addBodyParameter("phone_number", phoneNumber);
                request.addBodyParameter("email_address", email);
                request.addBodyParameter("token", token);
                request.addBodyParameter("tokenized_cards_csv", tokenizedCardResult.getTokenizedCardString());
                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {
                completeLoginSignup(context, response);
            }
        });
    }

    /**
     * Sends only the fields that are non-empty; if both are empty, the PUT carries no body
     * parameters. The cached user is not updated here.
     */
    public static void userInfoEdit(final Context context, final Integer customerID, final String email, final String phone) throws JSONException, CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.PUT, baseCoverUrl(context) + "customers/" + String.valueOf(customerID));
                if (!TextUtils.isEmpty(email))
                    request.addBodyParameter("email_address", email);
                if (!TextUtils.isEmpty(phone))
                    request.addBodyParameter("phone_number", phone);

                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {
            }
        });
    }

    /**
     * The reply is ignored. The call matters only because a status of 400 or more makes
     * repeatSendRequst throw a CheckedConnectionException that carries the code and body.
     */
    public static void getVersionGate(final Context context) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.GET, baseCoverUrl(context) + "version");

            }

            @Override
            public void processResponse(Response response) throws JSONException {
            }
        });
    }

    /**
     * Returns a pair: whether status equals "inside", and the region_id. Any other status gives
     * false, and a missing region_id makes the call fail.
     */
    public static Two<Boolean, Integer> locationRegionCheck(final Context context, final Location location) throws CheckedConnectionException {

        SingleValueCoverRequest<Two<Boolean, Integer>> coverRequest = new SingleValueCoverRequest<Two<Boolean, Integer>>() {

            // Uses the same latitude, longitude and check_region query as the restaurant search.
            @Override
            public OAuthRequest createRequest(OAuthService service) {

                //getLocation params based on current location
                String queryParams = makeQueryParams("latitude", Double.toString(location.getLatitude()),
                        "longitude", Double.toString(location.getLongitude()), "check_region", "true");

                //Full request based on entered location params
                return new OAuthRequest(Verb.GET, baseCoverUrl(context) + "regions/status" + queryParams);

            }

            @Override
            public Two<Boolean, Integer> processForResult(Response response) throws JSONException {
                String body = response.getBody();
                JSONObject responseObject = new JSONObject(body);
                JSONObject outsideResponse = responseObject;
                boolean isInside = "inside".equals(outsideResponse.getString("status"));
                int regionID = outsideResponse.getInt("region_id");
                return new Two<Boolean, Integer>(isInside, regionID);
            }
        };
        repeatSendRequst(context, coverRequest);

        return coverRequest.value;
    }

    public static void userPreferencesGeofencingUpdate(Context context, int customerID, boolean isGeofencingEnabled) throws CheckedConnectionException {
        userpreferenceUpdate(context, customerID, isGeofencingEnabled, "location_tracking_enabled");
    }

    public static void userPreferencesNewRestaurantsUpdate(Context context, int customerID, boolean isNewRestaurantsEnabled) throws CheckedConnectionException {
        userpreferenceUpdate(context, customerID, isNewRestaurantsEnabled, "notify_new_restaurants");
    }

    public static void userPreferencesZagatEmailOptInUpdate(Context context, int customerID, boolean optedIn) throws CheckedConnectionException {
        userpreferenceUpdate(context, customerID, optedIn, "zagat_email_opt_in");
    }

    /**
     * PUTs one named preference with the value "true" or "false". When a user is cached, its
     * customer is replaced with the customer the server returns.
     */
    public static void userpreferenceUpdate(final Context context, final int customerID, final boolean isEnabled, final String preferenceName) throws CheckedConnectionException {

        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.PUT, baseCoverUrl(context) + "customers/" + String.valueOf(customerID) + "/preferences");
                request.addBodyParameter("preference", preferenceName);
                request.addBodyParameter("value", String.valueOf(isEnabled));
                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {
                final String responseBody = response.getBody();
                JSONObject responseObject = new JSONObject(responseBody);
                final Customer newCustomer = JsonAdapter.customerFromJson(responseObject);
                final User currentUser = getUserInfoFromCache();
                if (currentUser != null) {
                    currentUser.customer = newCustomer;
                }
            }
        });

    }

    /**
     * Returns only the first pending review in the reply array; an empty array gives null.
     */
    public static Review checkForPendingReviews(Context context, final int customerID) throws CheckedConnectionException {
        SingleValueCoverRequest<Review> request = new SingleValueCoverRequest<Review>() {
            @Override
            public Review processForResult(Response response) throws JSONException {
                final String responseBody = response.getBody();
                final JSONArray responseArray = new JSONArray(responseBody);
                if (responseArray.length() > 0) {
                    final JSONObject responseObject = responseArray.getJSONObject(0);
                    return JsonAdapter.reviewFromJSON(responseObject);
                }
                else {
                    return null;
                }
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.GET, baseCoverUrl(context) + "customers/" + String.valueOf(customerID) + "/pending_reviews");
            }
        };
        repeatSendRequst(context, request);
        return request.value;
    }

    /**
     * Posts the review data for completion. reviewData is sent as a single string body parameter.
     */
    public static void submitReview(Context context, final int customerID, final int reviewID, final String reviewData) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context) + "customers/" + String.valueOf(customerID) + "/reviews/" + String.valueOf(reviewID) + "/complete");
                request.addBodyParameter("data", reviewData);
                return request;
            }

            @Override
            public void processResponse(Response response) throws JSONException {
            }
        });
    }

    /**
     * Marks the pending review as skipped; the reply is ignored.
     */
    public static void skipReview(Context context, final int customerID, final int reviewID) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.POST, baseCoverUrl(context) + "customers/" + String.valueOf(customerID) + "/reviews/" + String.valueOf(reviewID) + "/skip");
            }

            @Override
            public void processResponse(Response response) throws JSONException {
            }
        });
    }

    /**
     * Invites the comma-separated phone numbers to the reservation. It returns max_floatees paired
     * with reached_max_floatees, in that order.
     */
    public static Two<Integer, Boolean> reservationContactInvite(Context context, final int reservationID, final String phoneNumbers) throws CheckedConnectionException {

        SingleValueCoverRequest<Two<Integer, Boolean>> coverRequest = new SingleValueCoverRequest<Two<Integer, Boolean>>() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context) + "reservations/" + reservationID + "/invites");
                request.addBodyParameter("phone_numbers_csv", phoneNumbers);

                return request;
            }

            @Override
            public Two<Integer, Boolean> processForResult(Response response) throws JSONException {
                JSONObject responseObject = new JSONObject(response.getBody());
                int maxFloatees = JsonAdapter.zeroInt(responseObject, "max_floatees");
                boolean reachedMaxFloatees = JsonAdapter.safeBoolean(responseObject, "reached_max_floatees");
                return new Two<Integer, Boolean>(maxFloatees, reachedMaxFloatees);
            }
        };
        repeatSendRequst(context, coverRequest);
        return coverRequest.value;
    }

    /**
     * Removes the invite for customerID from the reservation with a DELETE.
     */
    public static void reservationContactUninvite(Context context, final int reservationID, final int customerID) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.DELETE, baseCoverUrl(context) + "reservations/" + reservationID + "/invites/" + customerID);
            }

            @Override
            public void processResponse(Response response) throws JSONException {
            }
        });
    }

    /**
     * Cancels on the server only; the cache is left unchanged here, and removeReservationFromCache
     * is a separate call.
     */
    public static void reservationCancel(final Context context, final int reservationId) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {
            @Override
            public void processResponse(Response response) throws JSONException {
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.POST, baseCoverUrl(context) + "reservations/" + reservationId + "/cancel");
            }
        });
    }

    /**
     * Leaves the reservation on the server only; the cache is left unchanged here as well.
     */
    public static void reservationLeave(final Context context, final Integer reservationId) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {
            @Override
            public void processResponse(Response response) throws JSONException {
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.POST, baseCoverUrl(context) + "reservations/" + String.valueOf(reservationId) + "/leave");
            }
        });
    }

    /**
     * Acknowledges a silent push by posting to devices/{deviceID}/syn/{synID}/ack. Both IDs go
     * into the path without encoding.
     */
    public static void acknowledgeSilentPush(final Context context, final String deviceID, final String synID) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {
            @Override
            public void processResponse(Response response) throws JSONException {
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.POST, baseCoverUrl(context) + "devices/" + deviceID + "/syn/" + synID + "/ack");
            }
        });
    }

    /**
     * Returns the geofences near the point, paired with whether the point is inside a service
     * region.
     */
    public static Two<List<CoverGeofence>, Boolean> geofencesGet(Context context, final double latitude, final double longitude) throws CheckedConnectionException {
        SingleValueCoverRequest<Two<List<CoverGeofence>, Boolean>> request = new SingleValueCoverRequest<Two<List<CoverGeofence>, Boolean>>() {
            @Override
            public OAuthRequest createRequest(OAuthService service) {
                //getLocation params based on current location
                String queryParams = makeQueryParams("latitude", Double.toString(latitude),
                        "longitude", Double.toString(longitude), "check_region", "true");

                //Full request based on current query parameters
                String path = baseCoverUrl(context) + "geofences/search" + queryParams;
                return new OAuthRequest(Verb.GET, path);
            }

            @Override
            public Two<List<CoverGeofence>, Boolean> processForResult(Response response) throws JSONException {
                final String body = response.getBody();
                JSONObject jsonObject = new JSONObject(body);
                List<CoverGeofence> geofences = JsonAdapter.geofencesResponseFromJSON(jsonObject);
                boolean isInRegion = JsonAdapter.inServiceRegionFromJson(jsonObject);
                return new Two<List<CoverGeofence>, Boolean>(geofences, isInRegion);
            }
        };
        repeatSendRequst(context, request);
        return request.value;
    }

    /**
     * Reports entering or leaving geofenceID, together with the activity type and its confidence
     * as an integer string.
     */
    public static void geofencesNotify(final Context context, final int geofenceID, final boolean didEnter, final String activityType, final int activityConfidence) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {
            @Override
            public void processResponse(Response response) throws JSONException {
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context) + "geofence_events");
                request.addBodyParameter("geofence_id", String.valueOf(geofenceID));
                request.addBodyParameter("event_type", didEnter ? "enter" : "exit");
                request.addBodyParameter("activity_type", activityType);
                request.addBodyParameter("confidence", Integer.toString(activityConfidence));
                return request;
            }
        });
    }

    /**
     * Posts the customer's location and the comma-separated list of geofences currently being
     * monitored.
     */
    public static void geofencesReportMonitored(final Context context, final Customer customer, final String monitoredGeofences, final Location location) throws CheckedConnectionException {
        repeatSendRequst(context, new CoverRequest() {
            @Override
            public void processResponse(Response response) throws JSONException {
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context) + "customers/" + customer.identifier + "/monitored_geofences");
                request.addBodyParameter("latitude", String.valueOf(location.getLatitude()));
                request.addBodyParameter("longitude", String.valueOf(location.getLongitude()));
                request.addBodyParameter("monitored_geofences_csv", monitoredGeofences);
                return request;
            }
        });
    }

    /**
     * Reads the configured payment systems. The cache is overwritten only with a non-empty list,
     * so an empty or missing list keeps whatever was stored before.
     */
    public static void getPreferredPaymentsSystems(final Context context) throws Exception {
        repeatSendRequst(context, new CoverRequest() {
            @Override
            public void processResponse(Response response) throws JSONException {
                JSONObject responseObject = new JSONObject(response.getBody());
                List<PaymentsSystem> paymentsSystems = JsonAdapter.paymentsSystemsFromJSON(responseObject);
                if (paymentsSystems != null && !paymentsSystems.isEmpty()) {
                    getDataCache().savePaymentsSystems(paymentsSystems);
                }
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                return new OAuthRequest(Verb.GET, baseCoverUrl(context) + "configuration");
            }
        });
    }

    /**
     * Runs the tokenizer for each payment system in the cached order, so with two systems listed
     * the callback can be called twice. The cached list must be non-null, and
     * getPreferredPaymentsSystems is what fills it. Other enum values fall to default and are
     * skipped.
     */
    public static void tokenizeCard(Context context, String number, String expMonth, String expYear, String cvc, String zipCode, TokenizedCardCallback cardCallback) throws Exception {
        List<PaymentsSystem> preferredPaymentsSystems = getDataCache().getPaymentSystems();
        for (PaymentsSystem preferredPaymentsSystem : preferredPaymentsSystems) {
            switch (preferredPaymentsSystem) {
                case Balanced:
                    tokenizeCardWithBalanced(context, number, expMonth, expYear, cvc, zipCode, cardCallback);
                    break;
                case Stripe:
                    tokenizeCardWithStripe(context, number, expMonth, expYear, cvc, zipCode, cardCallback);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tokenizes synchronously on the calling thread. expMonth and expYear must be numeric, or
     * Integer.valueOf throws NumberFormatException. Declined and unvalidated cards are reported
     * through the callback, and any other exception is thrown to the caller.
     */
    private static void tokenizeCardWithBalanced(Context context, String number, String expMonth, String expYear, String cvc, String zipCode, TokenizedCardCallback cardCallback) throws Exception {
        HashMap<String, String> optionalFields = new HashMap<String, String>();
        optionalFields.put("postal_code", zipCode);
        Integer expMonthInt = Integer.valueOf(expMonth);
        Integer expYearInt = Integer.valueOf(expYear);
        Card card = new Card(number,
                expMonthInt,
                expYearInt,
                cvc,
                optionalFields);
        Balanced balanced = new Balanced(
                context.getString(R.string.balancedApiKey),
                context);
        try {
            String cardToken = balanced.tokenizeCard(card);
            cardCallback.onCardTokenized(PaymentsSystem.Balanced, cardToken);
        } catch (CardDeclinedException e) {
            cardCallback.onTokenizationError(TokenizedCardResult.Status.CardDeclined);
        } catch (CardNotValidatedException e) {
            cardCallback.onTokenizationError(TokenizedCardResult.Status.CardNotValid);
        }
    }

    /**
     * Builds the card on the calling thread, then starts token creation from the UI thread. The
     * callback runs later, so this method returns before any result arrives.
     */
    private static void tokenizeCardWithStripe(final Context context, String number, String expMonth, String expYear, String cvc, String zipCode, final TokenizedCardCallback cardCallback) throws AuthenticationException {
        Integer expMonthInt = Integer.valueOf(expMonth);
        Integer expYearInt = Integer.valueOf(expYear);
        final com.stripe.android.model.Card stripeCard = new com.stripe.android.model.Card.Builder(
                number,
                expMonthInt,
                expYearInt,
                cvc)
                .addressZip(zipCode)
                .build();
        // createToken is started from the UI thread and does its work on
        // AsyncTask.THREAD_POOL_EXECUTOR, calling onSuccess or onError when done.
        CoverApplication.getContext().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new Stripe(context.getString(R.string.stripePublishableKey))
                            .createToken(
                            stripeCard,
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            new TokenCallback() {
                                @Override
                                public void onError(Exception error) {
                                    // Stripe's card errors map to CardDeclined and anything
                                    // else, such as a connection error, maps to Unknown.
                                    cardCallback.onTokenizationError(error instanceof CardException ? TokenizedCardResult.Status.CardDeclined : TokenizedCardResult.Status.Unknown);
                                }

                                @Override
                                public void onSuccess(Token token) {
                                    cardCallback.onCardTokenized(PaymentsSystem.Stripe, token.getId());
                                }
                            });
                } catch (AuthenticationException e) {
                    // A rejected publishable key is reported as Unknown through the callback,
                    // because Runnable.run cannot throw checked exceptions.
                    cardCallback.onTokenizationError(TokenizedCardResult.Status.Unknown);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts content_type image/jpeg for the customer and returns the raw JSON reply without
     * parsing it into any model.
     */
    public static JSONObject userUploadAvatar(final Context context, final Customer customer, final String path) throws CheckedConnectionException {
        SingleValueCoverRequest<JSONObject> request = new SingleValueCoverRequest<JSONObject>() {
            @Override
            public JSONObject processForResult(Response response) throws JSONException {
                String body = response.getBody();
                return new JSONObject(body);
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.POST, baseCoverUrl(context) + "customers/" + customer.identifier + "/avatars");
                request.addBodyParameter("content_type", "image/jpeg");
                return request;
            }
        };
        repeatSendRequst(context, request);
        return request.value;
    }

    /**
     * Saves key as the avatar filename. It then sets the returned user in dataCache and updates
     * the cached avatar URL for that customer's identifier.
     */
    public static User userUpdateAvatarFilename(final Context context, final String key) throws CheckedConnectionException {
        SingleValueCoverRequest<User> request = new SingleValueCoverRequest<User>() {
            @Override
            public User processForResult(Response response) throws JSONException {
                String body = response.getBody();
                final User user = JsonAdapter.userFromJson(new JSONObject(body));
                dataCache.userSetFromOtherCall(user);
                dataCache.updateCustomerAvatar(user.customer.identifier, user.customer.avatarUrl);
                return user;
            }

            @Override
            public OAuthRequest createRequest(OAuthService service) {
                OAuthRequest request = new OAuthRequest(Verb.PUT, baseCoverUrl(context) + "users");
                request.addBodyParameter("avatar_filename", key);
                return request;
            }
        };
        repeatSendRequst(context, request);
        return request.value;
    }

    /**
     * Posts the form fields and file as a multipart form to url, trying up to three times. A 2xx
     * status returns at once, while any other status or an IOException uses up one try. After the
     * third failed try it throws CheckedConnectionException.
     */
    public static void uploadAvatarMultipart(String url, String key, String awsAccess, String policy, String signature, String secure, String acl, String contentType, File data) throws CheckedConnectionException {
        int numberOfRetries = 0;
        while (numberOfRetries < 3) {
            HttpPost httpPut = new HttpPost(url);

            MultipartEntity entity = new MultipartEntity(
                    HttpMultipartMode.STRICT);
            try {
                entity.addPart("key", new StringBody(key));
                entity.addPart("AWSAccessKeyId", new StringBody(awsAccess));
                entity.addPart("policy", new StringBody(policy));
                entity.addPart("signature", new StringBody(signature));
                entity.addPart("Secure", new StringBody(secure));
                entity.addPart("acl", new StringBody(acl));
                entity.addPart("Content-Type", new StringBody(contentType));
            } catch (UnsupportedEncodingException e1) {
                // Should never happen
                throw new RuntimeException(e1);
            }

            // The file part uses key as its filename and is typed image/jpeg regardless of
            // contentType. It is added after all the form fields.
            FileBody body = new FileBody(data, key, "image/jpeg", null);
            entity.addPart("file", body);

            httpPut.setEntity(entity);

            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 60000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            // Uses a new client for each try; it is shut down in finally, so its connections close
            // on success, error status and exception alike.
            HttpClient client = new DefaultHttpClient(httpParameters);
            try {
                HttpResponse response = client.execute(httpPut);
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status from 200 to 299 counts as success; for example, 204 returns, while
                // 403 falls through to the next try.
                if (statusCode >= 200 && statusCode < 300) {
                    return;
                }
            } catch (IOException ioe) {
                AppLog.softCrash(NetworkCalls.class, "Couldn't upload image", ioe);
            } finally {
                client.getConnectionManager().shutdown();
            }
            numberOfRetries++;
        }
        throw new CheckedConnectionException("Couldn't upload avatar to S3");
    }

    /**
     * Without a stored token, requests are signed with Token.empty(); otherwise the stored token
     * and secret are used.
     */
    private static org.scribe.model.Token makeToken(Context context) {
        String token = AppParams.getParams(context).getToken();
        return token == null ? org.scribe.model.Token.empty() : new org.scribe.model.Token(token, AppParams.getParams(context).getTokenSecret());
    }

    /**
     * Sends one CoverRequest until it succeeds or fails for good. Each try builds, adds headers
     * to, signs and sends a new request, and only connection failures are retried.
     */
    private static void repeatSendRequst(Context context, CoverRequest coverRequest) throws CheckedConnectionException {
        final OAuthService service = oauthService(context);
        int attemps = 0;
        while (true) {
            try {
                // A fresh request is built on every try, and addHeaders and signRequest then act
                // on that new object.
                final OAuthRequest request = coverRequest.createRequest(service);
                addHeaders(request, context);
                org.scribe.model.Token accessToken = makeToken(context);
                service.signRequest(accessToken, request);
                Response response = request.send();
                // A null response skips parsing but still ends the loop, leaving a
                // SingleValueCoverRequest's value null.
                if (response != null) {
                    if (response.getCode() >= 400) {
                        // This is thrown inside the try but is caught by neither catch below, so
                        // error statuses propagate at once and are never retried.
                        throw new CheckedConnectionException("Response error code: " + response.getCode(), response.getCode(), response.getBody());
                    }
                    coverRequest.processResponse(response);
                }
                break;
            } catch (OAuthConnectionException e) {
                Log.e(NetworkCalls.class.getSimpleName(), "Failed request send", e);
                // attemps counts earlier failures, starting at 0. The first two failures raise it
                // to 1 and 2, and the third finds it at 2 and throws, so there are three sends in
                // all.
                if (attemps >= 2) {
                    throw new CheckedConnectionException(e);
                }
                attemps++;
            } catch (JSONException e) {
                // A parse failure is wrapped and not retried, because resending would return the
                // same body.
                throw new CheckedConnectionException(e);
            }
        }
    }

    /**
     * Adds latitude and longitude headers only when the application knows a last location; the app
     * version header is always added. All header names come from string resources.
     */
    private static void addHeaders(OAuthRequest request, Context context) {
        // context.getApplicationContext() must be a CoverApplication, or the cast throws.
        CoverApplication coverApplication = (CoverApplication) context.getApplicationContext();
        if (coverApplication != null) {
            Location lastLocation = coverApplication.getLastLocation();
            if (lastLocation != null) {
                request.addHeader(context.getString(R.string.header_latitude), Double.toString(lastLocation.getLatitude()));
                request.addHeader(context.getString(R.string.header_longitude), Double.toString(lastLocation.getLongitude()));
            }
            request.addHeader(context.getString(R.string.header_app_version), coverApplication.appVersion);
        }
    }

    /**
     * Looks the reservation up with restaurantID -1, which is passed to the cache unchanged.
     */
    public static Reservation getReservationFromCache(int reservationID) {
        return getReservationFromCache(reservationID, -1);
    }

    public static Reservation getReservationFromCache(int reservationID, int restaurantID) {
        return dataCache.getReservation(reservationID, restaurantID);
    }

    /**
     * Counts a network that is still connecting as online; no active network gives false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


    /**
     * Declares JSONException and CheckedConnectionException, so callers must handle a failed load.
     */
    public static User checkUserInfoLoaded(Context context) throws JSONException, CheckedConnectionException {
        return dataCache.checkUserInfoLoaded(context);
    }

    public static boolean userInfoAvailable() {
        return dataCache.userInfoAvailable();
    }

    public static User getUserInfoFromCache() {
        return dataCache.getUserInfoFromCache();
    }

    public static NetworkDataCache.UserLoadResult forceUserInfoReload(Context context) {
        return dataCache.forceUserInfoReload(context);
    }

    /**
     * Exposes the shared cache itself, so changes made through it are seen by every method in this
     * class.
     */
    public static NetworkDataCache getDataCache() {
        return dataCache;
    }

    private static void logToDisk(String prefix, String body) {
    }
}
