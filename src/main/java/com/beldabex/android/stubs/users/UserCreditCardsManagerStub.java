package com.beldabex.android.stubs.users;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.beldabex.android.CreditCardManagementActivity;
import com.beldabex.android.R;
import com.beldabex.android.data.CreditCard;
import com.beldabex.android.data.User;
import com.beldabex.android.stubs.CoverStub;
import com.beldabex.android.ui.views.CoverListRow;
import com.beldabex.android.utils.StringUtils;
import com.beldabex.android.utils.TrackingUtils;

import java.util.List;

/**
 * UserCreditCardsManagerStub is a CoverStub that manages credit cards. Clicking the row
 * launches the credit card management interface included in {@link com.beldabex.android.CreditCardManagementActivity}.
 */
public class UserCreditCardsManagerStub extends CoverStub {

	/**
	 * The stub's root view must be a CoverListRow. This initializer runs after the CoverStub
	 * constructor, so vStub is already available here.
	 */
	public CoverListRow vRow = (CoverListRow) vStub;

	@Override
	public int getStubID() {
		return R.id.user_credit_cards_manager_stub;
	}

	/**
	 * Creates a new UserCreditCardsManagerStub.
	 * @param activity The activity context which has the view layed out in it.
	 * @param parent The parent view.
	 */
	public UserCreditCardsManagerStub(Activity activity, View parent) {
		super(activity, parent);
		vRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				TrackingUtils.accountActionManagePaymanets();
				getContext().startActivity(
						new Intent(getContext(),
								CreditCardManagementActivity.class));

			}
		});
	}

	/**
	 * Lays out the CoverListRow element with the data from the user's account.
	 * @param user The user data with the credit cards to extract the data from.
	 */
	public void layoutStub(User user) {

		CreditCard defaultCard = null;

		if (user != null && user.customer != null) {
			defaultCard = user.customer.defaultCreditCard;
			List<CreditCard> creditCards = user.customer.creditCards;
			// A replacement card is picked when there is no default, or when the default is
			// deactivated and the user still has cards. A null default is passed to getNextCard as
			// is.
			if (defaultCard == null
					|| (defaultCard.status == CreditCard.CreditCardStatus.Deactivated &&
							creditCards!=null && !creditCards.isEmpty())) {

				defaultCard = user.customer.getNextCard(defaultCard);

			}
		}

		if (defaultCard != null) {
			vRow.setDescription(getContext().getString(
					StringUtils.getCardPrefixResource(defaultCard))
					+ " " + defaultCard.lastFour);
		} else {
			// "Add Card" is shown when there is no user or customer, or when no usable card was
			// found.
			vRow.setDescription("Add Card");
		}
	}

	/**
	 * Removes the onClick listener from the stub view.
	 */
	public void hideEditing() {
		// vStub and vRow are the same view, so this clears the listener set in the constructor.
		vStub.setOnClickListener(null);
	}
}
