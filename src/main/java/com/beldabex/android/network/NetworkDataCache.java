/*
 * In-memory store of what the app has fetched: the signed-in user, nearby restaurants with their
 * reservations, reservation history pages, contacts, region and payment systems. Most methods
 * synchronize on the instance, while the user sits in an AtomicReference that the unsynchronized
 * user accessors read directly. Reservation edits are applied twice: to the user's own list and,
 * as a RestaurantReservation copy, to the matching cached restaurant, so both views agree.
 * forceUserInfoReload fetches a fresh user, compares it with the cached one and reports the
 * outcome as a UserLoadResult. clear() drops the per-session data.
 */
package com.beldabex.android.network;

import android.content.Context;

import com.beldabex.android.data.CreditCard;
import com.beldabex.android.data.Customer;
import com.beldabex.android.data.Invitee;
import com.beldabex.android.data.PagingListWrapper;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.ReservationCustomer;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.data.RestaurantReservation;
import com.beldabex.android.data.SameHelper;
import com.beldabex.android.data.User;
import com.beldabex.android.data.UserReservation;
import com.beldabex.android.dataops.UserSupressableOperation;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

public class NetworkDataCache {
	
	public static String TAG = NetworkDataCache.class.getSimpleName();
	
	/**
	 * -1 means no restaurant has been recorded, which is also the value resetLastSeenRestaurant
	 * restores.
	 */
	private int lastSeenRestaurantID = -1;
	private long lastRestaurantListLoad;
	private int regionID = -1;
	private boolean inServiceArea;
	private List<Restaurant> localRestaurants;
	private AtomicReference<User> userInfo = new AtomicReference<User>();
	private CreditCard placeholderCreditCard;
	private PagingListWrapper<List<Reservation>> reservationHistory;
	private ArrayList<Invitee> contacts;
	private long contactsLoadedTime;
	private long contactsFetchedTime;

	private int newRestaurantCount;

	/**
	 * Static, so every instance shares one list, and clear() leaves it in place.
	 */
	private static List<PaymentsSystem> prefferedPaymentsSystems;
	
	
	
	public NetworkDataCache() {
		
	}
	
	public boolean userInfoAvailable() {
		return userInfo.get() != null;
	}
	
	public User getUserInfoFromCache() {
		return userInfo.get();
	}

	public CreditCard getPlaceholderCard() {
		return placeholderCreditCard;
	}
	
	/**
	 * Makes a network call only when no user is cached, so it must run off the main thread. Later
	 * calls return the cached user until clear() or a reload replaces it.
	 */
	public User checkUserInfoLoaded(Context ctx) throws JSONException, CheckedConnectionException {
		AndroidUtils.assertNotMainThread();
		
		if (userInfo.get() == null) {
			userSetFromOtherCall(NetworkCalls.userGetInfo(ctx));
		}
		
		return userInfo.get();
	}
	
	/**
	 * When the incoming customer has no default card and a placeholder card exists, the
	 * placeholder becomes the default. It is also put first in the card list, but only when that
	 * list exists and is empty.
	 */
	public void userSetFromOtherCall(User newUser) {
		if (newUser != null
				&& newUser.customer != null
				&& newUser.customer.defaultCreditCard == null) {
			
			CreditCard placeholder = getPlaceholderCard();
			if (placeholder != null) {
				newUser.customer.defaultCreditCard = placeholder;
				if (newUser.customer.creditCards != null && newUser.customer.creditCards.isEmpty()) {
					newUser.customer.creditCards.add(0, placeholder);
				}
			}
		}
		
		User currentUser = getUserInfoFromCache();
		if (currentUser != null) {
			
		}
		
		userInfo.set(newUser);
	}
	
	public static class UserLoadResult {
		public boolean callSuccess;
		public boolean userChanged;
		public boolean userBlocked;
		public boolean userLoggedOut;
	}
	
	/**
	 * The fetch is always attempted, even with a user cached. The result goes into the cache only
	 * when UserSupressableOperation is not suppressed. If it is suppressed, callSuccess stays
	 * false even though the call worked.
	 */
	public UserLoadResult forceUserInfoReload(Context ctx) {
		UserLoadResult result = new UserLoadResult();
		
		try {
			User currentUser = userInfo.get();
			List<UserReservation> existingResults = null;
			
			if (currentUser != null) {
				existingResults = currentUser.getReservations();
			}
			
			User newUser = NetworkCalls.userGetInfo(ctx);
			
			// For example, with no cached user, changed is true. With an equal user whose
			// reservation list differs from the cached one, the second check below sets it to
			// true.
			boolean changed = currentUser == null || !currentUser.same(newUser);
			if (existingResults != null && !changed) {
				List<UserReservation> newResList = newUser.getReservations();
				changed = !SameHelper.sameList(newResList, existingResults);
			}
			
			if (newUser.customer.isBlockedOrSuspended()) {
				result.userBlocked = true;
			}
			
			// userBlocked is set before this check, so a blocked account is reported even when the
			// cache update is suppressed.
			if (!UserSupressableOperation.isSuppressed()) {
				userSetFromOtherCall(newUser);
				result.callSuccess = true;
				result.userChanged = changed;
			}
		} catch (CheckedConnectionException e) {
			if (e.shouldProbablyReport()) {
				AppLog.softCrash(NetworkDataCache.class, "Couldn't refresh user info", e);
			} else {
				AppLog.w(NetworkDataCache.class, "Couldn't refresh user info", e);
			}
			
			// A 401 is treated as a logout. Every other failure leaves all result flags false.
			if (e.getResponseCode() == 401) {
				result.userLoggedOut = true;
			}
		}
		
		return result;
	}
	
	public void resetLastSeenRestaurant() {
		this.lastSeenRestaurantID = -1;
	}
	
	public void updateLastSeenRestaurant(int lastSeenRestaurant) {
		this.lastSeenRestaurantID = lastSeenRestaurant;
	}
	
	public int getLastSeenRestaurant() {
		return lastSeenRestaurantID;
	}
	
	public synchronized List<Restaurant> getLocalRestaurants() {
		return localRestaurants == null ? null : localRestaurants;
	}
	
	/**
	 * Restaurants are matched by identifier. A new restaurant inherits the cached one's
	 * reservations only when the cached list is non-empty, so a fresh list without reservations
	 * does not wipe known ones.
	 */
	public synchronized void setLocalRestaurants(List<Restaurant> lr, boolean inServiceArea, int newRestaurantCount) {
		this.lastRestaurantListLoad = System.currentTimeMillis();
		
		if (localRestaurants != null) {
			/// Carry over the reservations we already have for each restaurant
			Map<Integer, Restaurant> restIndex = new HashMap<Integer, Restaurant>();
			for (Restaurant rest : localRestaurants) {
				restIndex.put(rest.identifier, rest);
			}
			for (Restaurant newRestaurant : lr) {
				Restaurant cachedRestaurant = restIndex.get(newRestaurant.identifier);
				if (null != cachedRestaurant) {
					List<RestaurantReservation> savedReservations = cachedRestaurant.getReservations();
					if (savedReservations != null && savedReservations.size() > 0) {
						newRestaurant.setReservations(savedReservations);
					}
				}
			}
		}
		
		this.newRestaurantCount = newRestaurantCount;
		this.inServiceArea = inServiceArea;
		this.localRestaurants = lr;
	}
	
	public synchronized Restaurant getRestaurantFromCache(Integer restId) {
		List<Restaurant> localRestaurants = getLocalRestaurants();
		
		if (localRestaurants != null) {
			for (Restaurant rest : localRestaurants) {
				if (rest.identifier.equals(restId)) {
					return rest;
				}
			}
		}
		
		return null;
	}
	
	public synchronized boolean isInServiceArea() {
		return inServiceArea;
	}
	
	public synchronized int getNewRestaurantCount() {
		return newRestaurantCount;
	}
	
	public synchronized void resetNewRestaurantCount() {
		this.newRestaurantCount = 0;
	}
	
	/**
	 * The user's own reservations are checked first, and the restaurants' reservations only when
	 * none matches.
	 */
	public synchronized Reservation getReservation(int resId, int restId) {
		Reservation r = getReservationFromUser(resId);
		if (r == null) {
			r = getReservationFromRestaurant(resId, restId);
		}
		
		return r;
	}
	
	public synchronized UserReservation getReservationFromUser(Integer resId) {
		User userInfo = this.userInfo.get();
		
		if (userInfo != null) {
			List<UserReservation> userReservations = userInfo.getReservations();
			for (UserReservation r : userReservations) {
				if (r.identifier.equals(resId)) {
					return r;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * A negative reservationId finds nothing. A negative restaurantId searches every cached
	 * restaurant, so (12, -1) returns the first reservation 12 in any restaurant.
	 */
	public synchronized RestaurantReservation getReservationFromRestaurant(int reservationId, int restaurantId) {
		if (localRestaurants == null) {
			return null;
		}
		
		if (reservationId >= 0) {
			// only search the given restaurant, if we have its id
			for (Restaurant rest : localRestaurants) {
				if (restaurantId >= 0 && !rest.identifier.equals(Integer.valueOf(restaurantId))) {
					continue;
				}

				List<RestaurantReservation> restReservations = rest.getReservations();
				if (restReservations != null) {
					for (RestaurantReservation r : restReservations) {
						if (r.identifier.intValue() == reservationId) {
							return r;
						}
					}
				}	
			}
		}
		
		return null;
	}
	
	/**
	 * Nothing is cached while no restaurant list is loaded. A restaurant already present is
	 * removed first, so the new object replaces it at the end of the list.
	 */
	public synchronized void addRestaurantToCache(Restaurant rest) {
		/// First see if we already have this
		Restaurant existingRest = getRestaurantFromCache(rest.identifier);
		
		if (localRestaurants != null) {
			if (existingRest != null) {
				localRestaurants.remove(existingRest);
			}
			
			localRestaurants.add(rest);
		}
	}
	
	/**
	 * The user's reservation is shallow-copied into a RestaurantReservation before being handed to
	 * the restaurant, so the restaurant's list holds its own object.
	 */
	public synchronized void addReservationToCache(UserReservation myReservation) {
		User user = userInfo.get();
		if (user != null) {
			user.addReservation(myReservation);
		}
		
		Restaurant restaurant = getRestaurantFromCache(myReservation.restaurant.identifier);
		if (restaurant != null) {
			RestaurantReservation restaurantReservation = new RestaurantReservation();
			myReservation.shallowCopy(restaurantReservation);
			
			restaurant.updateReservation(restaurantReservation);
		}
	}
	
	public synchronized void updateReservationInCache(UserReservation myReservation) {
		User user = userInfo.get();
		if (user != null) {
			user.updateReservation(myReservation);
		}
		
		Restaurant restaurant = getRestaurantFromCache(myReservation.restaurant.identifier);
		if (restaurant != null) {
			RestaurantReservation restaurantReservation = new RestaurantReservation();
			myReservation.shallowCopy(restaurantReservation);
			
			restaurant.updateReservation(restaurantReservation);
		}
	}
	
	/**
	 * Does nothing without a cached user. The self customers of the removed user reservation that
	 * are floated and removable are gathered first, because they must also leave the restaurant's
	 * copy.
	 */
	public synchronized void removeReservationFromCache(int resId, boolean isMine) {		
		User user = userInfo.get();
		if (user != null) {
			ArrayList<Customer> selfFloatees = new ArrayList<Customer>();
			Reservation res = user.removeReservation(resId);
			
			if (res != null) {
				for (ReservationCustomer rc : res.customers) {
					if (rc.self != null
							&& rc.self.isFloated
							&& rc.self.canRemove) {
						selfFloatees.add(rc.self);
					}
				}				
			}

			res = getReservationFromRestaurant(resId, -1);
			if (res != null) {
				// The reservation is dropped from the restaurant when it is the user's own.
				// Otherwise only the user and the gathered floated customers leave it, and it
				// stays listed for others.
				if (isMine) {
					Restaurant restaurant = getRestaurantFromCache(res.restaurant.identifier);
					if (restaurant != null) {
						restaurant.removeReservation(res.identifier);
					}
				} else {
					res.leaveReservation(user.customer);
					for (Customer floatee : selfFloatees) {
						res.leaveReservation(floatee);
					}
				}
			}
		}
	}
	
	/**
	 * Only reservations in cached restaurants whose creator matches customerId get the new avatar.
	 * A null customerId changes nothing.
	 */
	public synchronized void updateCustomerAvatar(Integer customerId, String avatarUrl) {
		List<Restaurant> restaurants = getLocalRestaurants();
		
		if (null != restaurants && customerId != null) {
			for (Restaurant restaurant : restaurants) {
				List<RestaurantReservation> reservations = restaurant.getReservations();
				if (reservations != null) {
					for (RestaurantReservation reservation : reservations) {
						if (reservation.createdBy.getIdentifier().equals(customerId)) {
							reservation.createdBy.self.avatarUrl = avatarUrl;
						}
					}
				}
			}
		}
	}
	
	public synchronized void saveReservationHistory(List<Reservation> res, boolean hasMore) {
		this.reservationHistory = new PagingListWrapper<List<Reservation>>(res, hasMore);
	}
	
	/**
	 * Appends a further page to the saved history and takes the new hasMore flag. It starts a new
	 * history when none is saved.
	 */
	public synchronized void addReservationHistory(List<Reservation> res, boolean hasMore) {
		if (reservationHistory != null) {
			reservationHistory.getList().addAll(res);
			reservationHistory.setHasMore(hasMore);
		} else {
			this.reservationHistory = new PagingListWrapper<List<Reservation>>(res, hasMore);
		}
	}
	
	public synchronized PagingListWrapper<List<Reservation>> getReservationHistory() {
		return reservationHistory;
	}
	
	public synchronized void saveContacts(ArrayList<Invitee> contacts) {
		this.contacts = contacts;
		contactsLoadedTime = System.currentTimeMillis();
		contactsFetchedTime = System.currentTimeMillis();
	}
	
	/**
	 * Contacts are dropped only when loaded over 6 hours ago and not read in the last 15 minutes.
	 * Each kept read resets the read time. For example, loaded 7 hours ago and last read 10
	 * minutes ago, they are returned; after 20 idle minutes, the result is null until
	 * saveContacts.
	 */
	public synchronized ArrayList<Invitee> getContacts() {
		if (System.currentTimeMillis() - contactsLoadedTime > 1000 * 60 * 60 * 6
				&& System.currentTimeMillis() - contactsFetchedTime > 1000 * 60 * 15) {
			contacts = null;
		} else {
			contactsFetchedTime = System.currentTimeMillis();
		}
		
		return contacts;
	}

	public List<PaymentsSystem> getPaymentSystems() {
		return prefferedPaymentsSystems;
	}

	public void savePaymentsSystems(List<PaymentsSystem> preferredPaymentsSystems) {
		NetworkDataCache.prefferedPaymentsSystems = preferredPaymentsSystems;
	}
	
	public synchronized void setRegionID(int cachedRegionID) {
		this.regionID = cachedRegionID;
	}
	
	public synchronized int getRegionID() {
		return regionID;
	}
	
	/**
	 * Leaves reservation history, the last seen restaurant and the payment systems untouched.
	 */
	public synchronized void clear() {
		localRestaurants = null;
		lastRestaurantListLoad = 0;
		regionID = -1;
		inServiceArea = false;
		userInfo.set(null);
		newRestaurantCount = 0;
		placeholderCreditCard = null;
		contacts = null;
	}
}
