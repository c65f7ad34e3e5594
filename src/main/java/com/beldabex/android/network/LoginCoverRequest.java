/*
 * Logs a user in through NetworkCalls. createRequest posts the email address and password to the
 * session path, and processResponse stores the returned key and secret through
 * completeLoginSignup.
 */
package com.beldabex.android.network;

import android.content.Context;

import org.json.JSONException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

final class LoginCoverRequest implements NetworkCalls.CoverRequest {
    /**
     * These fields must be set before the request is sent, because they are read only when the
     * request is built.
     */
    Context context;
    String username;
    String password;

    @Override
    public OAuthRequest createRequest(OAuthService service) {
        OAuthRequest request = new OAuthRequest(Verb.POST, NetworkCalls.baseCoverUrl(context) + "session/");
        request.addBodyParameter("email_address", username);
        request.addBodyParameter("password", password);
        return request;
    }

    @Override
    public void processResponse(Response response) throws JSONException {
        NetworkCalls.completeLoginSignup(context, response);
    }
}
