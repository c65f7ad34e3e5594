/*
 * Runs the credit card action on a reservation's detail screen. The action row shows the chosen
 * card as an icon pair and a masked label, and UserCreditCardStub lists the user's cards. An
 * add-card fragment slides up over the stub and back down again. animateFragment toggles that
 * form, and mShowingFragment tells back presses to close it first. mDisabled is set once a card is
 * added and cleared in onHidden; while it is set, the interceptor swallows touches. hideSelected
 * keeps the row selected through the hide and deselects it 900 ms after onHidden.
 */
package com.beldabex.android.stubs.reservations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.beldabex.android.AbstractBaseCoverActivity;
import com.beldabex.android.R;
import com.beldabex.android.animations.DelayedInterpolator;
import com.beldabex.android.animations.SpringInterpolator;
import com.beldabex.android.data.CreditCard;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.Two;
import com.beldabex.android.data.User;
import com.beldabex.android.fragments.ReservationCreditCardAddFragment;
import com.beldabex.android.fragments.ReservationDetailFragment;
import com.beldabex.android.stubs.users.UserCreditCardStub;
import com.beldabex.android.utils.ViewUtils;

public class ReservationCreditCardActionStub extends ReservationActionWrapperStub {
  /**
   * Drives the fragment slide directly and, wrapped in a DelayedInterpolator, the delayed part of
   * the stub's move.
   */
  private static final Interpolator FRAGMENT_ANIM_INTERPOLATOR = new AccelerateDecelerateInterpolator();

  ReservationDetailFragment mFragment;
  ReservationCreditCardAddFragment mCreditCardAddFragment;
  UserCreditCardStub vCreditCards;

  Reservation mReservation;
  User mUser;

  /**
   * Says which way the next animateFragment call goes and whether a back press closes the form.
   */
  boolean mShowingFragment = false;
  boolean mDisabled = false;
  boolean mHasCards = false;

  View vHeader;
  View vHeaderArrow;
  View vDivider;
  View vShadow;
  View vInterceptor;

  /**
   * All view lookups and the fragment transaction happen only when the superclass found a stub
   * view.
   */
  public ReservationCreditCardActionStub(ReservationDetailFragment _fragment, View _vParent, final ReservationActionWrapperStub.ReservationActionWrapperListener _listener, UserCreditCardStub.OnCreditCardSelectedCallback _callback) {
    super(_fragment.getActivity(), _vParent, R.id.creditCardTypeAction, 0, _listener);

    mFragment = _fragment;

    if (vStub != null) {
      mCreditCardAddFragment = new ReservationCreditCardAddFragment();
      // commit() runs the transaction later, so the fragment's view can still be null when
      // animateFragment runs, which is why it checks for null.
      mFragment.getFragmentManager().beginTransaction().replace(R.id.addCreditCardForm, mCreditCardAddFragment).commit();
      mCreditCardAddFragment.setOnCreditCardAddedCallback(new ReservationCreditCardAddFragment.OnCreditCardAddedCallback() {
        @Override
        public void onCreditCardAdded() {
          // Blocks touches, slides the open form back down, and passes the detail fragment the
          // same 400 ms the slide takes.
          disable();
          animateFragment();
          mFragment.onCreditCardAdded(400L);
        }
      });

      vCreditCards = new UserCreditCardStub(getContext(), vStub, _callback);

      vHeader = vStub.findViewById(R.id.creditCardHeader);
      vHeader.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          animateFragment();
        }
      });

      vHeaderArrow = vStub.findViewById(R.id.headerArrow);
      vDivider = vStub.findViewById(R.id.selectDivider);
      vShadow = vStub.findViewById(R.id.actionShadow);
      vInterceptor = vStub.findViewById(R.id.actionInterceptor);
      vInterceptor.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Returning true consumes the event, so touches reach nothing beneath while disabled.
          return mDisabled;
        }
      });
    }
  }

  @Override
  public int getStubID() {
    return R.id.creditCardTypeActionStub;
  }

  @Override
  public boolean onBackPressed() {
    boolean handled = false;

    // Closing an open add-card form takes priority over the superclass's back handling.
    if (mShowingFragment) {
      animateFragment();

      handled = true;
    } else {
      handled = super.onBackPressed();
    }

    return handled;
  }

  @Override
  public AbstractBaseCoverActivity getContext() {
    return (AbstractBaseCoverActivity)super.getContext();
  }

  public void layoutStub(User _user, Reservation _reservation) {
    if (_user != null && _reservation != null) {
      mReservation = _reservation;
      mUser = _user;

      // A null card list counts as zero cards.
      int creditCardCount = _user.customer.creditCards == null ? 0 : _user.customer.creditCards.size();
      mHasCards = creditCardCount > 0;

      // With no saved cards the row shows the no-card icon and the select-card text, whatever card
      // the reservation holds.
      CreditCard creditCard = mHasCards ? _reservation.getCreditCard() : null;

      layoutCreditCards(_user, _reservation);
      layoutActionStub(vAction, creditCard);

      vAction.setVisibility(View.VISIBLE);

      vDivider.setVisibility(mHasCards ? View.VISIBLE : View.GONE);
      vShadow.setVisibility(mHasCards ? View.VISIBLE : View.GONE);
    }
  }

  public void layoutCreditCards(User _user, Reservation _reservation) {
    vCreditCards.layoutStub(_user.customer.creditCards, _reservation.getCreditCard());
  }

  public void layoutActionStub(ReservationActionStub _stub, CreditCard _creditCard) {
    _stub.setIcon(getCreditCardIcons(_creditCard));
    _stub.setLabel(getCreditCardLabel(_creditCard));

    // The extra bottom padding under the icon applies only when the card has a non-empty brand.
    int bottomSpace = (_creditCard == null || TextUtils.isEmpty(_creditCard.brand)) ? 0 : getContext().getResources().getDimensionPixelSize(R.dimen.general_spacing_xsmall);

    ViewUtils.setPaddingBottom(_stub.getIcon(), bottomSpace);
  }

  /**
   * Returns a pair of drawable ids, a normal one and a _tablet one. The brand must match one of
   * four exact strings, case-sensitively; any other brand, or no card, gets the no-card pair.
   */
  public Two<Integer, Integer> getCreditCardIcons(CreditCard _creditCard) {
    Two<Integer, Integer> creditCardIcons;

    if (_creditCard != null) {
      if (_creditCard.brand.equals("American Express")) {
        creditCardIcons = new Two<>(R.drawable.ic_payment_amex, R.drawable.ic_payment_amex_tablet);
      } else if (_creditCard.brand.equals("Discover")) {
        creditCardIcons = new Two<>(R.drawable.ic_payment_discover, R.drawable.ic_payment_discover_tablet);
      } else if (_creditCard.brand.equals("MasterCard")) {
        creditCardIcons = new Two<>(R.drawable.ic_payment_mastercard, R.drawable.ic_payment_mastercard_tablet);
      } else if (_creditCard.brand.equals("Visa")) {
        creditCardIcons = new Two<>(R.drawable.ic_payment_visa, R.drawable.ic_payment_visa_tablet);
      } else {
        creditCardIcons = new Two<>(R.drawable.ic_payment_no_card, R.drawable.ic_payment_no_card_tablet);
      }
    } else {
      creditCardIcons = new Two<>(R.drawable.ic_payment_no_card, R.drawable.ic_payment_no_card_tablet);
    }

    return creditCardIcons;
  }

  public String getCreditCardLabel(CreditCard _creditCard) {
    // For example, lastFour "4242" gives "*4242".
    return _creditCard != null ? "*" + _creditCard.lastFour : getContext().getString(R.string.select_card);
  }

  /**
   * Toggles the form. Each call reverses the last one, and nothing happens if the fragment has no
   * view yet. For example, a 300 px stub travel with a 600 px form gives 0.5. The stub then waits
   * 200 ms and moves for 200 ms, so it finishes with the form's 400 ms slide.
   */
  public void animateFragment() {
    View fragmentView = this.mCreditCardAddFragment.getView();

    if (fragmentView != null) {
      int stubDistance = getAnimationDistance();
      int fragmentDistance = fragmentView.getHeight();
      float stubDistancePercentage = (float)stubDistance / (float)fragmentDistance;

      // The stub only moves for its share of the fragment's travel, so it starts late and ends together with it
      long stubAnimationTime = (long)(400.0f * stubDistancePercentage);
      long stubAnimationDelay = 400L - stubAnimationTime;

      if (!mShowingFragment) {
        Interpolator stubInterpolator = new DelayedInterpolator(FRAGMENT_ANIM_INTERPOLATOR, stubAnimationDelay, stubAnimationTime);

        // The duration is the full 400 ms because the DelayedInterpolator supplies the delay and
        // timing inside it.
        this.vStub.animate().translationY(-this.getAnimationDistance()).setDuration(400L).setInterpolator(stubInterpolator);
        this.vHeaderArrow.animate().rotation(180).setDuration(400L).setInterpolator(stubInterpolator);

        fragmentView.setVisibility(View.VISIBLE);
        // Starts the form one full height below its resting place so that it slides in from the
        // bottom.
        fragmentView.setTranslationY(fragmentView.getHeight());

        fragmentView.animate().translationY(0).setInterpolator(FRAGMENT_ANIM_INTERPOLATOR).setDuration(400L).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);

            // Focuses only after the slide ends, once the form is in place.
            mCreditCardAddFragment.focus();
          }
        });

        mShowingFragment = true;
      } else {
        // When closing, the stub moves for stubAnimationTime with no delay, so it starts with the
        // form and settles before the form's 400 ms end.
        this.vStub.animate().translationY(0).setDuration(stubAnimationTime).setInterpolator(FRAGMENT_ANIM_INTERPOLATOR);
        this.vHeaderArrow.animate().rotation(0).setDuration(400L).setInterpolator(FRAGMENT_ANIM_INTERPOLATOR);

        fragmentView.animate().translationY(fragmentView.getHeight()).setDuration(400L).setInterpolator(FRAGMENT_ANIM_INTERPOLATOR).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(android.animation.Animator animation) {
            super.onAnimationEnd(animation);

            View fragmentView = mCreditCardAddFragment.getView();

            if (fragmentView != null) {
              fragmentView.setVisibility(View.GONE);
            }

            // Resets the form only after it is hidden, so it is empty the next time it opens.
            mCreditCardAddFragment.reset();
          }
        });

        mShowingFragment = false;
      }
    }

    // Runs even when the fragment had no view, and then passes the unchanged state.
    getContext().animateStatusBar(mShowingFragment);
  }

  public int getAnimationDistance() {
    // Parent height minus the item group height minus the action row's height. For example, 1000 −
    // 120 − 80 = 800 px.
    return this.vParent.getHeight() -
            getContext().getResources().getDimensionPixelSize(R.dimen.reservation_detail_item_group_height) -
            this.vAction.getView().getHeight();
  }

  boolean mDelayDeselect = false;
  Handler mHandler = new Handler();
  Runnable mDeselectRunnable = new Runnable() {
    @Override
    public void run() {
      // Leaves the row selected if the stub was shown again during the 900 ms wait.
      if (!isShowing()) {
        vAction.deselect();
      }
    }
  };

  @Override
  public void onStartHiding() {
    if (mDelayDeselect) {
      // Keeps the row highlighted while it hides instead of letting it look deselected.
      vAction.setSelected(true);
    }
  }

  @Override
  public void onHidden() {
    if (mDelayDeselect) {
      // Removing first leaves at most one deselect pending when hides come in quick succession.
      mHandler.removeCallbacks(mDeselectRunnable);
      mHandler.postDelayed(mDeselectRunnable, 900L);
      mDelayDeselect = false;
    }

    // Resets the card list's scroll so the stub opens at the top next time.
    vCreditCards.scrollToTop();

    mDisabled = false;
  }

  public void disable() {
    mDisabled = true;
  }

  public void hideSelected() {
    mDelayDeselect = true;
    hide();
  }

  public void animateToCreditCard(final CreditCard _creditCard) {
    // Shrinks the row content to nothing and drops it by 60% of its height over 200 ms. Once that
    // ends, it redraws with the new card and springs back in from above. For example, a 100 px
    // content first moves down 60 px, then restarts at −60 px and 0.3 scale.
    this.vAction.vContent.animate().setDuration(200L).translationY(this.vAction.vContent.getHeight() * 0.6f).scaleX(0).scaleY(0).alpha(1).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        layoutActionStub(vAction, _creditCard);

        vAction.vContent.setTranslationY(-vAction.vContent.getHeight() * 0.6f);
        vAction.vContent.setScaleX(0.3f);
        vAction.vContent.setScaleY(0.3f);

        // Clearing the listener keeps this second animation from running the relayout step again
        // when it ends.
        vAction.vContent.animate().setDuration(400L).translationY(0).scaleX(1).scaleY(1).alpha(1).setInterpolator(new SpringInterpolator(1.2f)).setListener(null);
      }
    });
  }
}
