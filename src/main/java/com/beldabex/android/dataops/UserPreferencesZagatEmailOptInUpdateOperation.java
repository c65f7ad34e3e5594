/*
 * Sends the email opt-in flag for the cached customer to the server and records a tracking event
 * once the request succeeds. A missing cached customer or identifier throws before the request.
 * The operation holds the shared suppress count from construction until it finishes.
 */
package com.beldabex.android.dataops;

import android.app.Activity;

import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

public class UserPreferencesZagatEmailOptInUpdateOperation extends UserSupressableOperation {

    boolean mOptedInToEmails;

    public UserPreferencesZagatEmailOptInUpdateOperation(Activity context, boolean optedInToEmails) {
        super(context);
        mOptedInToEmails = optedInToEmails;
    }

    @Override
    public void doOperation() throws Exception {
        User user = NetworkCalls.getUserInfoFromCache();
        // Any missing link in user, customer or identifier fails the operation with a bare
        // Exception.
        if (user == null || user.customer == null || user.customer.identifier == null) {
            throw new Exception();
        } else {
            NetworkCalls.userPreferencesZagatEmailOptInUpdate(getContext(), user.customer.identifier, mOptedInToEmails);
        }
    }

    @Override
    public void onOperationSuccess() {
        super.onOperationSuccess();
        TrackingUtils.changePreference("emails_from_zagat", mOptedInToEmails);
    }

    @Override
    public String getBroadcastKey() {
        return "PREF_ZAGAT_EMAIL_OPT_IN_STATE_UPDATED";
    }

}
