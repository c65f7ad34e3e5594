/*
 * Links a customer to a reservation and records who pays for whom, with copying and comparison
 * used by Reservation.
 */
package com.beldabex.android.data;

import java.util.ArrayList;
import java.util.List;

public class ReservationCustomer implements SameComparable {

    public Customer self;
    public ReservationCustomer payedForBy;
    /**
     * Starts empty, so callers can add to it without a null check.
     */
    public List<ReservationCustomer> payingFor = new ArrayList<ReservationCustomer>();

    public ReservationCustomer(Customer self) {
        this.self = self;
    }

    /**
     * Builds an entry with no self customer, paid for by the given entry. isGuest reports such
     * entries as guests.
     */
    public ReservationCustomer(ReservationCustomer paysCustomer) {
        payedForBy = paysCustomer;
    }

    /**
     * self is shared and payingFor becomes a new list with the same elements. payedForBy is copied
     * recursively, except when it refers to this entry itself, in which case the original
     * reference is kept.
     */
    public ReservationCustomer shallowCopy() {
        ReservationCustomer newRC = new ReservationCustomer(self);
        if (payingFor != null) {
            newRC.payingFor = new ArrayList<>(payingFor);
        }
        if (payedForBy != null) {
            // check to see if we have an infinite recursion
            newRC.payedForBy = (payedForBy == this) ? payedForBy : payedForBy.shallowCopy();
        }

        return newRC;
    }

    /**
     * True with no customer or with a negative customer identifier.
     */
    public boolean isGuest() {
        return self == null || self.identifier < 0;
    }

    @Override
    public boolean same(SameComparable that) {
        boolean result;
        // Only the self customers are compared. A null argument matches an entry that has no self.
        Customer thatSelf = (that == null) ? null : ((ReservationCustomer)that).self;
        if (self == null && thatSelf == null) {
            result = true;
        } else if (self != null && thatSelf != null) {
            result = self.same(thatSelf);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public Integer getIdentifier() {
        return (self == null) ? null : self.identifier;
    }
}
