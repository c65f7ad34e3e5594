/*
 * Full-screen dialog activity whose content is EnableBluetoothDialogFragment.
 */
package com.beldabex.android;

import com.beldabex.android.fragments.EnableBluetoothDialogFragment;
import com.beldabex.android.fragments.FullScreenDialogFragment;

public class EnableBluetoothDialogActivity extends FullScreenDialogActivity {

	@Override
	public FullScreenDialogFragment onCreateFragment() {
		return new EnableBluetoothDialogFragment();
	}
}
