/*
 * Checked exception whose single constructor forwards a message to Exception.
 */
package com.zenmerel.android.exception;

public class CardNotValidatedException extends Exception {
	public CardNotValidatedException(String msg) {
		super(msg);
	}
}
