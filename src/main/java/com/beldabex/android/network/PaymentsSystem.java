/*
 * Payment backends, each tied to a lowercase name that toString returns and fromString maps back.
 */
package com.beldabex.android.network;

public enum PaymentsSystem {
	Balanced("balanced"),
	Stripe("stripe");
	
	private String mName;
	private PaymentsSystem(String name) {
		mName = name;
	}
	
	public String toString() {
		return mName;
	}
	
	/**
	 * Exact, case-sensitive match. Any other name, or null, gives null.
	 */
	public static PaymentsSystem fromString(String name) {
		if (PaymentsSystem.Balanced.toString().equals(name)) {
			return PaymentsSystem.Balanced;
		} else if (PaymentsSystem.Stripe.toString().equals(name)) {
			return PaymentsSystem.Stripe;
		}
		
		return null;
	}
}
