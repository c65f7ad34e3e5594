package com.beldabex.android.data;

/**
 * Restaurant-side reservation that adds nothing to what Reservation holds.
 */
public class RestaurantReservation extends Reservation {
}
