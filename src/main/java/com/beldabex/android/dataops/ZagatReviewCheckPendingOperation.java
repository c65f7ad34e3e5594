/*
 * Makes sure user info is loaded, then asks the server whether the cached customer has a review
 * pending. On success it opens the rating screen with that review and the source tag if one came
 * back; otherwise nothing is shown.
 */
package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.ZagatRatingReceiptActivity;
import com.beldabex.android.data.Review;
import com.beldabex.android.network.NetworkCalls;

public class ZagatReviewCheckPendingOperation extends CoverOperation {

    private Review mPendingReview;
    /**
     * Tag passed to the rating screen to say where the check started.
     */
    private String mSource;

    public ZagatReviewCheckPendingOperation(Context context, String source) {
        super(context);
        mSource = source;
    }

    @Override
    public void doOperation() throws Exception {
        NetworkCalls.checkUserInfoLoaded(getContext());
        // A null result means nothing is pending, and onOperationSuccess then opens no screen.
        mPendingReview = NetworkCalls.checkForPendingReviews(getContext(), NetworkCalls.getUserInfoFromCache().customer.identifier);
    }

    @Override
    public void onOperationSuccess() {
        super.onOperationSuccess();
        if (mPendingReview != null) {
            ZagatRatingReceiptActivity.callMe(getContext(), mSource, mPendingReview);
        }
    }

    @Override
    public String getBroadcastKey() {
        return null;
    }

}
