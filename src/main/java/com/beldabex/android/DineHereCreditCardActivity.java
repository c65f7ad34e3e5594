package com.beldabex.android;

import com.beldabex.android.fragments.DineHereCreditCardFragment;

public class DineHereCreditCardActivity extends CreditCardAddActivity {

	@Override
	public DineHereCreditCardFragment onCreateFragment() {
		return new DineHereCreditCardFragment();
	}
}
