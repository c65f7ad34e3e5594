/*
 * Drives the tip action of a reservation: it shows the current tip on the action's icon and offers
 * three preset percentages, an "other" percent and a fixed-amount choice in a radio group.
 * layoutStub picks the tip to show from the reservation or the user's default, checks the matching
 * option with the change listener detached, and reports the shown value through TipCallbacks.
 * Picking a preset runs mCheckChangeListener, which animates the icon, reports the new percent
 * through onTipUpdated and briefly selects the action; the other two options open
 * TipSelectActivity instead. The preset animation, glow and onStartShowing share mHandler and
 * mDeselectRunnable to clear that selection.
 */
package com.beldabex.android.stubs.reservations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.TipSelectActivity;
import com.beldabex.android.animations.AnimationUtils;
import com.beldabex.android.animations.SpringInterpolator;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.ReservationTip;
import com.beldabex.android.data.User;
import com.beldabex.android.utils.StringUtils;

public class ReservationTipActionStub extends ReservationActionWrapperStub {
    /**
     * Supplied by the host. getReservation and getUser are read when the other-tip buttons are
     * clicked. onTipUpdated receives a new preset percent with a null amount. onTipDisplayUpdated
     * receives the shown tip with -1 in whichever of amount or percent is unused.
     */
    public interface TipCallbacks {
        Reservation getReservation();

        User getUser();

        void onTipUpdated(Float amount, Float percent);

        void onTipDisplayUpdated(float amount, float percent);
    }

    private TipCallbacks mCallbacks;

    private RadioGroup vOptions;
    private View vOptionAmount;

    public ReservationTipActionStub(Activity
                                            context, View parent, int stubId, ReservationActionWrapperListener listener, TipCallbacks callbacks) {
        super(context, parent, stubId, 1, listener);

        mCallbacks = callbacks;

        vAction.setLabel(R.string.action_tip_with_diners_label).setIconText("%");

        // The interceptor consumes touches only while isAnimating() is true, so taps made during
        // an animation do not reach the options below it.
        View interceptor = vStub.findViewById(R.id.tip_interceptor);
        interceptor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return isAnimating();
            }
        });

        // No check listener is attached here; layoutStub installs mCheckChangeListener, so preset
        // taps do nothing before the first layoutStub call.
        vOptions = (RadioGroup) vStub.findViewById(R.id.tip_value_group);
        vOptionAmount = vOptions.findViewById(R.id.tip_value_amount);

        // The check listener ignores these two ids, so their clicks are handled here instead:
        // "other" edits a percentage and the amount button edits a dollar amount.
        vStub.findViewById(R.id.tip_value_other).setOnClickListener(new OtherTipClickListener(true));
        vStub.findViewById(R.id.tip_value_amount).setOnClickListener(new OtherTipClickListener(false));
    }

    @Override
    public int getStubID() {
        return R.id.stub_tip;
    }

    /**
     * @param reservation
     * @param loggedInUser
     * @return True if applied default tip value from user
     */
    public boolean layoutStub(final Reservation reservation, final User loggedInUser) {
        // This flag is set only when there is no stored tip and gratuity is not included, which
        // means the user's default percent was chosen here.
        boolean didApplyDefaultTip = false;

        if (reservation != null) {
            ReservationTip tip = reservation.tip;
            // When someone is floated, the fixed-amount option is hidden and a stored amount tip
            // is replaced by the user's default percent.
            boolean isFloatOn = reservation.isSomeoneBeingFloated();

            vOptionAmount.setVisibility(isFloatOn ? View.GONE : View.VISIBLE);

            Float tipPercent = null;
            Float tipAmount = null;
            if (tip != null) {
                if (tip.type == ReservationTip.ReservationTipType.Amount) {
                    if (isFloatOn) {
                        tipPercent = (float) loggedInUser.customer.defaultTip;
                        // This writes to the caller's reservation, and didApplyDefaultTip stays
                        // false on this path.
                        reservation.tip = ReservationTip.makePercent(tipPercent);
                    } else {
                        tipAmount = tip.amount;
                    }
                } else {
                    tipPercent = tip.percent;
                }
            } else {
                if (!reservation.isTipIncluded) {
                    tipPercent = (float) loggedInUser.customer.defaultTip;
                    didApplyDefaultTip = true;
                } else {
                    // With gratuity included and no stored tip, the extra tip starts at zero.
                    tipPercent = 0f;
                }
            }

            int percentValueForTipAmount;
            String tipDisplayString = null;
            if (tipAmount != null) {
                // Detaching the listener before check() keeps a programmatic check from running
                // the preset animation, calling onTipUpdated and hiding the stub. Reattaching it
                // afterward is also where it is first installed.
                vOptions.setOnCheckedChangeListener(null);
                vOptions.check(R.id.tip_value_amount);
                vOptions.setOnCheckedChangeListener(mCheckChangeListener);

                tipDisplayString = StringUtils.formatDollarAmount(tipAmount, false);
                mCallbacks.onTipDisplayUpdated(tipAmount, -1);
            } else {
                if (tipAmount != null) {
                    if (reservation.bill != null && reservation.bill.payment != null) {
                        tipPercent = tipAmount / reservation.bill.payment.amount;
                    }
                }

                // Converts the fraction to a whole percent, so 0.18 * 100 rounds to 18. That
                // number is compared with the two leading digits of each preset label, and no
                // match checks "other".
                percentValueForTipAmount = Math.round(tipPercent * 100);
                // These values come from the label resources, while mCheckChangeListener reads the
                // buttons' current text; both go through parseTipIntFromDisplay.
                int pct1 = parseTipIntFromDisplay(getContext().getResources().getString(R.string.change_tip_value_1));
                int pct2 = parseTipIntFromDisplay(getContext().getResources().getString(R.string.change_tip_value_2));
                int pct3 = parseTipIntFromDisplay(getContext().getResources().getString(R.string.change_tip_value_3));

                vOptions.setOnCheckedChangeListener(null);

                if (percentValueForTipAmount == pct1) {
                    vOptions.check(R.id.tip_value_1);
                } else if (percentValueForTipAmount == pct2) {
                    vOptions.check(R.id.tip_value_2);
                } else if (percentValueForTipAmount == pct3) {
                    vOptions.check(R.id.tip_value_3);
                } else {
                    vOptions.check(R.id.tip_value_other);
                }

                vOptions.setOnCheckedChangeListener(mCheckChangeListener);

                tipDisplayString = StringUtils.formatTipPercent(tipPercent);
                mCallbacks.onTipDisplayUpdated(-1, tipPercent);
            }

            // When gratuity is included, a positive extra tip is shown with a leading plus sign,
            // and a zero extra tip shows the autograt label instead.
            if (reservation.isTipIncluded) {
                if ((tipAmount != null && tipAmount > 0) || (tipPercent != null && tipPercent > 0)) {
                    tipDisplayString = "+" + tipDisplayString;
                } else {
                    tipDisplayString = getContext().getText(R.string.autograt_label).toString();
                }
            }

            vAction.setVisibility(View.VISIBLE);
            vAction.setIconText(tipDisplayString);

            // sizeTipText may defer itself until the icon view has been laid out.
            sizeTipText();
            refreshTipOptionsDisplay(reservation);
        }

        return didApplyDefaultTip;
    }

    private RadioGroup.OnCheckedChangeListener mCheckChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Only the three preset ids act here; the "other" and amount ids match no case.
            switch (checkedId) {
                case R.id.tip_value_1:
                case R.id.tip_value_2:
                case R.id.tip_value_3:
                    CharSequence tipPercentText = ((TextView) group.findViewById(checkedId)).getText();
                    final int tipPercent = parseTipIntFromDisplay(tipPercentText);
                    // For example, a label starting with "15" gives 15 and then 0.15f.
                    final float tipRealPercent = tipPercent / 100f;

                    // The icon content shrinks over 150 ms while hide(false) starts at once. The
                    // new percent is reported only when the shrink ends; the content then springs
                    // back over 300 ms, and the action stays selected for 900 ms.
                    vAction.getContent().animate()
                            .alpha(0.1f)
                            .scaleX(0.1f)
                            .scaleY(0.1f)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(150)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);

                                    mCallbacks.onTipUpdated(null, tipRealPercent);

                                    vAction.getContent().animate()
                                            .alpha(1f)
                                            .scaleX(1f)
                                            .scaleY(1f)
                                            .setInterpolator(new SpringInterpolator(1))
                                            .setDuration(300)
                                            .setListener(null);

                                    vAction.setSelected(true);

                                    int duration = 900;
                                    mHandler.postDelayed(mDeselectRunnable, duration);
                                }
                            });

                    hide(false);
                    break;
            }
        }
    };
    /**
     * The Handler is created in an instance initializer, so it binds to the Looper of the thread
     * that constructs the stub; the no-argument Handler constructor throws if that thread has
     * none.
     */
    private Handler mHandler;
    {
        mHandler = new Handler();
    }

    /**
     * Clears both the pressed and the selected states set by a preset pick or by glow().
     */
    private Runnable mDeselectRunnable = new Runnable() {
        @Override
        public void run() {
            vAction.getView().setPressed(false);
            vAction.setSelected(false);
        }
    };

    /**
     * If the icon text view has no size yet, the method re-posts itself to that view and retries
     * on a later pass, repeating until both width and height are positive.
     */
    public void sizeTipText() {
        //size the action's icon text as large as possible, leaving room at the bottom for the value display
        if (vAction.getIconTextView().getWidth() > 0 && vAction.getIconTextView().getHeight() > 0) {
            int minSize = 1;
            int maxSize = getContext().getResources().getDimensionPixelSize(R.dimen.reservation_action_tip_icon_larger_size);
            StringUtils.setFontSizeBiggestForBoundingBox(vAction.getIconTextView(), vAction.getView().getWidth(), 1000, minSize, maxSize);

            int minPadding = 0;
            int maxPadding = getContext().getResources().getDimensionPixelSize(R.dimen.reservation_action_tip_icon_larger_padding);
            // The arguments pair text sizes 1..maxSize with paddings maxPadding..0, so the bottom
            // padding is derived from the size the text actually ended up with.
            int finalPadding = Math.round(AnimationUtils.interpolateValue(vAction.getIconTextView().getTextSize(), 1, maxSize, maxPadding, minPadding));

            vAction.getIconTextView().setPadding(0, 0, 0, finalPadding);
        } else {
            vAction.getIconTextView().post(new Runnable() {
                @Override
                public void run() {
                    sizeTipText();
                }
            });
        }
    }

    /**
     * Only the three presets are relabeled; the "other" and amount buttons keep their text.
     */
    public void refreshTipOptionsDisplay(Reservation reservation) {
        refreshTipOptionDisplay(reservation, R.id.tip_value_1);
        refreshTipOptionDisplay(reservation, R.id.tip_value_2);
        refreshTipOptionDisplay(reservation, R.id.tip_value_3);
    }

    private void refreshTipOptionDisplay(Reservation reservation, int optionResID) {

        RadioButton vTipOption = (RadioButton) vOptions.findViewById(optionResID);

        if (vTipOption != null) {
            // This re-parses the button's current text, which after the first refresh is the
            // formatted percent, so formatTipPercent's output must keep the two digits first.
            int tipPercent = parseTipIntFromDisplay(vTipOption.getText());
            float tipRealPercent = tipPercent / 100f;

            String percentStr = StringUtils.formatTipPercent(tipRealPercent);
            SpannableStringBuilder tipText = new SpannableStringBuilder(percentStr);

            // The expected dollar amount is appended only for a positive payment amount; for
            // example, 20% of 50.00 gives 10.00 on a second line.
            if (reservation != null && reservation.bill != null && reservation.bill.payment != null) {
                if (reservation.bill.payment.amount > 0) {
                    float expectedAmount = tipRealPercent * reservation.bill.payment.amount;

                    String amountStr = "\n" + StringUtils.formatDollarAmount(expectedAmount, true);
                    tipText.append(amountStr);
                    // The span covers the newline and the amount, sizing them to 10
                    // density-independent pixels.
                    tipText.setSpan(new AbsoluteSizeSpan(10, true), percentStr.length(), tipText.length(), 0);

                }
            }

            vTipOption.setText(tipText);
        }
    }

    /**
     * Takes exactly the first two characters, so a label must start with a two-digit percent.
     * Shorter text throws IndexOutOfBoundsException, and non-digits throw NumberFormatException,
     * so "5%" fails to parse.
     */
    private int parseTipIntFromDisplay(CharSequence tipDisplayText) {
        //first two characters of text will be the percent value
        CharSequence pct = tipDisplayText.subSequence(0, 2);
        return Integer.parseInt(pct.toString());
    }

    /**
     * mForPercent picks which value is handed to TipSelectActivity; the other one is passed as
     * null.
     */
    private class OtherTipClickListener implements View.OnClickListener {
        boolean mForPercent;

        public OtherTipClickListener(boolean forPercent) {
            mForPercent = forPercent;
        }

        @Override
        public void onClick(View v) {
            Reservation reservation = mCallbacks.getReservation();
            User user = mCallbacks.getUser();

            if (reservation != null && user != null) {
                Float tipAmount = null;
                Float tipPercent = null;

                ReservationTip tip = reservation.tip;
                if (mForPercent) {
                    if (tip != null) {
                        tipPercent = tip.percent;
                    } else {
                        if (reservation.isTipIncluded) {
                            tipPercent = 0f;
                        } else {
                            tipPercent = (float) user.customer.defaultTip;
                        }
                    }
                } else {
                    // Amount mode starts at zero. For a stored percent tip with a positive payment
                    // it converts the percent, so 0.2 * 40 gives 8.
                    tipAmount = 0f;
                    if (tip != null) {
                        if (tip.type == ReservationTip.ReservationTipType.Amount) {
                            tipAmount = tip.amount;
                        } else if (reservation.bill != null && reservation.bill.payment != null) {
                            if (reservation.bill.payment.amount > 0) {
                                tipAmount = tip.percent * reservation.bill.payment.amount;
                            }
                        }
                    }
                }

                //launch other tip activity
                if (getContext() != null) {
                    Intent intent = TipSelectActivity.getLauncherIntent(getContext(), reservation.identifier.intValue(), tipAmount, tipPercent);
                    // The activity is started for result on the context Activity with request code
                    // 101.
                    getContext().startActivityForResult(intent, 101);
                }

                // The stub hides 500 ms after the click whether or not an activity was started.
                vStub.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, 500);

            }
        }
    }

    /**
     * removeCallbacks drops every queued copy of the runnable, including copies posted by glow()
     * or by a preset pick.
     */
    @Override
    public void onStartShowing(boolean animated) {
        //cancel any pending deselect of the action
        mHandler.removeCallbacks(mDeselectRunnable);
    }

    /**
     * Highlights the action for 1400 ms using the shared deselect runnable, so a later
     * onStartShowing cancels the pending deselect.
     */
    public void glow() {
        vAction.setSelected(true);
        mHandler.postDelayed(mDeselectRunnable, 1400);

    }

}
