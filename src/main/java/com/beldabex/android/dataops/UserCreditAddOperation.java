/*
 * Redeems a credit code for a customer on the server and tracks each attempt with its outcome once
 * the operation finishes. On failure it attaches a user-facing error message to the broadcast.
 * That message is the generic credit error unless the server answered 400, which selects the
 * invalid-code message.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.R;
import com.beldabex.android.data.Customer;
import com.beldabex.android.network.CheckedConnectionException;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

public class UserCreditAddOperation extends UserSupressableOperation {

    Customer mCustomer;
    String mCode;

    public UserCreditAddOperation(Context context, Customer customer, String code) {
        super(context);
        mCustomer = customer;
        mCode = code;
    }

    @Override
    public void doOperation() throws Exception {
        NetworkCalls.userAddCredit(getContext(), mCustomer, mCode);
    }

    @Override
    public void onOperationFinished() {
        super.onOperationFinished();
        // Runs after both success and failure, so every submitted code is tracked together with
        // isSuccess().
        TrackingUtils.submitCreditCode(isSuccess(), mCode);
    }

    @Override
    public void onSendFailedResult(Intent broadcastIntent, Exception e) {
        String errorMessage = getContext().getString(R.string.credit_add_error);
        // Other HTTP codes and non-connection exceptions keep the generic message.
        if(e instanceof CheckedConnectionException && ((CheckedConnectionException)e).getResponseCode() == 400){
            // a bad request means the code itself was rejected
            errorMessage = getContext().getString(R.string.credit_add_invalid);
        }

        addErrorMessage(broadcastIntent, errorMessage);
    }

    @Override
    public String getBroadcastKey() {
        return "USER_CREDIT_ADDED";
    }
}
