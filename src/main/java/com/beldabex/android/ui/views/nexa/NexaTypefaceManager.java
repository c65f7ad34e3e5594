/*
 * Loads and caches Typeface objects built from font assets, keyed by an integer attribute value.
 * obtaintTypeface looks the value up in a static SparseArray and, on a miss, calls createTypeface
 * to load the matching file under fonts/ and stores the result, so later requests for the same
 * value reuse that object. Values 0 to 15 map to asset files; any other value throws
 * IllegalArgumentException.
 */
package com.beldabex.android.ui.views.nexa;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

public class NexaTypefaceManager {

    /**
     * Public and not final, so it can be reassigned; its value 8 selects fonts/Nexa-Light.otf in
     * createTypeface.
     */
    public static int DEFAULT = 8;
    /**
     * The initial capacity of 20 exceeds the 16 values createTypeface accepts; entries are never
     * removed, so cached typefaces live as long as the class.
     */
    private static final SparseArray<Typeface> mTypefaces = new SparseArray<Typeface>(20);

    /**
     * Obtains an instance of a typeface for use by TextView, for example.
     *
     * @param context The context to utilize in order to obtain the typeface
     * @param typefaceValue The value of the `typeface` attribute
     * @return An instance of the typeface
     */
    public static Typeface obtaintTypeface(Context context, int typefaceValue) throws IllegalArgumentException {
        // Example: the first call with 2 loads fonts/Nexa-Bold.otf and stores it under key 2;
        // later calls with 2 return that same object without touching the assets.
        Typeface typeface = mTypefaces.get(typefaceValue);

        if(typeface == null) {
            typeface = createTypeface(context, typefaceValue);
            mTypefaces.put(typefaceValue, typeface);
        }

        return typeface;
    }

    private static Typeface createTypeface(Context context, int typefaceValue) throws IllegalArgumentException {
        Typeface typeface;
        // Each even value is an upright style and the next odd value is the italic of the same
        // weight, for example 4 for Book and 5 for Book-Italic.
        switch (typefaceValue) {
            case 0:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Black.otf");
                break;
            case 1:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Black-Italic.otf");
                break;
            case 2:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Bold.otf");
                break;
            case 3:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Bold-Italic.otf");
                break;
            case 4:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Book.otf");
                break;
            case 5:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Book-Italic.otf");
                break;
            case 6:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Heavy.otf");
                break;
            case 7:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Heavy-Italic.otf");
                break;
            case 8:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Light.otf");
                break;
            case 9:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Light-Italic.otf");
                break;
            case 10:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Regular.otf");
                break;
            case 11:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Regular-Italic.otf");
                break;
            case 12:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Thin.otf");
                break;
            case 13:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Thin-Italic.otf");
                break;
            case 14:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-XBold.otf");
                break;
            case 15:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-XBold-Italic.otf");
                break;
            default:
                // Thrown before anything is put in the cache, so an unknown value leaves the cache
                // unchanged and fails again on every call.
                throw new IllegalArgumentException("Unknown `typeface` attribute value " + typefaceValue);
        }
        return typeface;
    }
}
