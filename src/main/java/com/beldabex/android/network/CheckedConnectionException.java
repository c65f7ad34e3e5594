/*
 * Checked exception for a failed network call, holding either a message with the HTTP response
 * code and body, or a wrapped cause.
 */
package com.beldabex.android.network;

import org.scribe.exceptions.OAuthConnectionException;

public class CheckedConnectionException extends Exception {
	
	private int mResponseCode;
	private String mResponseBody;
	
	public CheckedConnectionException() {
		super();
	}
	
	public CheckedConnectionException(String detailMessage) {
		super(detailMessage);
	}
	
	public CheckedConnectionException(String detailMessage, int responseCode, String resonseBody) {
		super(detailMessage);
		mResponseCode = responseCode;
		mResponseBody = resonseBody;
	}
	
	public CheckedConnectionException(Throwable throwable) {
		super(throwable);
	}
	
	public int getResponseCode() {
		return mResponseCode;
	}

	public String getResponseBody() {
		return mResponseBody;
	}
	
	/**
	 * True for a response code of 400 or above, or for any cause other than an
	 * OAuthConnectionException. The code stays 0 unless the three-argument constructor set it.
	 */
	public boolean shouldProbablyReport() {
		return (mResponseCode >= 400 || (getCause() != null && !(getCause() instanceof OAuthConnectionException)));
	}

}
