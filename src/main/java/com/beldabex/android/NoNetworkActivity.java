/*
 * Plain activity that adds no behaviour of its own to Activity.
 */
package com.beldabex.android;

import android.app.Activity;

public class NoNetworkActivity extends Activity {
}
