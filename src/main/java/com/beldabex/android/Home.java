/*
 * Plain activity that only shows the home layout.
 */
package com.beldabex.android;

import android.app.Activity;
import android.os.Bundle;

public class Home extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
	}
	
}
