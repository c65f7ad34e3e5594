package com.beldabex.android.data;

/**
 * A reservation of the signed-in user, as listed in the user's own reply. Its restaurant-side
 * copy is a RestaurantReservation.
 */
public class UserReservation extends Reservation {
}
