/*
 * Full-screen dialog asking the user to turn on Bluetooth. Its getters give
 * FullScreenDialogFragment fixed resource ids for the header, sub-header, body, image, confirm and
 * later labels, which take effect whenever the matching intent extra is empty. Later falls through
 * to the base cancel handling.
 */
package com.beldabex.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.beldabex.android.R;

public class EnableBluetoothDialogFragment extends FullScreenDialogFragment {

    @Override
    public int getHeaderTextId() {
        return R.string.dialog_enable_bluetooth_header;
    }

    @Override
    public int getSubHeaderTextId() {
        return R.string.dialog_enable_bluetooth_sub_header;
    }

    @Override
    public int getBodyTextId() {
        return R.string.dialog_enable_bluetooth_body;
    }

    @Override
    public int getImageResourceId() {
        return R.drawable.dialog_enable_bluetooth;
    }

    @Override
    public int getConfirmTextId() {
        return R.string.dialog_enable_bluetooth_confirm;
    }

    @Override
    public int getLaterTextId() {
        return R.string.enable_bluetooth_later;
    }

    @Override
    public void onConfirm() {
        // Confirming opens the system Bluetooth settings and finishes the host activity; nothing
        // happens if the fragment is detached.
        final Activity activity = getActivity();
        if (activity != null) {
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            activity.finish();
        }
    }
}
