/*
 * Finds where a redirecting URL points by reading its Location header without following the
 * redirect. The result goes into the result intent.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;

public class ResolveRedirectOperation extends CoverOperation {

	private String	mURL;
	private String	mResolvedURL;

	public ResolveRedirectOperation(Context context, String redirectURL) {
		super(context);
		mURL = redirectURL;
	}

	@Override
	public void doOperation() throws Exception {
		URL url = new URL(mURL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    conn.setInstanceFollowRedirects(false);

	    // getHeaderField sends the request implicitly. If there is no Location header, the result
	    // is null.
	    mResolvedURL = conn.getHeaderField("Location");

	    conn.disconnect();
	}

	@Override
	protected void onSendSuccessfulResult(Intent resultIntent) {
		super.onSendSuccessfulResult(resultIntent);
		resultIntent.putExtra("EXTRA_RESOLVED_URL", mResolvedURL);
	}

	@Override
	public String getBroadcastKey() {
		return "URL_REDIRECT_RESOLVED";
	}

}
