package com.beldabex.android.utils;

import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.ReservationCustomer;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.data.User;
import com.beldabex.android.data.UserReservation;
import com.beldabex.android.network.NetworkCalls;

/**
 * Helper class to keep track of the logic that governs
 * what a customer is allowed to do and what state the customer is in.
 */
public class CustomerStateMachine {

    /**
     * Callers must pass a non-null user with a reservation list and a non-null restaurant, because
     * the first loop dereferences them directly. Restaurant matches are by identifier.
     */
    public static boolean diningAtRestaurant(User user, Restaurant restaurant) {
        for (Reservation reservation : user.getReservations()) {
            if (reservation.restaurant.identifier.equals(restaurant.identifier)) {
                return true;
            }
        }

        if (restaurant != null && restaurant.getReservations() != null) {
            for (Reservation reservation : restaurant.getReservations()) {
                for (ReservationCustomer currentCustomer : reservation.customers) {
                    // Restaurant-side reservations are matched by customer identifier, so the user
                    // must have a customer.
                    if (currentCustomer.self.identifier.equals(user.customer.identifier)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Only InProgress reservations count as an open table. Reservations in other states at the
     * same restaurant do not.
     */
    public static boolean hasOpenTableAtRestaurant(User user, Restaurant restaurant) {
        for (Reservation reservation : user.getReservations()) {
            if (reservation.restaurant.identifier.equals(restaurant.identifier) && reservation.state == Reservation.ReservationState.InProgress) {
                return true;
            }
        }

        return false;
    }

    /**
     * Indicated whether a user is able to create a new table at a restaurant
     *
     * @return true if a user can create a new table, false if they can not or are already at the table
     */
    public static boolean canCreateNewTableAtRestaurant(User user, Restaurant restaurant) {
        // if the user has a reservation requested, then they can not create a new table
        if (user != null && user.getReservations() != null) {
            for (UserReservation userReservation : user.getReservations()) {
                Reservation reservation = userReservation;

                boolean isReservationForRestaurant = reservation.restaurant != null && reservation.restaurant.identifier != null && reservation.restaurant.identifier.equals(restaurant.identifier);
                // Requested and ToldServer are the pending states that block creating a table.
                boolean isReservationStaying = reservation.isInState(Reservation.ReservationState.Requested, Reservation.ReservationState.ToldServer);

                if (isReservationForRestaurant && isReservationStaying) {
                    return false;
                }
            }
        }

        // This check does not look at which customers are on the reservation. Any pending
        // reservation that is part of a table at this restaurant blocks.
        if (user != null && restaurant != null && restaurant.getReservations() != null) {
            for (Reservation reservation : restaurant.getReservations()) {
                boolean isReservationForRestaurant = reservation.restaurant != null && reservation.restaurant.identifier != null && reservation.restaurant.identifier.equals(restaurant.identifier);
                boolean isReservationStaying = reservation.isInState(Reservation.ReservationState.Requested, Reservation.ReservationState.ToldServer);

                if (reservation.isPartOfTable() && isReservationForRestaurant && isReservationStaying) {
                    return false;
                }
            }
        }

        // return true as long as they don't already have an open table
        return !hasOpenTableAtRestaurant(user, restaurant);

    }

    /**
     * Indicates whether the user has any active reservations (doesn't filter by restaurants)
     *
     * @return true if the user has an ongoing reservation or is waiting at a reservation
     */
    public static boolean isOnAnActiveReservation() {
        // Uses the cached user. With no cached user, the overload below reports the user as
        // active.
        return isOnAnActiveReservation(NetworkCalls.getUserInfoFromCache());
    }

    /**
     * Indicates whether the customer param has any active reservations (doesn't filter by restaurants)
     *
     * @return true if the customer has an ongoing reservation or is waiting at a reservation
     */
    public static boolean isOnAnActiveReservation(User user) {
        // A null user or null list counts as active. An empty list counts as inactive, and any
        // state other than Finished counts as active.
        if (user != null && user.getReservations() != null) {
            for (Reservation reservation : user.getReservations()) {
                if (reservation.state != Reservation.ReservationState.Finished) {
                    return true;
                }
            }
            return false;
        }

        // without known reservations the user is treated as active
        return true;
    }

    /**
     * Requires a cached user whose customer has at least one card; defaultCreditCard is not
     * consulted.
     */
    public static boolean hasPaymentMethod() {
        User user = NetworkCalls.getUserInfoFromCache();
        return user != null
                && user.customer != null
                && user.customer.creditCards != null
                && !user.customer.creditCards.isEmpty();
    }
}
