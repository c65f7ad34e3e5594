/*
 * Fills a bill summary cover from a Reservation. layoutStub shows the stub only when the
 * reservation has a bill with a payment and a positive amount. It then optionally rewrites this
 * payer's tip and shows the payer's total and the table total. hasPaid chooses between the "you
 * will pay" and "you paid" captions, and the switch to paid is animated when the previous state
 * was BillSubmitted.
 */
package com.beldabex.android.stubs.reservations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.stubs.CoverStub;
import com.beldabex.android.utils.StringUtils;

public class ReservationBillStub extends CoverStub {

    View vYouWillPay = null;
    View vYouPaid = null;
    TextView vBillTotal = null;
    TextView vTableTotal = null;

    public ReservationBillStub(Activity activity, View parent) {
        super(activity, parent);

        if (vStub != null) {
            vYouWillPay = vStub.findViewById(R.id.reservationBillYouWillPayTextView);
            vYouPaid = vStub.findViewById(R.id.reservationBillYouPaidTextView);
            vBillTotal = (TextView) vStub.findViewById(R.id.reservationBillTotalTextView);
            vTableTotal = (TextView) vStub.findViewById(R.id.reservationBillTableTotalTextView);
        }
    }

    @Override
    public int getStubID() {
        return R.id.reservationBillStub;
    }

    public void layoutStub(Reservation reservation, boolean hasPaid) {
        // Passing -1 for both tip arguments and a null previous state leaves tips unchanged and
        // the caption unanimated.
        layoutStub(reservation, hasPaid, -1, -1, null);
    }

    /**
     * Returns true only when the bill was shown; otherwise nothing is updated and the stub's
     * visibility is left as it was.
     */
    public boolean layoutStub(Reservation reservation, boolean hasPaid, float tipAmount, float tipPercentage, Reservation.ReservationState lastReservationState) {
        boolean willUpdateTips = false;
        // The negated test also rejects a NaN amount, along with zero and negative ones.
        if (reservation != null && reservation.bill != null && reservation.bill.payment != null && !(reservation.bill.amount <= 0)) {
            vStub.setVisibility(View.VISIBLE);

            updatePaidText(hasPaid, lastReservationState);
            // The tip is updated before the totals are read for display.
            calculateTip(reservation, tipAmount, tipPercentage);

            vBillTotal.setText(StringUtils.formatDollarAmount(reservation.bill.payment.getTotal(), true));
            vTableTotal.setText("Table total: " + StringUtils.formatDollarAmount(reservation.bill.amount, true));


            willUpdateTips = true;
        }

        return willUpdateTips;
    }

    private void calculateTip(Reservation reservation, float tipAmount, float tipPercentage) {
        // A negative value means "not given", and a non-negative tipAmount takes precedence over
        // tipPercentage, a fraction applied to this payer's amount. Example: bill tip 15 with this
        // payment's tip 5 gives othersTip 10. Then amount 40 with percentage 0.2 sets the payment
        // tip to 8 and the bill tip to 18.
        if (tipAmount >= 0 || tipPercentage >= 0) {
            final float othersTip = reservation.bill.tip - reservation.bill.payment.tip.amount;
            if (tipAmount >= 0) {
                reservation.bill.payment.tip.amount = tipAmount;
            } else {
                reservation.bill.payment.tip.amount = reservation.bill.payment.amount * tipPercentage;
            }
            reservation.bill.tip = reservation.bill.payment.tip.amount + othersTip;
        }
    }

    private void updatePaidText(boolean hasPaid, Reservation.ReservationState lastReservationState) {
        if (hasPaid) {
            if (lastReservationState != null && lastReservationState == Reservation.ReservationState.BillSubmitted) {
                animatePaidText();
            } else {
                vYouPaid.setVisibility(View.VISIBLE);
                vYouWillPay.setVisibility(View.GONE);
            }
        } else {
            vYouPaid.setVisibility(View.GONE);
            vYouWillPay.setVisibility(View.VISIBLE);
        }
    }

    private void animatePaidText() {
        // The paid caption starts at double size and invisible, then shrinks and fades in over 400
        // ms while the will-pay caption shrinks and fades out over the same time.
        vYouPaid.setScaleX(2f);
        vYouPaid.setScaleY(2f);
        vYouPaid.setAlpha(0f);
        vYouPaid.animate().alpha(1f).scaleX(1f).scaleY(1f).setInterpolator(new DecelerateInterpolator(2f)).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Visibility is switched on only when the animation begins, after scale and alpha
                // have already been reset.
                vYouPaid.setVisibility(View.VISIBLE);
            }
        });

        vYouWillPay.animate().setDuration(400).alpha(0f).scaleX(0f).scaleY(0f);
    }
}
