/*
 * Binds one reservation from history to a detail layout: restaurant name, creation time, diners,
 * bill and the masked payment card. The constructor looks up the views under the parent and builds
 * diner and bill sub-stubs, keeping each only when its stub view exists. layoutStub then fills
 * whatever was found, skipping null views and writing "???" where the reservation lacks data. The
 * card line comes from getFormattedCC, which calls getFormattedText and getBoldText to build a
 * styled spannable.
 */
package com.beldabex.android.stubs.reservations;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.data.CreditCard;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.stubs.CoverStub;
import com.beldabex.android.ui.views.nexa.NexaTypefaceSpan;
import com.beldabex.android.utils.StringUtils;

import java.text.SimpleDateFormat;

public class ReservationHistoryDetailStub extends CoverStub {

    public ImageView vIcon;
    public TextView vRestaurant;
    public TextView vDate;
    public ReservationDinersStub vDiners;
    public ReservationBillStub vBill;
    public TextView vCreditCard;

    @Override
    public int getStubID() {
        return 0;
    }

    public ReservationHistoryDetailStub(Activity context, View parent) {
        this(context, parent, false);
    }

    public ReservationHistoryDetailStub(Activity context, View parent, boolean shouldDelayAnimations) {
        super(context, parent);

        vIcon = (ImageView) vParent.findViewById(R.id.reservationIcon);
        vRestaurant = (TextView) vParent.findViewById(R.id.reservationParty);
        vDate = (TextView) vParent.findViewById(R.id.reservationDate);

        // A sub-stub whose vStub is null is dropped, leaving the field null so layoutStub skips
        // it.
        ReservationDinersStub dinerStub = new ReservationDinersStub(context, null, parent);
        if (dinerStub.vStub != null) {
            vDiners = dinerStub;
        }

        ReservationBillStub billStub = new ReservationBillStub(context, parent);
        if (billStub.vStub != null) {
            vBill = billStub;
        }

        vCreditCard = (TextView) vParent.findViewById(R.id.reservationCC);
    }


    /**
     * Does nothing for a null reservation, and fills each view only if it was found, so layouts
     * without some of these views still work.
     */
    public void layoutStub(Reservation reservation) {
        if (reservation != null) {
            if (vIcon != null) {
                vIcon.setImageResource(R.drawable.ic_reservations_white);
            }
            if (vRestaurant != null) {
                vRestaurant.setText(reservation.restaurant != null ? reservation.restaurant.name : "???");

            }
            if (vDate != null) {
                StringBuilder dateStr = new StringBuilder();

                if (reservation.createdAt != null) {
                    // The pattern gives 12-hour time with an AM/PM marker, a literal bar, then
                    // month, two-digit day and two-digit year. It is built on each call with the
                    // default locale.
                    SimpleDateFormat formatDate = new SimpleDateFormat("hh:mm a '|' M/dd/yy");
                    dateStr.append(formatDate.format(reservation.createdAt));
                } else {
                    dateStr.append("???");
                }

                vDate.setText(dateStr);
            }
            if (vDiners != null) {
                vDiners.layoutStub(reservation.customers);
            }
            if (vBill != null) {
                // The true flag is passed through to the bill sub-stub unchanged.
                vBill.layoutStub(reservation, true);
            }
            if (vCreditCard != null) {
                // Any link of the bill, payment and card chain may be null, and a gap anywhere
                // shows the placeholder.
                if (reservation.bill != null && reservation.bill.payment != null && reservation.bill.payment.creditCard != null) {
                    vCreditCard.setText(getFormattedCC(reservation.bill.payment.creditCard));

                } else {
                    vCreditCard.setText("???");
                }
            }
        }
    }


    /**
     * Produces "<bold card prefix> <hidden-card label><last four>", where StringUtils chooses the
     * prefix's string resource for this card.
     */
    public Spannable getFormattedCC(CreditCard cc) {
        String ccLabel = getContext().getString(R.string.credit_card_hidden);
        String ccRep = ccLabel + cc.lastFour;
        return getFormattedText(StringUtils.getCardPrefixResource(cc), ccRep, true);
    }

    /**
     * prefixResID must be a string resource. The prefix is optionally bolded and joined to value
     * by a single space.
     */
    public Spannable getFormattedText(int prefixResID, String value, boolean setPrefixBold) {
        String prefix = getContext().getString(prefixResID);

        SpannableStringBuilder ssb = new SpannableStringBuilder(setPrefixBold ? getBoldText(prefix) : prefix);
        ssb.append(" ");
        ssb.append(value);
        return ssb;
    }


    public Spannable getBoldText(CharSequence text) {
        return new SpannableStringBuilder(NexaTypefaceSpan.format(getContext(), text, 2));
    }

}
