package com.beldabex.android;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

/**
 * Scribe OAuth 1.0a API type for Cover. The app never runs the token dance (the token and secret
 * come in the server's JSON), so the endpoints DefaultApi10a asks for only name the server's.
 */
public class CoverOauthApi extends DefaultApi10a {

	@Override
	public String getRequestTokenEndpoint() {
		return baseUrl() + "oauth/request_token";
	}

	@Override
	public String getAccessTokenEndpoint() {
		return baseUrl() + "oauth/access_token";
	}

	@Override
	public String getAuthorizationUrl(Token requestToken) {
		return baseUrl() + "oauth/authorize?oauth_token=" + requestToken.getToken();
	}

	private static String baseUrl() {
		return CoverApplication.getContext().getString(R.string.base_server_url) + "v0/";
	}
}
