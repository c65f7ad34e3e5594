/*
 * Outcome of tokenizing one card for several payment backends. It holds an overall status,
 * starting at OK, and one token per backend. Callers add tokens as each backend answers, and use
 * hasFinishedTokenizingForPaymentSystems to check whether every wanted backend has answered.
 */
package com.beldabex.android.network;

import android.text.TextUtils;

import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TokenizedCardResult {
	public enum Status {
		OK,
		CardDeclined,
		CardNotValid,
		Unknown
	}
	
	private Status mStatus = Status.OK;
	private Map<PaymentsSystem, String> mTokenizedCards;
	
	public TokenizedCardResult() {
		mTokenizedCards = new HashMap<PaymentsSystem, String>(3);
	}
	
	public void setStatus(Status status) {
		mStatus = status;
	}
	
	public Status getStatus() {
		return mStatus;
	}
	
	public void addTokenizedCard(PaymentsSystem paymentsSystem, String tokenizedCard) {
		mTokenizedCards.put(paymentsSystem, tokenizedCard);
	}
	
	public Map<PaymentsSystem, String> getTokenizedCards() {
		return mTokenizedCards;
	}
	
	public String getTokenizedCardString() {
		// Keys and values are joined alike with commas using the backends' lowercase names, e.g.
		// one Stripe token "t" gives "stripe,t". With several entries, the order follows HashMap
		// iteration.
		return Joiner.on(",").withKeyValueSeparator(",").join(mTokenizedCards);
	}
	
	public String getTokenForPaymentsSystem(PaymentsSystem paymentsSystem) {
		return mTokenizedCards.get(paymentsSystem);
	}
	
	/**
	 * A status other than OK, or a null or empty list, counts as finished. Otherwise every listed
	 * backend needs a non-empty token.
	 */
	public boolean hasFinishedTokenizingForPaymentSystems(List<PaymentsSystem> paymentsSystems) {
		boolean iFinishedTokenizing = true;
		
		if (getStatus() != TokenizedCardResult.Status.OK
				|| paymentsSystems == null
				|| paymentsSystems.isEmpty()) {
			return true;
		}
		
		for (PaymentsSystem paymentsSystem : paymentsSystems) {
			if (TextUtils.isEmpty(getTokenForPaymentsSystem(paymentsSystem))) {
				iFinishedTokenizing = false;
				break;
			}
		}
		
		return iFinishedTokenizing;
	}
	
	/**
	 * Needs an OK status and at least one token.
	 */
	public boolean wasSuccess() {
		return mStatus == TokenizedCardResult.Status.OK
				&& !getTokenizedCards().isEmpty();
	}
}
