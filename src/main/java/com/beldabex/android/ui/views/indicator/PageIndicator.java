/*
 * A ViewPager page-change listener type that adds no methods of its own.
 */
package com.beldabex.android.ui.views.indicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener{

}
