/*
 * After the base class handles an added credit card, records the new card and a payment change for
 * the account screen.
 */
package com.beldabex.android.fragments;

import com.beldabex.android.utils.TrackingUtils;

public class CreditCardAddFragment extends AbstractCreditCardAddFragment {
	@Override
	public void onCreditCardAdded()
	{
		super.onCreditCardAdded();
		TrackingUtils.addCard("account", null);
		TrackingUtils.changePayment(null, true, "account");
	}
}
