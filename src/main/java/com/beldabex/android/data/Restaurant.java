/*
 * Restaurant details plus its reservations list, which holds synchronized reads, removals and
 * upserts on the restaurant object.
 */
package com.beldabex.android.data;

import android.location.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Restaurant {
    public Integer identifier;
    public String name;
    public String address;
    public String phone;
    public String categoryString;
    public boolean acceptsWalkins;
    public Location location;
    public boolean active;
    public boolean isNew;
    public boolean isFlaggedNew;
    public Float distanceInMeters;
    public RestaurantHours metaHours;
    public String metaPhone;
    /**
     * -1 by default.
     */
    public int metaPrice = -1;

    public boolean isFloatEnabled;
    public String serviceChargeMessage;
    public String blurbShort;
    public boolean demo;
    public boolean bookmarked;
    /**
     * Null means the list has not been loaded, which is what hasReservations reports rather than
     * emptiness.
     */
    private List<RestaurantReservation> reservations;

    /**
     * Returns the live list, so iterating it happens outside this lock.
     */
    public synchronized List<RestaurantReservation> getReservations() {
        return reservations;
    }

    public synchronized void setReservations(List<RestaurantReservation> reservations) {
        this.reservations = reservations;
    }

    /**
     * Removes only the first entry with a matching identifier. It does nothing when the list is
     * null or the id is absent.
     */
    public synchronized void removeReservation(Integer reservationId) {
        if (reservations != null) {
            Iterator<RestaurantReservation> iter = reservations.iterator();
            Reservation res = null;
            while (iter.hasNext()) {
                res = iter.next();
                if (res.identifier.equals(reservationId)) {
                    iter.remove();
                    break;
                }
            }
        }
    }

    /**
     * Replaces a matching identifier in place, keeping its position, or else appends. The first
     * call creates the list, after which hasReservations is true.
     */
    public synchronized void updateReservation(RestaurantReservation updatedReservation) {
        if (reservations == null) {
            reservations = new ArrayList<RestaurantReservation>();
        }
        boolean replaced = false;
        for (int i = 0; i < reservations.size(); i++) {
            RestaurantReservation res = reservations.get(i);
            if (res.identifier.equals(updatedReservation.identifier)) {
                reservations.set(i, updatedReservation);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            reservations.add(updatedReservation);
        }
    }

    public synchronized boolean hasReservations() {
        return reservations != null;
    }
}
