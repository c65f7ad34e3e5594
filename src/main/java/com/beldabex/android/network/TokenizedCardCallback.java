/*
 * Reports either a card token for one backend or a failure status.
 */
package com.beldabex.android.network;

public interface TokenizedCardCallback {
	public void onCardTokenized(PaymentsSystem paymentsSystem, String token);
	public void onTokenizationError(TokenizedCardResult.Status status);
}
