/*
 * Payment against a bill, holding the charged amount, tip, applied credit, card and processing
 * state.
 */
package com.beldabex.android.data;

public class ReservationBillPayment {
    public Integer identifier;
    public float credit;
    public float amount;
    public State state;
    public ReservationTip tip;
    public CreditCard creditCard;


    /**
     * Adds the tip's amount to the charged amount, so an amount of 20 with a tip amount of 3 gives
     * 23.
     */
    public float getTotal() {
        return amount + tip.amount;
    }

    /**
     * Requires the exact same class. The tip and credit card are compared with equals, and the
     * floats with Float.compare.
     */
    public boolean same(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReservationBillPayment that = (ReservationBillPayment) o;

        if (Float.compare(that.amount, amount) != 0) return false;
        if (Float.compare(that.credit, credit) != 0) return false;
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null)
            return false;
        if (state != that.state) return false;
        if (tip != null ? !tip.equals(that.tip) : that.tip != null) return false;
        if (creditCard != null ? !creditCard.equals(that.creditCard) : that.creditCard != null)
            return false;

        return true;
    }

    enum State {
        Unprocessed,
        Attempted,
        CardError,
        CardDeclined,
        Failed,
        Processed,
        Skipped;
    }
}
