/*
 * Checks one email address with the server's Mailgun validation call and broadcasts the outcome
 * under "USER_EMAIL_MAILGUN_VALIDATED". onSendResult adds the address so receivers can match the
 * reply to the address they asked about. The validity flag is added only in the success hook.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.network.NetworkCalls;

public class UserEmailMailgunValidateOperation extends CoverOperation {

    /**
     * Stays false if the call throws.
     */
    boolean mIsValid = false;
    final String mEmail;

    public UserEmailMailgunValidateOperation(Context context, String email) {
        super(context);
        this.mEmail = email;
    }

    @Override
    public void doOperation() throws Exception {
        mIsValid = NetworkCalls.userValidateMailgunEmail(getContext(), mEmail);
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
        return "USER_EMAIL_MAILGUN_VALIDATED";
    }

    public String getEmail() {
        return mEmail;
    }
}
