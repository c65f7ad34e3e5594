/*
 * Checked exception that carries a whole TokenizedCardResult, so a catcher can read its status and
 * any tokens.
 */
package com.beldabex.android.network;

public class TokenizedCardException extends Exception {
	private TokenizedCardResult mTokenizedCardResult;
	
	public TokenizedCardException(TokenizedCardResult tokenizedCardResult) {
		mTokenizedCardResult = tokenizedCardResult;
	}
	
	public TokenizedCardResult getTokenizedCardResult() {
		return mTokenizedCardResult;
	}
}
