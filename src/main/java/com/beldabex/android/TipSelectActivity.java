/*
 * Runs a tip entry screen with an on-screen keypad that works either as a dollar amount or as a
 * whole percentage, chosen by whether a fixed value was supplied at launch. Keypad digits are kept
 * as a digit string in a builder, which updateValue turns into the stored tip and the formatted
 * text on screen. On first display the starting value is shown but set aside, so the first digit
 * replaces it, while backspace edits it instead. Done stores the chosen tip in a result intent,
 * and both Done and Back go through onBackPressed, which hands that result to the caller.
 */
package com.beldabex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.ui.views.nexa.NexaAutoResizeTextView;

import java.text.NumberFormat;
import java.util.Locale;

public class TipSelectActivity extends AbstractBaseActivity
{
	private NumberFormat mFormatter;
	private StringBuilder mStringBuilder;
	private NexaAutoResizeTextView mTipText;
	/**
	 * Whichever of tipPercent and tipValue is non-null decides the mode; the percent is held as a
	 * whole number such as 18.
	 */
	private Integer tipPercent;
	private Float tipValue;
	private int maxChars;
	private boolean typeAmount;

	/**
	 * True until the first handled key press; while true the starting digits sit in mInitialValue
	 * and the builder is empty.
	 */
	private boolean mInitial = true;
	private String mInitialValue;

	/**
	 * Stays null with RESULT_CANCELED unless Done is tapped, so leaving by Back reports a cancel.
	 */
	private Intent mResult = null;
	private int mResultCode = RESULT_CANCELED;

	public static Intent getLauncherIntent(Context context, int reservationId, Float fixedValue, Float percent)
	{
		Intent intent = new Intent(context, TipSelectActivity.class);
		intent.putExtra("RESERVATION_ID", reservationId);
		if (fixedValue != null)
		{
			intent.putExtra("TIP_VALUE", fixedValue);
		}
		if (percent != null)
		{
			intent.putExtra("TIP_PERCENT", percent);
		}

		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mInitial = (savedInstanceState == null) || savedInstanceState.getBoolean("TIP INITIAL");

		Intent intent = getIntent();
		if (savedInstanceState == null)
		{
			// A fixed value wins over a percent when both extras are present; with neither,
			// percent mode starts at 0. A fraction such as 0.25 becomes 25 here.
			if (intent.hasExtra("TIP_VALUE"))
			{
				tipValue = intent.getFloatExtra("TIP_VALUE", 0f);
			}
			else
			{
				tipPercent = (int) (intent.getFloatExtra("TIP_PERCENT", 0f) * 100);
			}
		}
		else
		{
			if (savedInstanceState.containsKey("TIP_VALUE"))
			{
				tipValue = savedInstanceState.getFloat("TIP_VALUE");
			}
			else
			{
				tipPercent = savedInstanceState.getInt("TIP_PERCENT");
			}
		}

		typeAmount = tipValue != null;

		// The key check rejects when length plus the new key's length reaches maxChars, so amounts
		// hold up to six digits (9999.99) and percents up to two (99).
		maxChars = (typeAmount) ? 7 : 3;
		mStringBuilder = new StringBuilder();

		if (typeAmount)
		{
			// Stored as cents: 12.5 becomes "1250"; a value of a cent or less leaves the builder
			// empty.
			if (tipValue != null && (tipValue * 100) > 1)
			{
				mStringBuilder.append((int) (tipValue * 100));
			}

			mFormatter = NumberFormat.getCurrencyInstance(Locale.US);
			mFormatter.setMinimumFractionDigits(2);
			mFormatter.setMaximumFractionDigits(2);
			mFormatter.setMinimumIntegerDigits(1);
		}
		else
		{
			if (tipPercent != null && tipPercent > 0)
			{
				mStringBuilder.append(tipPercent);
			}

			mFormatter = NumberFormat.getPercentInstance(Locale.US);
		}

		TextView tv = ((TextView) findViewById(R.id.kb_00));
		if (typeAmount)
		{
			// In amount mode this key enters "00"; its -101 tag is mapped to that text in
			// onKeyPressed.
			tv.setText("00");

			tv.setClickable(true);
			tv.setTag(String.valueOf(-101));
		}

		mTipText = (NexaAutoResizeTextView) findViewById(R.id.tip_amount);

		findViewById(R.id.value_prompt_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		findViewById(R.id.value_prompt_done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Intent result = new Intent();
				if (typeAmount)
				{
					result.putExtra("DATA_AMOUNT", tipValue);
				}
				else
				{
					// Returned as a fraction: 18 becomes 0.18.
					result.putExtra("DATA_PERCENT", ((float) tipPercent / 100f));
				}

				mResult = result;
				mResultCode = RESULT_OK;

				onBackPressed();
			}
		});

		updateValue();

		// The display already shows the starting value, then its digits are set aside so typing
		// starts from empty; after a restore with mInitial false the builder keeps the saved
		// digits.
		if (mInitial)
		{
			mInitialValue = mStringBuilder.toString();
			mStringBuilder = new StringBuilder();
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (tipValue != null)
		{
			outState.putFloat("TIP_VALUE", tipValue);
		}
		else
		{
			outState.putInt("TIP_PERCENT", tipPercent);
		}

		outState.putBoolean("TIP INITIAL", mInitial);
	}

	@Override
	public void onBackPressed()
	{
		// The result is set before finishing so the caller receives it.
		super.setResult(mResultCode, mResult);
		super.onBackPressed();
	}

	@Override
	public int getLayoutResourceID()
	{
		return R.layout.tip_select;
	}

	@Override
	public ActivityAnimationStyle getAnimationStyle()
	{
		return ActivityAnimationStyle.SlideUp;
	}

	private void updateValue()
	{
		String rawText = mStringBuilder.toString();
		// Amount digits are cents, so "1250" gives 12.5; percent digits are used as they are; an
		// empty builder means zero.
		updateValue((TextUtils.isEmpty(rawText)) ? 0.0 : ((typeAmount) ?
				Double.parseDouble(rawText) / 100 : Double.parseDouble(rawText)));
	}

	private void updateValue(double dval)
	{
		// Only the field of the current mode is updated; the percent is rounded to a whole number.
		if (tipValue != null)
		{
			tipValue = (float) dval;
		}
		else
		{
			tipPercent = (int) Math.round(dval);
		}

		// The percent formatter multiplies by 100, so 18 is passed as 0.18 to show 18%.
		String text = mFormatter.format((typeAmount) ? dval : (dval / 100));
		mTipText.setText(text);
	}

	public void onKeyPressed(View v)
	{
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		// Each key's tag is a numeric string: digits, -1 for backspace, -100, and -101 for "00".
		int val = Integer.parseInt((String) v.getTag());

		int length = mStringBuilder.length();

		switch (val)
		{
			default:

				String vs = (val == -101) ? "00" : String.valueOf(val);
				if (length + vs.length() >= maxChars)
				{
					return;
				}

				// A leading zero is never stored; in initial mode such a press replaces the shown
				// value with zero.
				if (length == 0 && vs.startsWith("0"))
				{
					if (mInitial)
					{
						updateValue();
						mInitial = false;
					}

					return;
				}

				mStringBuilder.append(vs);

				break;

			case -1:
				// In initial mode backspace first restores the starting digits, then drops the
				// last: "1250" becomes "125", shown as $1.25.
				if (mInitial)
				{
					mStringBuilder.append(mInitialValue);
					length = mStringBuilder.length();
				}

				if (length > 0)
				{
					mStringBuilder.deleteCharAt(length - 1);
				}

				break;

			// Changes no digits but still ends initial mode and redraws below.
			case -100:
				break;
		}

		mInitial = false;
		updateValue();
	}
}
