/*
 * Checks one email address with the server's email validation call and broadcasts the outcome
 * under "USER_EMAIL_VALIDATED". onSendResult attaches the address so receivers can match the reply
 * to their request. onSendSuccessfulResult adds the validity flag.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.network.NetworkCalls;

public class UserEmailValidateOperation extends CoverOperation {

    /**
     * Stays false if the call throws.
     */
    boolean mIsValid = false;
    final String mEmail;

    public UserEmailValidateOperation(Context context, String email) {
        super(context);
        this.mEmail = email;
    }

    @Override
    public void doOperation() throws Exception {
        mIsValid = NetworkCalls.userValidateEmail(getContext(), mEmail);
    }

    @Override
    public void onSendResult(Intent broadcastIntent) {
        broadcastIntent.putExtra("EXTRA_EMAIL_ADDRESS", mEmail);
    }

    @Override
    public void onSendSuccessfulResult(Intent broadcastIntent) {
        broadcastIntent.putExtra("EXTRA_IS_VALID", mIsValid);
    }

    @Override
    public String getBroadcastKey() {
        return "USER_EMAIL_VALIDATED";
    }

    public String getEmail() {
        return mEmail;
    }
}
