/*
 * Base for splash screens that show a swipeable intro tour before handing over to a subclass
 * through onboardingDone. onCreate either builds the pager, its line indicator, a Next button and
 * a black fade overlay, or goes straight to onboardingDone when the intro is not to be shown. When
 * scrolling settles on the last page, the tour is hidden and onboardingDone runs, and mShowIntro
 * is saved with the instance state so a recreated screen does not replay it.
 */
package com.beldabex.android;

import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.beldabex.android.fragments.AbstractBaseFragment;
import com.beldabex.android.ui.adapters.IntroPagerAdapter;
import com.beldabex.android.ui.views.DrawableCallback;
import com.beldabex.android.ui.views.indicator.LinePageIndicator;

public abstract class OnboardingActivity<F extends AbstractBaseFragment> extends AbstractPlayServicesLocationActivity<F> implements ViewPager.OnPageChangeListener {

	protected ViewPager mPager;
    protected View mIndicatorContainer;
	protected View mFadeView;
	protected ColorDrawable mBGDrawable;
	protected View vIntroContainer;
    protected View mPagerBackground;
	protected IntroPagerAdapter mAdapter;
	/**
	 * True until the tour settles on its last page; saved under arg_show_intro so that a restored
	 * screen can skip the intro.
	 */
	protected boolean mShowIntro = true;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		if (savedInstanceState != null) {
			mShowIntro = savedInstanceState.getBoolean("arg_show_intro", true);
		}

		if (mShowIntro) {
			vIntroContainer = findViewById(R.id.activity_splash_intro_container);
			vIntroContainer.setVisibility(View.VISIBLE);

            mIndicatorContainer = findViewById(R.id.activity_splash_indicator_container);
            mPagerBackground = findViewById(R.id.activity_splash_background);

            final int screenWidth = getScreenWidth();

			mAdapter = new IntroPagerAdapter(this, getPagerStyle());
			mPager = (ViewPager) findViewById(R.id.pager);
			mPager.setAdapter(mAdapter);
            mPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View view, float position) {
                    // Only the page view whose id is 101 drives these effects. position is
                    // negative while that page moves left, so absolute is the pixel distance it
                    // has travelled; e.g. position -0.5 on a 1080 px screen gives -540 px and an
                    // alpha of round(127.5) = 128.
                    if (view.getId() == 101) {
                        float absolute = position * screenWidth;
                        if (absolute <= 0) {
                            mIndicatorContainer.setTranslationX(absolute);
                            mPagerBackground.setTranslationX(absolute);
                            final float v = 255.0f * (1.0f - Math.abs(position));
                            final int alpha = Math.round(v);
                            mBGDrawable.setAlpha(alpha);
                        } else if (mIndicatorContainer.getTranslationX() != 0.0f) {
                            mIndicatorContainer.setTranslationX(0.0f);
                            mPagerBackground.setTranslationX(0.0f);
                        }
                    }
                }
            });

			final LinePageIndicator mIndicator = (LinePageIndicator) findViewById(R.id.indicator);
			final float density = getResources().getDisplayMetrics().density;

			mIndicator.setGapWidth(10.0f * density);
			mIndicator.setStrokeWidth(10.0f * density);
			mIndicator.setHasOffset(true);
			mIndicator.setLineWidth(10.0f * density);
			mIndicator.setSelectedColor(getResources().getColor(android.R.color.white));
			mIndicator.setUnselectedColor(getResources().getColor(R.color.cover_green_dark));
			mIndicator.setViewPager(mPager);
			mIndicator.setOnPageChangeListener(this);

			findViewById(R.id.activity_splash_tour_next).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Advances one page but stays on the last: with 4 pages and current item 3,
					// nPage becomes 4, 4 <= 4, so it falls back to 3. The move goes through the
					// indicator, which is bound to mPager.
					final int nCount = mPager.getAdapter().getCount();
					int nPage = mPager.getCurrentItem();
					++nPage;
					if (nCount <= nPage) {
						nPage = mPager.getCurrentItem();
					}
					mIndicator.setCurrentItem(nPage);
				}
			});

			DrawableCallback drawableCallback = new DrawableCallback();
			drawableCallback.setContainer(mFadeView);

			// Starts fully opaque black; the page transformer lowers its alpha as the first page
			// slides away.
			mBGDrawable = new ColorDrawable(0xff000000);
			mBGDrawable.setAlpha(255);
			mBGDrawable.setCallback(drawableCallback);

			mFadeView = findViewById(R.id.activity_splash_bg);
			mFadeView.setBackgroundDrawable(mBGDrawable);
			mFadeView.setVisibility(View.VISIBLE);
		} else {
			onboardingDone();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("arg_show_intro", mShowIntro);
	}

	@Override
	public void onPageScrollStateChanged(final int currentItem) {
		// Coming to rest on the last page ends the tour: the views are hidden, mShowIntro is
		// cleared so a saved state skips the intro, then the subclass takes over.
		if (currentItem == ViewPager.SCROLL_STATE_IDLE) {
			if (mAdapter.getCount() - 1 == mPager.getCurrentItem()) {
				vIntroContainer.setVisibility(View.GONE);
				mFadeView.setVisibility(View.GONE);
				mShowIntro = false;
				onboardingDone();
			}
		}
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {}

	@Override
	public void onPageSelected(final int position) {}

	/**
	 * Called when the tour ends on its last page, or straight from onCreate when the intro is not
	 * shown.
	 */
	protected abstract void onboardingDone();

	/**
	 * Subclasses may override this to choose which pages the adapter shows; the default is ALL.
	 */
	protected IntroPagerAdapter.PagerStyle getPagerStyle() {
		return IntroPagerAdapter.PagerStyle.ALL;
	}

    private int getScreenWidth() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }
}
