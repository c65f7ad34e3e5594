/*
 * Saves a new default tip on the server and, once that succeeds, records a tracking event with the
 * old and new tips under the account source. Construction raises the shared suppress count.
 */
package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

public class UserTipSetDefaultOperation extends UserSupressableOperation {

    double mTip;

    /**
     * The -1 start value is always replaced by the constructor argument.
     */
    double mOriginalTip = -1;

    public UserTipSetDefaultOperation(Context context, double originalTip, double tip) {
        super(context);
        mOriginalTip = originalTip;
        mTip = tip;
    }

    @Override
    public void doOperation() throws Exception {
        NetworkCalls.userUpdateDefaultTip(getContext(), mTip);
    }

    @Override
    public void onOperationSuccess() {
        super.onOperationSuccess();
        // Both tips are narrowed from double to float for tracking; for example, 0.18 becomes the
        // nearest float value.
        TrackingUtils.changeTip((float) mOriginalTip, (float) mTip, null,
                null, "account",
                null);
    }

    @Override
    public String getBroadcastKey() {
        return null;
    }
}
