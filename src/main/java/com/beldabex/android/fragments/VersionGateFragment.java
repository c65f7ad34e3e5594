package com.beldabex.android.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.beldabex.android.R;

/**
 * "Update required": shown when the server no longer supports this version of the app. Confirm
 * opens the app's store listing; the gate itself stays, and back does not leave it.
 */
public class VersionGateFragment extends FullScreenDialogFragment {

    @Override
    public int getHeaderTextId() {
        return R.string.version_gate_header;
    }

    @Override
    public int getBodyTextId() {
        return R.string.version_gate_body;
    }

    /**
     * No image.
     */
    @Override
    public int getImageResourceId() {
        return 0;
    }

    @Override
    public int getConfirmTextId() {
        return R.string.version_gate_confirm;
    }

    @Override
    public void onConfirm() {
        final Activity activity = getActivity();
        if (activity != null) {
            String packageName = activity.getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                // Without a store app the listing opens in the browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
