/*
 * Checked exception built from a message string passed to Exception.
 */
package com.zenmerel.android.exception;

public class CardDeclinedException extends Exception {
	public CardDeclinedException(String msg) {
		super(msg);
	}
}
