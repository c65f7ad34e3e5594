/*
 * Lets the user position and rotate a photo, then saves the framed result as a new avatar image.
 * Loading is deferred until the first layout pass so the view's measured width is known.
 * BitmapLoadTask then decodes the file or URI from "EXTRA_IMAGE_PATH" off the UI thread and hands
 * the bitmap to PhotoSortrView. saveAvatar works only after a successful load: it writes a
 * screenshot of the view as a JPEG and returns its path and the original source with RESULT_OK. A
 * failed decode returns result code 100 instead, after keeping the loading screen visible for at
 * least 600 ms.
 */
package com.beldabex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.stubs.CoverActionBarStub;
import com.beldabex.android.ui.PhotoSortrView;
import com.beldabex.android.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoScaleActivity extends AbstractBaseActivity {
    private PhotoSortrView mPhotoSortr;
    private View mLoadingView;
    /**
     * Set only after a successful load; saveAvatar does nothing until it is true.
     */
    private boolean mPhotoLoaded;
    /**
     * Start of loading, used to keep the failure path on screen for at least 600 ms.
     */
    private long mStartLoadTime;

    CoverActionBarStub vActionBar;

    /**
     * Decodes in doInBackground and uses publishProgress to reveal the loading view on the UI
     * thread when the source is remote.
     */
    private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            String path = params[0];
            Bitmap result;
            // Target size is the smaller of 640 and the view width, e.g. a 480 px view gives 480
            // and a 1080 px view gives 640, passed as both width and height bounds.
            int potentialWidth = 640;
            if (mPhotoSortr.getMeasuredWidth() <= potentialWidth) {
                potentialWidth = mPhotoSortr.getMeasuredWidth();
            }
            if (path.startsWith("content://") || path.startsWith("http")) {  // we won't know the size of the photo until we decode it,
                // so we'll assume here it's a big one and show a proper loading indicator.
                publishProgress();
                result = BitmapUtils.decodeSampledBitmapFromURI(PhotoScaleActivity.this, Uri.parse(path), potentialWidth, potentialWidth);
            }
            else {
                // Local paths skip the loading indicator.
                result = BitmapUtils.decodeSampledBitmapFromPath(path, potentialWidth, potentialWidth);
            }
            // Rotation is skipped on a failed decode, and onPostExecute takes the failure path.
            if (result == null) {
                return null;
            }

            result = BitmapUtils.rotateBitmap(path, result);
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                Runnable doDone = new Runnable() {
                    @Override
                    public void run() {
                        // There should be some feedback in the UI for when an error occured.
                        setResult(100);
                        onBackPressed();
                    }
                };
                // Keep the loading screen up for at least 600ms before leaving
                long delay = 600L - (System.currentTimeMillis() - mStartLoadTime);
                // E.g. a failure 200 ms after start waits 400 ms more; one after 700 ms gives -100
                // and leaves at once.
                if (delay > 0) {
                    new Handler().postDelayed(doDone, delay);
                }
                else {
                    doDone.run();
                }
            }
            else {
                // Fades only if the view was shown; the listener sets it GONE at the end so it
                // drops out of layout.
                if (mLoadingView.getVisibility() == View.VISIBLE) {
                    mLoadingView.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mLoadingView.setVisibility(View.GONE);
                        }
                    });
                }
                mPhotoSortr.addImage(new BitmapDrawable(getResources(), result));
                mPhotoSortr.invalidate();
                // Enables saveAvatar.
                mPhotoLoaded = true;
            }
        }
    }

    /**
     * Returns the intent instead of starting it, since this activity reports back through
     * setResult.
     */
    public static Intent callMe(Context context, String imageUrl, String source) {
        Intent intent = new Intent(context, PhotoScaleActivity.class);
        intent.putExtra("EXTRA_IMAGE_PATH", imageUrl);
        intent.putExtra("EXTRA_IMAGE_SOURCE", source);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vActionBar = new CoverActionBarStub(this, findViewById(R.id.actionBar)).setTitle(R.string.avatar_edit).hideDivider();
        vActionBar.addImageAction(R.drawable.transparent_button_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhotoSortr.rotateImage();
            }
        });
        mPhotoSortr = (PhotoSortrView) findViewById(R.id.photoSortr);
        mLoadingView = findViewById(R.id.mainLoading);
        // The spinner is made visible, but the loading view itself appears only when
        // BitmapLoadTask publishes progress.
        mLoadingView.findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);
        mStartLoadTime = System.currentTimeMillis();
        ViewTreeObserver vto = mPhotoSortr.getViewTreeObserver();
        // Loading waits for the first global layout so getMeasuredWidth is non-zero; the listener
        // removes itself so the task runs once. If there is no observer, nothing is loaded.
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    mPhotoSortr.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    new BitmapLoadTask().execute(getIntent().getStringExtra("EXTRA_IMAGE_PATH"));
                }
            });
        }
    }

    @Override
    public int getLayoutResourceID() {
        return R.layout.photo_scale;
    }

    @Override
    public ActivityAnimationStyle getAnimationStyle() {
        return ActivityAnimationStyle.SlideSideways;
    }

    /**
     * Taps before a photo has loaded are ignored.
     */
    public void saveAvatar(View save) {
        if (mPhotoLoaded) {
            // The timestamp gives each save a new file name inside app-private storage.
            File imageFile = new File(getFilesDir(), "scaledAvatar_" + System.currentTimeMillis() + ".jpg");
            Bitmap output;
            FileOutputStream stream;
            try {
                output = mPhotoSortr.takeScreenshot();
                stream = new FileOutputStream(imageFile);
                // JPEG at quality 80.
                output.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                stream.close();
            }
            catch (IOException e) {
                // Write failures surface as an unchecked exception.
                throw new RuntimeException(e);
            }
            Intent intent = new Intent();
            intent.putExtra("EXTRA_IMAGE_PATH", imageFile.getPath());
            // The source is passed through unchanged from the launching intent.
            intent.putExtra("EXTRA_IMAGE_SOURCE", getIntent().getStringExtra("EXTRA_IMAGE_SOURCE"));
            super.setResult(RESULT_OK, intent);
            onBackPressed();
        }
    }
}
