/*
 * Fetches the user's reservation history from the given offset and announces completion under
 * USER_RESERVATION_HISTORY_LOADED; no result is kept in this class.
 */
package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.network.NetworkCalls;

public class UserReservationHistoryGet extends CoverOperation {

    /**
     * Passed unchanged to the history request.
     */
    int mOffset;

    public UserReservationHistoryGet(Context context, int offset) {
        super(context);
        mOffset = offset;
    }

    @Override
    public void doOperation() throws Exception {
        NetworkCalls.getUserReservationHistory(getContext(), mOffset);
    }

    @Override
    public String getBroadcastKey() {
        return "USER_RESERVATION_HISTORY_LOADED";
    }

}
