package com.beldabex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows one image that the user moves with a finger, scales with a pinch and turns a quarter at a
 * time with rotateImage. takeScreenshot returns what the view shows.
 */
public class PhotoSortrView extends View {

    private Drawable mImage;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mLastX;
    private float mLastY;

    public PhotoSortrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    /**
     * Shows the image centred, scaled so it covers the whole view.
     */
    public void addImage(Drawable image) {
        mImage = image;
        int width = image.getIntrinsicWidth();
        int height = image.getIntrinsicHeight();
        mImage.setBounds(0, 0, width, height);

        float scale = Math.max((float) getWidth() / width, (float) getHeight() / height);
        mMatrix.reset();
        mMatrix.postTranslate(-width / 2.0f, -height / 2.0f);
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(getWidth() / 2.0f, getHeight() / 2.0f);
        invalidate();
    }

    /**
     * Turns the image a quarter clockwise around the view's centre.
     */
    public void rotateImage() {
        mMatrix.postRotate(90, getWidth() / 2.0f, getHeight() / 2.0f);
        invalidate();
    }

    /**
     * Draws what the view shows into a new bitmap of the view's size.
     */
    public Bitmap takeScreenshot() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only one finger drags; a pinch scales through the detector instead.
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    invalidate();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(remaining);
                mLastY = event.getY(remaining);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImage != null) {
            canvas.save();
            canvas.concat(mMatrix);
            mImage.draw(canvas);
            canvas.restore();
        }
    }
}
