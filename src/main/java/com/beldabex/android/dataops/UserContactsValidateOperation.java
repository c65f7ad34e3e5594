package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.data.Invitee;
import com.beldabex.android.data.Two;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Operation: validate contacts
// Input: list of contacts that will be checked for Cover
// Result: the requested invitees updated with whether they are on Cover
public class UserContactsValidateOperation extends CoverOperation {

    // Input
    List<Invitee> mOperationInvitees = new ArrayList();

    // To be updated
    List<Invitee> mAllInvitees;
    boolean mFinalRequest = true;

    /**
     * Collects unresolved invitees (mHasCover null), and with sendAllInvitees also those already
     * found not on Cover. Without it, collection stops at 15 and mFinalRequest is cleared, so
     * later batches are expected.
     */
    public UserContactsValidateOperation(Context context, List<Invitee> contacts, boolean sendAllInvitees){
        super(context);

        mAllInvitees = contacts;
        // Null or empty input leaves the request list empty and mFinalRequest true.
        if(mAllInvitees == null || mAllInvitees.isEmpty()) return; // no invitees

        for(Invitee invitee : mAllInvitees){
            if(invitee.mHasCover == null || (sendAllInvitees && !invitee.mHasCover)){
                // Add this invitee if it was either not yet resolved by the server, or if it doesn't have cover and we are scanning again
                mOperationInvitees.add(invitee);
            }
            if(!sendAllInvitees && mOperationInvitees.size() >= 15){
                mFinalRequest = false;
                break; // only add 15
            }
        }
    }

    public UserContactsValidateOperation(Context context, List<Invitee> contacts){
        this(context, contacts, false);
    }

    @Override
    public void doOperation() throws Exception {
        HashMap<String,Two<Boolean,Boolean>> resolvedInvitees = NetworkCalls.userValidateContacts(getContext(), mOperationInvitees);

        // Update final response with the invitees that we requested on this operation
        for(Invitee invitee : mOperationInvitees){
            // Invitees missing from the response, or with null flags, are set to false, so every
            // requested invitee ends with a non-null mHasCover.
            Two<Boolean,Boolean> pair = resolvedInvitees.get(invitee.getPhoneNumbers());
            invitee.mHasCover = pair != null && pair.first != null ? pair.first : false;
            invitee.mAlreadyFloated = pair != null && pair.second != null ? pair.second : false;
        }
    }

    @Override
    public void onOperationSuccess() {
        super.onOperationSuccess();

        // Analytics run only for the last batch and count over all invitees, not just this batch.
        if(mFinalRequest && mAllInvitees != null){
            // This is the last call to be made. Track contacts analytics.

            // total contact count
            int totalCount = mAllInvitees.size();

            // count on Cover
            int onCoverCount = 0;
            for(Invitee invitee : mAllInvitees){
                if(invitee.mHasCover){
                    onCoverCount++;
                }
            }
            TrackingUtils.contacts(totalCount, onCoverCount);
        }
    }

    @Override
    public String getBroadcastKey() {
        return "USER_CONTACTS_VALIDATED";
    }

}
