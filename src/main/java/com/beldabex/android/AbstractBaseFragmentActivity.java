/*
 * Hosts one fragment in the pwcFragmentHolder container. An instance found by tag is reused, so
 * recreation does not add a duplicate, and the fragment gets each back press first.
 */
package com.beldabex.android;

import android.os.Bundle;
import android.view.View;

import com.beldabex.android.fragments.AbstractBaseFragment;

public abstract class AbstractBaseFragmentActivity<F extends AbstractBaseFragment> extends AbstractBaseActivity {
	
	protected F mFragment;
	protected View vFragmentHolder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vFragmentHolder = findViewById(R.id.pwcFragmentHolder);
		if (vFragmentHolder != null) {
			mFragment = (F) getFragmentManager().findFragmentByTag("BASE_FRAGMENT_TAG");
			if (mFragment == null) {
				mFragment = onCreateFragment();
				if (mFragment != null) {
					getFragmentManager().beginTransaction().add(R.id.pwcFragmentHolder, mFragment, "BASE_FRAGMENT_TAG").commit(); 
				}
			}
		}
		
	}

	public abstract F onCreateFragment();

	@Override
	public void onBackPressed() {
		// A null fragment, or one whose onBackPressed returns false, falls back to the default
		// back handling.
		if (mFragment == null || !mFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
