package com.beldabex.android.dataops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.beldabex.android.VersionGateActivity;
import com.beldabex.android.network.CheckedConnectionException;
import com.beldabex.android.network.NetworkCalls;

/**
 * Asks the server whether this app version may still be used. A refusal (a 4xx status) opens the
 * update-required screen; a server or connection failure does nothing.
 */
public class ApplicationVersionGateOperation extends CoverOperation {

    public ApplicationVersionGateOperation(Context context) {
        super(context);
    }

    @Override
    public void doOperation() throws Exception {
        NetworkCalls.getVersionGate(getContext());
    }

    @Override
    public void onOperationFailure(Exception e) {
        int responseCode = e instanceof CheckedConnectionException ? ((CheckedConnectionException) e).getResponseCode() : 0;
        if (responseCode >= 400 && responseCode < 500 && !VersionGateActivity.isShowing()) {
            Intent intent = new Intent(getContext(), VersionGateActivity.class);
            if (!(getContext() instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            getContext().startActivity(intent);
        }
    }

    @Override
    public String getBroadcastKey() {
        return null;
    }
}
