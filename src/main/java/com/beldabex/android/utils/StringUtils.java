package com.beldabex.android.utils;

import android.content.Context;
import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.R;
import com.beldabex.android.data.CreditCard;
import com.beldabex.android.ui.views.ColorGradientSpan;
import com.beldabex.android.ui.views.nexa.NexaTypefaceSpan;

import java.text.DecimalFormat;
import java.util.Iterator;

public class StringUtils {

	public static enum HighlightStyle {
		NORMAL, REVERSED, FLAT
	}
	
	public static interface ObjectPrinter<S> {
		public String printObject(S object);
	}
	
	/**
	 * This is 4dp in pixels, computed once when the class loads, so CoverApplication must already
	 * provide a context by then.
	 */
	static final int FONT_SIZE_BUFFER = AndroidUtils.convertDipToPix(CoverApplication.getContext(), 4);
	
	/**
	 * Formats a tip fraction as a whole percent, clamped to 0-100.
	 * 
	 * @return a properly formatted percent (string) with % symbol
	 */
	public static String formatTipPercent(double tipPercent) {

		// The input is a fraction: 0.185 becomes 18.5, which Math.round turns into 19. Results are
		// then clamped, so -0.1 gives "0%" and 1.5 gives "100%".
		tipPercent *= 100;
		long roundedPercent = Math.round(tipPercent); // using half up rounding

		if (roundedPercent < 0)
			roundedPercent = 0;
		if (roundedPercent > 100)
			roundedPercent = 100;

		return roundedPercent + "%";
	}

	/**
	 * Formats a double into a dollar currency String.
	 * 
	 * @return a dollar string; cents are left out for whole amounts unless force2Places is set
	 */
	public static String formatDollarAmount(double value, boolean force2Places) {

		// Cents are shown when forced or when the value has a fraction: 1234.0 gives "$1,234",
		// 1234.5 gives "$1,234.50".
		boolean includeCents = !(!force2Places && value == Math
				.floor(value));
		
		DecimalFormat formatter = new DecimalFormat("#,##0"
				+ (includeCents ? ".00" : ""));

		return "$" + formatter.format(value);
	}
	
	/**
	 * Recursively prepends a padding string until the string reaches a given desired length.
	 */
	public static String padStringToLength(String string, String paddingString, int desiredLength) {
		// Null or empty input is returned as is. Padding is added whole, so it can overshoot: "7"
		// with "00" to length 4 gives "00007".
		if(!TextUtils.isEmpty(string) && string.length() < desiredLength) {
			return padStringToLength(paddingString + string, paddingString, desiredLength);
		}
		
		return string;
	}
	
	/**
	 * Returns the appropriate icon string resource for a card's type.
	 * 
	 * @return the card type's icon resource
	 */
	public static int getCardPrefixResource(CreditCard card) {
		
		if (card != null)
		{
			// Matching is exact and case-sensitive; any other brand, or a null card, falls through
			// to the generic icon.
			if (card.brand.equals("American Express"))
			{
				return R.string.icon_card_AmericanExpress;
			}
			else if (card.brand.equals("Discover"))
			{
				return R.string.icon_card_Discover;
			}
			else if (card.brand.equals("MasterCard"))
			{
				return R.string.icon_card_MasterCard;
			}
			else if (card.brand.equals("Visa"))
			{
				return R.string.icon_card_Visa;
			}
		}
		
		return R.string.icon_card_generic;
	}
	
	/**
	 * Returns a Spannable that marks the first string bold and nexa, followed by a space and the second string.
	 */
	public static Spannable getFormattedText(Context context, int boldStringResourceID, int otherStringResourceID) {
		
		return new SpannableStringBuilder(getActuallyBoldText(context, boldStringResourceID)).append(" ").append(context.getText(otherStringResourceID));
	}
	
	/**
	 * Turn regular text into text that is actually bold.
	 */
	public static Spannable getActuallyBoldText(Context context, int textResourceID) {
		return getActuallyBoldText(context, context.getString(textResourceID));
	}
	
	/**
	 * Turn regular text into text that is actually bold.
	 */
	public static Spannable getActuallyBoldText(Context context, CharSequence text) {
		return new SpannableStringBuilder(NexaTypefaceSpan.format(context, text, 2));
	}
	
	/**
	 * Highlight text with dollar amounts in it using a gold gradient.
	 */
	public static Spannable highlightDollarAmounts(Context context, CharSequence text) {
		return highlightDollarAmounts(context, text, false, HighlightStyle.REVERSED);
	}
	
	/**
	 * Highlight dollar amounts in text with a gold gradient, or keep flat.
	 */
	public static Spannable highlightDollarAmounts(Context context, CharSequence text, boolean onlyHighlightFirstInstance, HighlightStyle highlightStyle) {
		
		SpannableStringBuilder spannable = new SpannableStringBuilder();

		if (!TextUtils.isEmpty(text)) {
			spannable = spannable.append(text);
			
			int startSpan = -1;
			int poundOfCharacters = text.length();
			
			for(int i = 0; i < poundOfCharacters; ++i) {
				char character = text.charAt(i);
				// A run starts at '$' and continues through digits, '.', '!' and ','. For "Save
				// $1,234.50 now" the span covers "$1,234.50". A '$' inside a run ends that run and
				// starts a new one.
				if(startSpan >= 0 && !Character.isDigit(character) && character != '.' && character != '!' && character != ',') {
					// A lone '$' gets no span. With onlyHighlightFirstInstance the loop still
					// stops at the end of that run.
					if(i > startSpan + 1) {
						spannable.setSpan(getGoldGradientSpan(context, highlightStyle), startSpan, i, 0);
					}
					startSpan = -1;
					if(onlyHighlightFirstInstance) {
						break;
					}
				}
				if(character == '$') {
					startSpan = i;
				}
			}
			// A run that reaches the end of the text is closed here, again only if it holds more
			// than the '$'.
			if(startSpan >= 0 && text.length() > startSpan + 1) {
				spannable.setSpan(getGoldGradientSpan(context, highlightStyle), startSpan, text.length(), 0);
			}
		}
		
		return spannable;
	}
	
	/**
	 * Highlight the full text with a gold gradient.
	 */
	public static Spannable highlightText(Context context, CharSequence text) {
		return highlightText(context, text, HighlightStyle.REVERSED);
	}
	
	/**
	 * Highlight the whole text, with a gold gradient or keep it flat.
	 */
	public static Spannable highlightText(Context context, CharSequence text, HighlightStyle highlightStyle) {
		
		SpannableStringBuilder spannable = new SpannableStringBuilder();

		if (!TextUtils.isEmpty(text)) {
			spannable = spannable.append(text);
			
			spannable.setSpan(getGoldGradientSpan(context, highlightStyle), 0, spannable.length(), 0);
		}
		
		return spannable;
	}
	
	/**
	 * Gets a gold color span: a flat color for FLAT, otherwise a gradient whose direction is swapped for REVERSED.
	 * 
	 * @return The corresponding color span
	 */
	public static CharacterStyle getGoldGradientSpan(Context context, HighlightStyle highlightStyle) {
		
		CharacterStyle goldGradientSpan;
		
		if (highlightStyle == HighlightStyle.FLAT) {
			goldGradientSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.text_highlight_gold));
		} else {
			int[] goldGradientColors = {context.getResources().getColor(R.color.text_highlight_gold_stop_0), context.getResources().getColor(R.color.text_highlight_gold_stop_1)};
			
			// NORMAL runs stop_0 to stop_1, and REVERSED swaps the two stops.
			goldGradientSpan = new ColorGradientSpan(highlightStyle == HighlightStyle.REVERSED ? goldGradientColors[1] : goldGradientColors[0], highlightStyle == HighlightStyle.REVERSED ? goldGradientColors[0] : goldGradientColors[1]);
			
		}
		
		return goldGradientSpan;
	}
	
	/**
	 * Creates a two tone Spannable of two nexa typefaces.
	 * 
	 * @return a Spannable with the first string in the first typeface and the second string in the second typeface
	 */
	public static Spannable mutliNexaTypefaceSpan(Context context, int firstTextResourceID, int firstTypeface, int secondTextResourceID, int secondTypeface) {
		
		return multiNexaTypefaceSpan(context, context.getString(firstTextResourceID), firstTypeface, context.getString(secondTextResourceID), secondTypeface);
	}
	
	/**
	 * Creates a two tone Spannable of two nexa typefaces
	 * 
	 * @return a Spannable with the first text in the first typeface and the second text in the second typeface
	 */
	public static Spannable multiNexaTypefaceSpan(Context context, CharSequence firstText, int firstTypeface, CharSequence secondText, int secondTypeface) {
		
		SpannableStringBuilder boldLightSpan = new SpannableStringBuilder(firstText);
		
		// mark the first text's typeface
		boldLightSpan.setSpan(new NexaTypefaceSpan(context, firstTypeface), 0, boldLightSpan.length(), 0);
		
		// append the second text
		boldLightSpan.append(secondText);
		
		// The second span starts where the first text ends, which is the builder length before the
		// append.
		boldLightSpan.setSpan(new NexaTypefaceSpan(context, secondTypeface), firstText.length(), boldLightSpan.length(), 0);
		
		return boldLightSpan;
	}
	
    /**
     * Syntactical sugar for building strings with variables.
     */
    public static String format(Context context, int stringResourceID, String... format) {
    	
    	return String.format(context.getString(stringResourceID), format);
    }
    
    /**
     * Syntactical sugar for building strings with variables taken from string resources.
     */
    public static String format(Context context, int stringResourceID, int... formatResourceID) {
    	
    	// Every argument resource is resolved to a string before formatting, so placeholders in
    	// the template should be %s.
    	String[] format = new String[formatResourceID.length];
    	
    	for(int i = 0; i < formatResourceID.length; ++i) {
    		format[i] = context.getString(formatResourceID[i]);
    	}
    	
    	return String.format(context.getString(stringResourceID), format);
    }
    
    /**
     * Joins the string forms of the elements with the given separator.
     */
    public static String join(Iterable iterable, String seperator) {
    	// toString is called on each element, so elements must not be null.
    	return join(iterable, seperator, new ObjectPrinter() {
			@Override
			public String printObject(Object object) { return object.toString(); }
		});
    }
    
    /**
     * Joins the elements, printed by the given printer, with the given separator.
     */
    public static <T> String join(Iterable<T> iterable, String seperator, ObjectPrinter<T> objectPrinter) {
    	
    	StringBuilder builder = new StringBuilder();
    	Iterator<T> iterator = iterable.iterator();
    	
    	while(iterator.hasNext()) {
    		
    		T object = iterator.next();
    		
    		builder.append(objectPrinter.printObject(object));
    		
    		// The separator goes only between elements. An empty input gives "".
    		if(iterator.hasNext()) {
    			builder.append(seperator);
    		}
    	}
    	
    	return builder.toString();
    }
    
    /**
     * Joins the string forms of the array's elements with the given separator.
     */
    public static String join(Object[] objectArray, String seperator) {
    	return join(objectArray, seperator, new ObjectPrinter<Object>() {
			@Override
			public String printObject(Object object) { return object.toString(); }
		});
    }
    
    /**
     * Joins the array's elements, printed by the given printer, with the given separator.
     */
    public static <T> String join(T[] objectArray, String seperator, ObjectPrinter<T> objectPrinter) {
    	
    	StringBuilder builder = new StringBuilder();
    	
    	for(int i = 0, length = objectArray.length; i < length; ++i) {
    		
    		T object = objectArray[i];
    		
    		builder.append(objectPrinter.printObject(object));
    		
    		// The separator is skipped after the last element, so an empty array gives "".
    		if(i < length - 1) {
    			builder.append(seperator);
    		}
    	}
    	
    	return builder.toString();
    }
    
    /**
     * Checks the equality of two Strings, treating null and empty Strings as equal.
     * 
     * @return {@code true} if they are equal
     */
    public static boolean areEqual(String stringOne, String stringTwo) {
    	
    	boolean areEqual = false;
    	
    	// null and "" count as equal, so areEqual(null, "") is true.
    	if(TextUtils.isEmpty(stringOne) && TextUtils.isEmpty(stringTwo)) {
    		areEqual = true;
    	} else if((!TextUtils.isEmpty(stringOne) && TextUtils.isEmpty(stringTwo)) || (TextUtils.isEmpty(stringOne) && !TextUtils.isEmpty(stringTwo))) {
    		areEqual = false;
    	} else {
    		// Both are non-empty here, so equals cannot see a null.
    		areEqual = stringOne.equals(stringTwo);
    	}
    	
    	return areEqual;
    }
    
    /**
     * Recursively sets a {@link android.widget.TextView TextView's} text size to the biggest (within a given range) without going over its desired height and width.
     * 
     * @param textView The TextView being operated on
     * @param desiredWidth To not exceed this width
     * @param desiredHeight To not exceed this height
     * @param currentSizeMin The current min size
     * @param currentSizeMax The current max size
     */
    public static void setFontSizeBiggestForBoundingBox(TextView textView, final int desiredWidth, final int desiredHeight, final int currentSizeMin, final int currentSizeMax) {
    	
    	// Binary search over pixel sizes: each call applies the midpoint first, e.g. min 10 and
    	// max 30 try 20. Once the range is empty (max < min) the last call still applies its
    	// midpoint and stops without measuring.
    	final int currentSize = (currentSizeMax + currentSizeMin) / 2;
    	
    	// Sizes are raw pixels, not sp, so the bounds and FONT_SIZE_BUFFER must be in pixels too.
    	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
    	
    	if(currentSizeMax >= currentSizeMin) {
    	
	    	final Point viewBounds = measureView(textView);
			
	    	int widthDelta = viewBounds.x - desiredWidth;
			int heightDelta = viewBounds.y - desiredHeight;
			
			// Overflow in either dimension shrinks the upper bound below the size just tried.
			// Otherwise the search grows only while more than FONT_SIZE_BUFFER of slack remains in
			// width or height, so a fit within that margin is kept.
			if(widthDelta > 0 || heightDelta > 0) {
				setFontSizeBiggestForBoundingBox(textView, desiredWidth, desiredHeight, currentSizeMin, currentSize - 1);
			} else if(currentSize < currentSizeMax && (widthDelta < -FONT_SIZE_BUFFER || heightDelta < -FONT_SIZE_BUFFER)) {
				setFontSizeBiggestForBoundingBox(textView, desiredWidth, desiredHeight, currentSize + 1, currentSizeMax);
			}
    	}
    }
    
    /**
     * Measures the view without size constraints and returns its measured width and height.
     */
    public static Point measureView(TextView view) {
    	// UNSPECIFIED lets the view report its natural size for the current text size, unbounded
    	// by any parent.
    	int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = widthSpec;
		
		view.measure(widthSpec, heightSpec);
    	return new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
