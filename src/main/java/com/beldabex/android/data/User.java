package com.beldabex.android.data;

import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The signed-in user: account fields, the customer record and the user's own reservations. Access
 * to the reservation list goes through synchronized methods.
 */
public class User implements SameComparable {
    public Integer identifier;
    public String trackingID;
    public String emailAddress;
    public String name;
    public Customer customer;
    /**
     * Never null. Returned as is by getReservations.
     */
    private List<UserReservation> reservations = new ArrayList<UserReservation>();

    public synchronized List<UserReservation> getReservations() {
        return reservations;
    }

    /**
     * Every element must be a UserReservation, as JsonAdapter builds them for a user.
     */
    public synchronized void setReservations(List<? extends Reservation> reservations) {
        List<UserReservation> userReservations = new ArrayList<UserReservation>();
        if (reservations != null) {
            for (Reservation reservation : reservations) {
                userReservations.add((UserReservation) reservation);
            }
        }
        this.reservations = userReservations;
    }

    public synchronized void addReservation(UserReservation reservation) {
        reservations.add(reservation);
    }

    /**
     * A reservation with the same identifier is replaced at its position, otherwise the
     * reservation is appended.
     */
    public synchronized void updateReservation(UserReservation updatedReservation) {
        for (int i = 0; i < reservations.size(); i++) {
            if (reservations.get(i).identifier.equals(updatedReservation.identifier)) {
                reservations.set(i, updatedReservation);
                return;
            }
        }
        reservations.add(updatedReservation);
    }

    /**
     * Removes the first reservation with this identifier and returns it, or null when there is none.
     */
    public synchronized UserReservation removeReservation(int reservationId) {
        Iterator<UserReservation> iter = reservations.iterator();
        while (iter.hasNext()) {
            UserReservation reservation = iter.next();
            if (reservation.identifier != null && reservation.identifier == reservationId) {
                iter.remove();
                return reservation;
            }
        }
        return null;
    }

    /**
     * Null when the customer has no phone number.
     */
    public String getFormattedPhoneNumber() {
        if (customer == null || customer.phoneNumber == null) {
            return null;
        }
        return PhoneNumberUtils.formatNumber(customer.phoneNumber);
    }

    @Override
    public Integer getIdentifier() {
        return identifier;
    }

    /**
     * The reservations are not compared here.
     */
    @Override
    public boolean same(SameComparable o) {
        if (!(o instanceof User)) {
            return false;
        }
        User that = (User) o;
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null) return false;
        if (trackingID != null ? !trackingID.equals(that.trackingID) : that.trackingID != null) return false;
        if (emailAddress != null ? !emailAddress.equals(that.emailAddress) : that.emailAddress != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return customer != null ? customer.same(that.customer) : that.customer == null;
    }
}
