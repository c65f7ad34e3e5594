/*
 * Abstract reservation model that both the user-side and restaurant-side reservations share, with
 * the restaurant, diners, invitations, state, timestamps and bill held in public fields. The query
 * methods read these fields, and the card and credit lookups fall back to user info that
 * NetworkCalls has cached. updateCreditCard writes the card into the bill, creating the bill and
 * payment if needed, and then copies it into the matching reservation held in the data cache. same
 * and shallowCopy give field-by-field comparison and copying.
 */
package com.beldabex.android.data;

import com.beldabex.android.network.NetworkCalls;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class Reservation implements SameComparable {

    public Restaurant restaurant;
    public List<ReservationCustomer> customers;
    public List<Invitation> invitations;
    public Integer identifier;
    public ReservationState state;
    public ReservationCustomer me;
    public ReservationCustomer createdBy;
    public Date submittedAt;
    public Date checkedInAt;
    public Date createdAt;
    public Date cancelledAt;
    public Date serverNotifiedAt;
    public boolean candidateForDeletion;
    public ReservationTip tip;
    public boolean isTipIncluded;
    public Date joinedAt;
    public Date closesAt;
    public boolean customerAvatarsLoaded;
    public ReservationBill bill;
    /**
     * When non-null, this overrides customers.size() in countDiners, and leaveReservation
     * decrements it once for each entry it removes.
     */
    public Integer partySize;

    /**
     * Fills the given instance, since this class is abstract, and returns it. The restaurant,
     * bill, tip and dates are shared references. The customers and invitations lists are new
     * ArrayLists holding the same elements, and createdBy and me are copied with
     * ReservationCustomer.shallowCopy. When a source field is null, the target keeps whatever
     * value it already had.
     */
    public Reservation shallowCopy(Reservation reservation) {
        reservation.bill = bill;
        reservation.restaurant = restaurant;
        reservation.cancelledAt = cancelledAt;
        reservation.checkedInAt = checkedInAt;
        reservation.createdAt = createdAt;
        reservation.submittedAt = submittedAt;
        reservation.joinedAt = joinedAt;
        reservation.closesAt = closesAt;

        if (createdBy != null) {
            reservation.createdBy = createdBy.shallowCopy();
        }

        if (customers != null) {
            reservation.customers = new ArrayList<ReservationCustomer>(customers);
        }

        if (invitations != null) {
            reservation.invitations = new ArrayList<Invitation>(invitations);
        }

        reservation.identifier = identifier;

        if (me != null) {
            reservation.me = me.shallowCopy();
        }

        reservation.state = state;
        reservation.serverNotifiedAt = serverNotifiedAt;
        reservation.candidateForDeletion = candidateForDeletion;
        reservation.tip = tip;
        reservation.isTipIncluded = isTipIncluded;
        reservation.customerAvatarsLoaded = customerAvatarsLoaded;
        reservation.partySize = partySize;

        return reservation;
    }

    /**
     * Prefers the card stored on the bill's payment. Otherwise it returns the cached user's
     * default card, or null when there is no cached user or customer.
     */
    public CreditCard getCreditCard() {
        if (bill != null && bill.payment != null && bill.payment.creditCard != null) {
            return bill.payment.creditCard;
        } else {
            User user = NetworkCalls.getUserInfoFromCache();
            return (user != null && user.customer != null) ? user.customer.defaultCreditCard : null;
        }
    }

    public void updateCreditCard(CreditCard creditCard) {
        updateCreditCard(creditCard, true);
    }

    /**
     * Creates the bill and payment on demand, so a card can be stored before any bill exists. With
     * searchCache set, it looks up the cached counterpart. A UserReservation searches its
     * restaurant's reservations by identifier and restaurant identifier, using -1 when there is no
     * restaurant, and any other subclass searches the user's. The counterpart is updated with
     * searchCache false, so the two copies don't keep calling each other.
     */
    public void updateCreditCard(CreditCard creditCard, boolean searchCache) {
        if (bill == null) {
            bill = new ReservationBill();
        }
        if (bill.payment == null) {
            bill.payment = new ReservationBillPayment();
        }
        bill.payment.creditCard = creditCard;

        if (searchCache) {
            if (this instanceof UserReservation) {
                Reservation reservation = NetworkCalls.getDataCache().getReservationFromRestaurant(identifier,
                        (restaurant != null) ? restaurant.identifier : -1);
                if (reservation != null) {
                    reservation.updateCreditCard(creditCard, false);
                }
            } else {
                Reservation reservation = NetworkCalls.getDataCache().getReservationFromUser(identifier);
                if (reservation != null) {
                    reservation.updateCreditCard(creditCard, false);
                }
            }
        }
    }

    /**
     * True only when both me and createdBy are set and their customers share an identifier.
     */
    public boolean isMine() {
        return me != null && createdBy != null && createdBy.self.identifier.equals(me.self.identifier);
    }

    public boolean isPartOfTable() {
        return isCustomer() || isMine();
    }

    /**
     * Returns false when customers is null or empty, or when me or createdBy is null. createdBy
     * must be set even though it is never compared. Entries without a self customer are skipped.
     */
    public boolean isCustomer() {
        boolean isRealUser = false;
        if (customers != null && !customers.isEmpty() && me != null && createdBy != null) {
            for (ReservationCustomer customer : customers) {
                if (customer != null && customer.self != null && me.self.identifier.equals(customer.self.identifier)) {
                    isRealUser = true;
                    break;
                }
            }
        }

        return isRealUser;
    }

    /**
     * Returns false whenever state is null. For example, isInState(InProgress, BillSubmitted) is
     * true in either of those two states.
     */
    public boolean isInState(ReservationState... reservationStates) {
        return state != null && state.isInState(reservationStates);
    }

    public int countDiners() {
        // An explicit partySize wins, so a partySize of 4 with 2 customer entries counts 4 diners.
        int count = (partySize == null) ? customers.size() : partySize;

        return count;
    }

    public boolean isSomeoneBeingFloated() {
        boolean isSomeoneBeingFloated = false;
        // Stops at the first customer whose self is flagged isFloated. Entries without a self
        // customer are skipped.
        for (ReservationCustomer c : customers) {
            if (c.self != null && c.self.isFloated) {
                isSomeoneBeingFloated = true;
                break;
            }
        }
        return isSomeoneBeingFloated;
    }

    /**
     * Get the amount the user will need to pay
     *
     * @param doPostPaymentCalc whether the applicable credits are subtracted from the bill total
     */
    public double getBillAmount(boolean doPostPaymentCalc) {
        // The payment total is the amount plus the tip, and it is 0 without a bill or payment.
        // With doPostPaymentCalc, credits are subtracted and the result is floored at 0, so a
        // total of 30 with 45 credits gives 0.
        double billAmount = 0.0;
        if (bill != null && bill.payment != null) {
            billAmount = bill.payment.getTotal();
        }

        if (doPostPaymentCalc) {
            billAmount = Math.max(0, billAmount - getApplicableCredits());
        }

        return billAmount;
    }

    /**
     * In BillSubmitted, the cached user's whole credit balance applies. In any other state, the
     * credit already recorded on the bill's payment applies.
     */
    public double getApplicableCredits() {
        if (state == Reservation.ReservationState.BillSubmitted) {
            User user = NetworkCalls.getUserInfoFromCache();
            if (user != null && user.customer != null) {
                return user.customer.credits;
            } else {
                return 0.0;
            }
        } else {
            if (bill != null && bill.payment != null) {
                return bill.payment.credit;
            } else {
                return 0.0;
            }
        }
    }

    /**
     * Synchronized on the reservation, so two calls on the same object don't interleave their
     * removals. It clears the me field, then removes the leaver's own entry and every entry paid
     * for by the leaver, decrementing partySize for each. Example: with partySize 5, a leaver who
     * paid for two guests removes three entries, which leaves partySize at 2.
     */
    public synchronized void leaveReservation(Customer me) {
        this.me = null;
        Iterator<ReservationCustomer> customerIterator = customers.iterator();

        Integer meIdentifier = me.identifier;
        while (customerIterator.hasNext()) {
            ReservationCustomer removeCustomer = customerIterator.next();
            if (removeCustomer.self != null && removeCustomer.self.identifier.equals(meIdentifier)) {
                customerIterator.remove();
                if (partySize != null)
                    partySize--;
            } else if (removeCustomer.payedForBy != null &&
                    removeCustomer.payedForBy.self.identifier.equals(meIdentifier)) {
                customerIterator.remove();
                if (partySize != null)
                    partySize--;
            }
        }
    }

    /**
     * Compares restaurant, me and createdBy not at all. The bill is compared with its own same and
     * tip with equals. The list size checks come before sameList, so lists of different lengths
     * fail without an element walk, and a null list matches only a null list.
     */
    private boolean sameTest(Reservation that) {
        return candidateForDeletion == that.candidateForDeletion
                && customerAvatarsLoaded == that.customerAvatarsLoaded
                && (bill != null ? bill.same(that.bill) : that.bill == null)
                && (cancelledAt != null ? cancelledAt.equals(that.cancelledAt) : that.cancelledAt == null)
                && (checkedInAt != null ? checkedInAt.equals(that.checkedInAt) : that.checkedInAt == null)
                && (closesAt != null ? closesAt.equals(that.closesAt) : that.closesAt == null)
                && (createdAt != null ? createdAt.equals(that.createdAt) : that.createdAt == null)
                && (customers == null || (that.customers != null && customers.size() == that.customers.size()))
                && (customers != null ? SameHelper.sameList(customers, that.customers) : that.customers == null)
                && (invitations == null || (that.invitations != null && invitations.size() == that.invitations.size()))
                && (invitations != null ? SameHelper.sameList(invitations,that.invitations) : that.invitations == null)
                && (identifier != null ? identifier.equals(that.identifier) : that.identifier == null)
                && (joinedAt != null ? joinedAt.equals(that.joinedAt) : that.joinedAt == null)
                && state == that.state
                && (serverNotifiedAt != null ? serverNotifiedAt.equals(that.serverNotifiedAt) : that.serverNotifiedAt == null)
                && (submittedAt != null ? submittedAt.equals(that.submittedAt) : that.submittedAt == null)
                && (tip != null ? tip.equals(that.tip) : that.tip == null)
                && isTipIncluded == that.isTipIncluded
                && (partySize != null ? partySize.equals(that.partySize) : that.partySize == null);
    }

    @Override
    public boolean same(SameComparable that) {
        // Casts without checking, so a non-Reservation argument throws ClassCastException.
        return sameTest((Reservation)that);
    }

    @Override
    public Integer getIdentifier() {
        return identifier;
    }

    /**
     * Each constant carries the string that findByValue matches.
     */
    public static enum ReservationState {
        Requested("requested"),
        ToldServer("told_server"),
        InProgress("in_progress"),
        BillSubmitted("bill_submitted"),
        Finished("finished"),
        Cancelled("cancelled");

        String value;

        private ReservationState(String value) {
            this.value = value;
        }

        /**
         * Exact, case-sensitive match. It returns null for an unknown or null value.
         */
        public static ReservationState findByValue(String value) {
            for (ReservationState state : ReservationState.values()) {
                if (state.value.equals(value)) {
                    return state;
                }
            }
            return null;
        }

        /**
         * Compares by identity against each argument. An empty argument list yields false.
         */
        public boolean isInState(ReservationState... reservationStates) {
            boolean isInState = false;

            for (ReservationState state : reservationStates) {
                if (this == state) {
                    isInState = true;
                    break;
                }
            }

            return isInState;
        }
    }
}
