/*
 * Sends a new email address for the cached customer to the server and reports the outcome as two
 * flags: whether the edit went through, and whether it failed with response code 409. doOperation
 * catches every exception from the call, so a rejected edit only changes the flags and is never
 * thrown out of doOperation. onOperationSuccess then writes the address into the cached user and
 * logs tracking, but only if the edit was accepted. onSendSuccessfulResult copies both flags into
 * the result intent.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.beldabex.android.data.User;
import com.beldabex.android.network.CheckedConnectionException;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

public class UserInfoEditOperation extends CoverOperation {

    /**
     * Intent extra key for the 409 flag; receivers must look it up by this string value, not by
     * the field name.
     */
    public static String EXTRA_IS_EMAIL_TAKEN = "EXTRA_IS_PHONE_TAKEN";
    public static String EXTRA_EMAIL_UPDATED = "EXTRA_PHONE_UPDATED";

    /**
     * Starts false and is set only once the server accepts the new address, so a skipped call
     * (no cached customer or empty email) reads as not updated.
     */
    boolean mEmailUpdated = false;
    /**
     * Set true only when the call throws a CheckedConnectionException with response code 409; any
     * other failure leaves it false.
     */
    boolean mEmailTaken = false;

    String mEmail;
    User mUser;

    public UserInfoEditOperation(Context context, String email) {
        super(context);
        mEmail = email;
        // This snapshot is what doOperation checks, so a user cached after construction is not
        // seen until onOperationSuccess reads the cache again.
        mUser = NetworkCalls.getUserInfoFromCache();
    }

    @Override
    public void doOperation() throws Exception {
        // A missing customer or an empty email skips the call entirely, so both flags stay false.
        if (mUser != null && mUser.customer != null && !TextUtils.isEmpty(mEmail)) {
            try {
                NetworkCalls.userInfoEdit(getContext(), mUser.customer.identifier, mEmail, null);
                mEmailUpdated = true;
            } catch (Exception e) {
                // The exception is not rethrown. Only code 409 is singled out; a 500, for example,
                // leaves mEmailTaken false.
                mEmailUpdated = false;
                if (e instanceof CheckedConnectionException) {
                    CheckedConnectionException cce = (CheckedConnectionException) e;
                    if (cce.getResponseCode() == 409) {
                        mEmailTaken = true;
                    }
                }
            }
        }
    }

    @Override
    public void onOperationSuccess() {
        // Read from the cache again rather than reusing the constructor snapshot before writing
        // the address.
        mUser = NetworkCalls.getUserInfoFromCache();
        if (mUser != null && mUser.customer != null && !TextUtils.isEmpty(mEmail) && mEmailUpdated)
            mUser.emailAddress = mEmail;

        if (mEmailUpdated)
            TrackingUtils.changedEmail();
    }

    @Override
    public void onSendSuccessfulResult(Intent resultIntent) {
        resultIntent.putExtra(EXTRA_IS_EMAIL_TAKEN, mEmailTaken);
        resultIntent.putExtra(EXTRA_EMAIL_UPDATED, mEmailUpdated);
        // result_success follows mEmailUpdated, so a skipped or rejected edit reports false.
        resultIntent.putExtra("result_success", mEmailUpdated);
    }

    @Override
    public String getBroadcastKey() {
        return "USER_INFO_UPDATED";
    }

}
