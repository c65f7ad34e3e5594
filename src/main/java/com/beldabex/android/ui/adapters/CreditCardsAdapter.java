/*
 * Lists a user's credit cards, deriving each row's icon, colors, expiry text and delete-button
 * position from the card, the default card id and the count of active cards. Row taps reach the
 * caller only through an internal callback that drops taps on the default card. Deletions and
 * undos pass straight from each view holder to the caller's callbacks. isEnabled returns false, so
 * the list does no item selection itself, and all interaction goes through the holder's own
 * listeners. Call setDefaultCardID before layout for the default highlight to be correct.
 */
package com.beldabex.android.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.beldabex.android.R;
import com.beldabex.android.animations.ViewRightMarginAnimator;
import com.beldabex.android.data.CreditCard;
import com.beldabex.android.stubs.users.UserCreditCardStub;
import com.beldabex.android.utils.CustomerStateMachine;
import com.beldabex.android.utils.ViewUtils;

import java.util.Calendar;
import java.util.List;

public class CreditCardsAdapter extends CoverAdapter<CreditCard, CreditCardViewHolder> {
   private static final Interpolator DELETE_DISABLE_ANIMATION_INTERPOLATOR = new DecelerateInterpolator();

   UserCreditCardStub.OnCreditCardSelectedCallback mInternalCreditCardSelectedCallback = new UserCreditCardStub.OnCreditCardSelectedCallback() {

      @Override
      public void onCreditCardSelected(CreditCard creditCard) {
         // Taps on the current default card are dropped. Until setDefaultCardID runs the id is 0,
         // so a card with identifier 0 counts as default.
         if (mCreditCardSelectedCallback != null && creditCard.identifier.intValue() != mDefaultCardID) {
            mCreditCardSelectedCallback.onCreditCardSelected(creditCard);
         }
      }
   };

   UserCreditCardStub.OnCreditCardSelectedCallback mCreditCardSelectedCallback;
   UserCreditCardStub.OnCreditCardDeletedCallback mCreditCardDeletedCallback;
   UserCreditCardStub.OnCreditCardUnDeletedCallback mCreditCardUnDeletedCallback;

   Activity mActivity;
   int mDefaultCardID;

   boolean mAllowDeleting;

   int mColorNormal;
   int mColorExpired;
   int mColorSelected;

   /**
    * The normal margin is the activity's horizontal margin. The offset is the negated dimension,
    * so a negative right margin shifts the delete button past its usual spot.
    */
   int mDeleteNormalMargin;
   int mDeleteOffsetMargin;

   public CreditCardsAdapter(Activity activity, List<CreditCard> items, boolean allowDeleting,
         UserCreditCardStub.OnCreditCardSelectedCallback creditCardSelectedCallback,
         UserCreditCardStub.OnCreditCardDeletedCallback creditCardDeletedCallback,
         UserCreditCardStub.OnCreditCardUnDeletedCallback creditCardUndeletedCallback) {
      super(activity, items);
      mCreditCardSelectedCallback = creditCardSelectedCallback;
      mCreditCardDeletedCallback = creditCardDeletedCallback;
      mCreditCardUnDeletedCallback = creditCardUndeletedCallback;
      mAllowDeleting = allowDeleting;
      mColorNormal = activity.getResources().getColor(R.color.cover);
      mColorExpired = activity.getResources().getColor(R.color.cover_orange);
      mColorSelected = activity.getResources().getColor(R.color.cover_green);
      mActivity = activity;
      mDeleteNormalMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
      mDeleteOffsetMargin =
            -mActivity.getResources().getDimensionPixelSize(R.dimen.creditcardlistitem_delete_offsetmargin);
   }

   @Override
   public int getListItemLayoutID() {
      return R.layout.listitem_creditcard;
   }

   @Override
   public CreditCardViewHolder createViewHolder(View convertView, int position) {
      return new CreditCardViewHolder(mActivity, convertView, mInternalCreditCardSelectedCallback,
            mCreditCardDeletedCallback, mCreditCardUnDeletedCallback);
   }

   @Override
   public boolean isEnabled(int position) {
      return false;
   }

   @Override
   public void layoutItem(int position, CreditCard item, CreditCardViewHolder viewHolder) {
      boolean isDefault = item.identifier.intValue() == mDefaultCardID;
      boolean isExpired = isExpired(item);

      viewHolder.vIcon.setImageResource(getCreditCardIcon(item, isDefault));
      viewHolder.vLastFour.setText(getContext().getText(R.string.creditcardlistitem_lastfour) + item.lastFour);
      // Expired wins over default, and default wins over normal, so an expired default card is
      // drawn in the expired color.
      viewHolder.vLastFour.setTextColor(isExpired ? mColorExpired : (isDefault ? mColorSelected : mColorNormal));
      if (!isExpired) {
         // The month is zero-padded, so 3 becomes "03" and 11 stays "11". A four-digit year keeps
         // only its last two digits, and any other length is shown as is.
         String monthString = (item.expirationMonth <= 9 ? "0" : "") + String.valueOf(item.expirationMonth);
         String yearString = item.expirationYear.toString();
         if (yearString.length() == 4) {
            yearString = yearString.substring(2);
         }
         viewHolder.vExpiration.setText(getContext().getText(R.string.creditcardlistitem_expiration) + monthString
               + "/" + yearString);
         viewHolder.vExpiration.setTextColor(isDefault ? mColorSelected : mColorNormal);
      } else {
         viewHolder.vExpiration.setText(R.string.creditcardlistitem_expired);
         viewHolder.vExpiration.setTextColor(mColorExpired);
      }

      // The last argument compares the incoming card to the one the holder last showed, so it
      // marks a recycled row. That is why setCreditCard runs only at the end of this method.
      viewHolder.vUndo.layoutStub(position, item.status == CreditCard.CreditCardStatus.Deactivated,
            item != viewHolder.mCreditCard);

      if (mAllowDeleting) {
         // Deleting is allowed when more than one card is active, or when the customer is not on
         // an active reservation. With one active card during a reservation, it is disabled.
         boolean enableDelete =
               (getActiveCardCount() > 1 || !CustomerStateMachine.isOnAnActiveReservation()) ? true : false;
         // Any change is animated, except for a lone row that cannot be deleted. That row snaps
         // straight to the offset margin.
         if (enableDelete || getCount() > 1) {
            ViewRightMarginAnimator animator =
                  new ViewRightMarginAnimator(250, viewHolder.vDelete, enableDelete ? mDeleteNormalMargin
                        : mDeleteOffsetMargin);
            animator.setInterpolator(DELETE_DISABLE_ANIMATION_INTERPOLATOR);
            animator.start();
         } else {
            ViewUtils.setMarginRight(viewHolder.vDelete, mDeleteOffsetMargin);
         }
         viewHolder.vDelete.setEnabled(enableDelete);
      } else {
         ViewUtils.setMarginRight(viewHolder.vDelete, mDeleteOffsetMargin);
         viewHolder.vDelete.setEnabled(false);
      }

      viewHolder.setCreditCard(item);
   }

   public void setDefaultCardID(int defaultCardID) {
      mDefaultCardID = defaultCardID;
   }

   /**
    * Counts every card not marked Deactivated, and returns 0 when the item list is null.
    */
   public int getActiveCardCount() {
      int activeCount = 0;
      if (mItems != null) {
         for (CreditCard creditCard : mItems) {
            if (creditCard.status != CreditCard.CreditCardStatus.Deactivated) {
               activeCount++;
            }
         }
      }
      return activeCount;
   }

   /**
    * Calendar.MONTH is zero-based, so the card's one-based month is shifted down to match. A card
    * is valid through its expiration month. For example, month 3 becomes 2, and it expires only
    * once the current month index is 3 or later in that year.
    */
   public static boolean isExpired(CreditCard creditCard) {
      final Calendar calendar = Calendar.getInstance();
      int year = creditCard.expirationYear;
      int month = creditCard.expirationMonth - 1;
      int currentYear = calendar.get(Calendar.YEAR);
      int currentMonth = calendar.get(Calendar.MONTH);
      return (year < currentYear || (year == currentYear && month < currentMonth));
   }

   /**
    * Brands match exact, case-sensitive strings. A null card or any other brand falls back to the
    * generic icon, and the green variant marks the default card.
    */
   public static int getCreditCardIcon(CreditCard creditCard, boolean isDefault) {
      if (creditCard != null) {
         if (creditCard.brand.equals("American Express")) {
            return isDefault ? R.drawable.amex_green : R.drawable.amex_grey;
         } else if (creditCard.brand.equals("Discover")) {
            return isDefault ? R.drawable.discover_green : R.drawable.discover_grey;
         } else if (creditCard.brand.equals("MasterCard")) {
            return isDefault ? R.drawable.mastercard_green : R.drawable.mastercard_grey;
         } else if (creditCard.brand.equals("Visa")) {
            return isDefault ? R.drawable.visa_green : R.drawable.visa_grey;
         }
      }
      return isDefault ? R.drawable.ic_credit_card_green : R.drawable.ic_credit_card_grey;
   }
}
