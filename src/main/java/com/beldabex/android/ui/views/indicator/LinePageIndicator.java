package com.beldabex.android.ui.views.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one short line per page of a ViewPager, the current page's line in the selected colour,
 * centred in the view. It listens to the pager itself and passes each page callback on to the
 * listener set with setOnPageChangeListener.
 */
public class LinePageIndicator extends View implements PageIndicator {

    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private float mLineWidth;
    private float mGapWidth;
    private boolean mHasOffset;

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedColor(int selectedColor) {
        mPaintSelected.setColor(selectedColor);
        invalidate();
    }

    public void setUnselectedColor(int unselectedColor) {
        mPaintUnselected.setColor(unselectedColor);
        invalidate();
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
        invalidate();
    }

    /**
     * Sets the thickness of the lines. A stroke as wide as the line draws a square.
     */
    public void setStrokeWidth(float strokeWidth) {
        mPaintSelected.setStrokeWidth(strokeWidth);
        mPaintUnselected.setStrokeWidth(strokeWidth);
        requestLayout();
        invalidate();
    }

    public void setGapWidth(float gapWidth) {
        mGapWidth = gapWidth;
        invalidate();
    }

    /**
     * With an offset the pager's last page, which only closes the pager, gets no line of its own.
     */
    public void setHasOffset(boolean hasOffset) {
        mHasOffset = hasOffset;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    /**
     * Moves the pager to the given page.
     */
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(mPaintSelected.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount() - (mHasOffset ? 1 : 0);
        if (count <= 0) {
            return;
        }

        float totalWidth = count * mLineWidth + (count - 1) * mGapWidth;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2.0f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f;

        for (int i = 0; i < count; i++) {
            float startX = left + i * (mLineWidth + mGapWidth);
            canvas.drawLine(startX, y, startX + mLineWidth, y, i == mCurrentPage ? mPaintSelected : mPaintUnselected);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
