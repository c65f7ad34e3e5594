/*
 * Bill attached to a reservation, with float amounts, tax, tip and the payment made against it,
 * plus a value comparison that Reservation's same relies on.
 */
package com.beldabex.android.data;

import java.util.Date;

public class ReservationBill {
    public Integer identifier;
    public Date submittedAt;
    public Date createdAt;
    public Date expiresAt;
    public float tax;
    public float tip;
    public float amount;
    public float mealAmount;
    public ReservationBillPayment payment;
    public Integer secondsToClose;

    /**
     * False for a null argument. Floats go through Float.compare, so NaN equals NaN and 0.0
     * differs from -0.0. The payment is compared with its own same, and secondsToClose is not
     * compared.
     */
    public boolean same(ReservationBill bill) {
        return bill != null
                && Float.compare(bill.amount, amount) == 0
                && Float.compare(bill.mealAmount, mealAmount) == 0
                && Float.compare(bill.tax, tax) == 0
                && Float.compare(bill.tip, tip) == 0
                && (createdAt != null ? createdAt.equals(bill.createdAt) : bill.createdAt == null)
                && (expiresAt != null ? expiresAt.equals(bill.expiresAt) : bill.expiresAt == null)
                && (identifier != null ? identifier.equals(bill.identifier) : bill.identifier == null)
                && (payment != null ? payment.same(bill.payment) : bill.payment == null)
                && (submittedAt != null ? submittedAt.equals(bill.submittedAt) : bill.submittedAt == null);
    }
}
