/*
 * Drives the avatar flow for a host activity: a camera capture, a gallery pick or the Facebook
 * profile picture. Each ends in ActivityCallbacks.onBitmapReady with a path or URL, a width of 300
 * and a source label. Camera and gallery start activities for a result, so the host must pass its
 * onActivityResult calls into onActivityResult here, which routes them by request code. A camera
 * shot is decoded and saved to app storage by SaveBitmapTask. That file, or a gallery path, then
 * goes to PhotoScaleActivity under REQUEST_AVATAR_EDIT, whose result carries the final path and
 * source. mPhotoPath and mImageURI carry the pending shot from startCamera to its result.
 */
package com.beldabex.android.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.beldabex.android.AbstractBaseCoverActivity;
import com.beldabex.android.PhotoScaleActivity;
import com.beldabex.android.R;
import com.beldabex.android.dialog.CoverDialogInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * mActivity serves both to start activities and as the Context for files, toasts and queries, so
 * one instance belongs to one host activity.
 */
public class AvatarManager {

    // request codes
    private static final int REQUEST_CAMERA_IMAGE = 0;

    /**
     * Request codes 0 to 2 are claimed by onActivityResult here, which returns true for them; a
     * host that reuses these numbers for its own requests would have them swallowed.
     */
    private static final int REQUEST_ACTIVITY_LOAD_IMAGE = 1;

    /**
     * Both the camera flow (after SaveBitmapTask) and the gallery flow use this code, so both
     * cropped results come back through one case.
     */
    private static final int REQUEST_AVATAR_EDIT = 2;

    // result code returned by the photo scale activity on failure
    private static final int RESULT_PHOTO_ERROR = 100;

    // media paths
    String mPhotoPath;

    //  image uri
    Uri mImageURI;

    // activity
    AbstractBaseCoverActivity mActivity;

    // callbacks
    ActivityCallbacks mCallbacks;

    public interface ActivityCallbacks {

        /**
         * path is a local file, or for Facebook a URL; nSourceWidth is 300 in every call made
         * here; source is "facebook", or the value returned by the crop screen.
         */
        void onBitmapReady(String path, int nSourceWidth, String source);
    }

    /**
     * constructor
     * @param activity
     */
    public AvatarManager(AbstractBaseCoverActivity activity, ActivityCallbacks callbacks) {
        mActivity = activity;
        mCallbacks = callbacks;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Action Start
    ///////////////////////////////////////////////////////////////////////////


    /**
     * starts the camera
     */
    public void startCamera() {

        // media state
        String state = Environment.getExternalStorageState();

        // The shot goes to the public Pictures directory on external storage, so without mounted
        // storage only a toast is shown and no camera starts.
        if (state.equals(Environment.MEDIA_MOUNTED))  {

            // camera intent
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera-facing extra is added only when CameraUtils.hasFrontFacingCamera returns
            // true.
            if (CameraUtils.hasFrontFacingCamera()) {
                takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            }

            // get the photo path
            String type = Environment.DIRECTORY_PICTURES;
            // The new file name carries the current time in milliseconds, so each capture gets its
            // own file; mPhotoPath and mImageURI both point at it for the result handler.
            File path = Environment.getExternalStoragePublicDirectory(type);

            // create photo file
            File filePhoto = new File(path, "avatar_" + System.currentTimeMillis() + ".jpg");

            // update image path
            mPhotoPath = filePhoto.getPath();

            // get the image uri from the file
            mImageURI = Uri.fromFile(filePhoto);

            // output the photo file to the expected uri
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageURI);

            // start the camera activity
            mActivity.startActivityForResult(takePictureIntent, REQUEST_CAMERA_IMAGE);

        } else {

            // external storage not available
            Toast.makeText(mActivity, "SD card not mounted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * starts the gallery picker to select an image
      */
    public void startGalleryPicker() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");

        // start the gallery picker activity
        mActivity.startActivityForResult(photoPickerIntent, REQUEST_ACTIVITY_LOAD_IMAGE);
    }


    /**
     * loads the facebook image and hands its url to the callbacks
     */
    public void requestPhotoFromFacebook() {

        // get the session
        FacebookUtils.getActiveSession(mActivity, new FacebookUtils.FacebookSessionCallback() {
            // Runs once FacebookUtils has an active session; the me request then fetches the user
            // asynchronously.
            @Override
            public void onSessionActivated(Session session) {

                // get the profile
                Request.newMeRequest(session, new Request.GraphUserCallback() {

                    @Override
                    public void onCompleted(GraphUser user, Response response) {

                        // A null user ends the flow with no callback and no message.
                        if (user != null) {
                            // Skips saving and cropping: the callback gets the Facebook avatar URL
                            // rather than a file path.
                            mCallbacks.onBitmapReady(FacebookUtils.getFacebookAvatarURL(user), 300, "facebook");
                        }
                    }
                }).executeAsync();
            }
        });
    }


    ///////////////////////////////////////////////////////////////////////////
    // Camera Callback
    ///////////////////////////////////////////////////////////////////////////


    public String getCameraPhotoPath() {

        // hold onto the photo path
        String path = mPhotoPath;

        // reset the photo path
        mPhotoPath = null;

        // get the camera image path
        return path;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Activity Result
    ///////////////////////////////////////////////////////////////////////////


    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {

        // facebook
        if (Session.getActiveSession() != null) {
            // Every result is first passed to the active Facebook session, whatever the request
            // code, and the switch below still runs afterwards.
            Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, intent);
        }

        // switch on the request code
        switch (requestCode) {

            // A cancelled capture still returns true, so the host treats the code as handled;
            // mPhotoPath stays set until it is read or replaced.
            case REQUEST_CAMERA_IMAGE: {
                if (resultCode == Activity.RESULT_OK) {
                    // onPhotoCaptured accepts a null intent and then falls back to the saved file
                    // or to mImageURI.
                    onPhotoCaptured(intent);
                }
                return true;
            }

            case REQUEST_ACTIVITY_LOAD_IMAGE: {
                if (resultCode == Activity.RESULT_OK) {

                    // The picked image URI is read from the result data; a null URI ends the flow
                    // without an error message.
                    final Uri selectedImage = intent.getData();

                    if (selectedImage != null) {
                        onPhotoSelected(selectedImage);
                    }
                }
                return true;
            }

            case REQUEST_AVATAR_EDIT: {

                if (resultCode == Activity.RESULT_OK) {

                    // A host that implements CoverDialogInterface is told its dialog closed, with
                    // false, before the callback runs.
                    if (mActivity instanceof CoverDialogInterface) {
                        ((CoverDialogInterface)mActivity).onDialogClose(false);
                    }

                    // result
                    String avatarPath = intent.getStringExtra("EXTRA_IMAGE_PATH");
                    // Path and source come from PhotoScaleActivity under these extra keys and are
                    // passed to the callback as they are.
                    String avatarSource = intent.getStringExtra("EXTRA_IMAGE_SOURCE");

                    // done, show the new image
                    mCallbacks.onBitmapReady(avatarPath, 300, avatarSource);

                } else if (resultCode == RESULT_PHOTO_ERROR) {
                    // RESULT_PHOTO_ERROR (100) is the crop screen's failure code; any other result
                    // that is not OK, such as a cancel, does nothing.
                    mActivity.showErrorMessage(R.string.error_unknown);
                }
                return true;
            }
        }

        // Request codes not listed above return false so the host can handle them itself.
        return false;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////////


    private class SaveBitmapTask extends AsyncTask<Void, Void, File> {

        private Bitmap mBitmap;

        private String mFilePath;

        /**
         * True sends the saved file to PhotoScaleActivity, while false hands it straight to the
         * callback; onPhotoCaptured always passes true.
         */
        private boolean mShouldScaleCrop;

        private String mSource;


        public SaveBitmapTask(Bitmap bitmap, boolean shouldScaleCrop, String source) {
            mBitmap = bitmap;
            mShouldScaleCrop = shouldScaleCrop;
            mSource = source;
        }

        @Override
        protected File doInBackground(Void... voids) {

            try {
                // Saved in the app's private files directory under a name carrying the time, so
                // each save creates a new file.
                File avatarFile = new File(mActivity.getFilesDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
                mFilePath = avatarFile.getPath();

                FileOutputStream out = new FileOutputStream(avatarFile);
                // JPEG at quality 90; this runs in doInBackground, off the main thread.
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();

                // avatar file
                return avatarFile;
            } catch (IOException e) {
                // A write failure becomes a RuntimeException on the background thread, so
                // onPostExecute is not reached.
                throw new RuntimeException(e);
            }
        }

        /**
         * Runs on the main thread, which starts the crop activity; its result returns through
         * REQUEST_AVATAR_EDIT.
         */
        @Override
        protected void onPostExecute(File avatarFile) {

            // start scale crop activity to crop the image
            if (mShouldScaleCrop) {

                // to perform callback
                Intent intent = PhotoScaleActivity.callMe(mActivity, avatarFile.getPath(), mSource);

                // start the crop activity
                mActivity.startActivityForResult(intent, REQUEST_AVATAR_EDIT);

            } else {

                // done, show the new image
                mCallbacks.onBitmapReady(avatarFile.getPath(), 300, mSource);
            }
        }
    }


    /**
     * Builds the bitmap from the first source that works: the file the camera wrote at mPhotoPath,
     * then a bitmap in the result's "data" extra, then the content behind mImageURI.
     */
    private void onPhotoCaptured(Intent intent) {

        // trying using the file path first
        File file = null;
        // Reading the path also clears mPhotoPath, so a second result for the same shot finds no
        // file path.
        String path = getCameraPhotoPath();
        if (path != null) {
            file = new File(path);
        }

        Bitmap bitmap = null;

        // use the local file if it exists
        if (file != null && file.exists()) {
            // Decoded with sampling against a 700 by 700 bound, then passed with the file path to
            // BitmapUtils.rotateBitmap.
            bitmap = BitmapUtils.decodeSampledBitmapFromPath(path, 700, 700);

            bitmap = BitmapUtils.rotateBitmap(path, bitmap);

        } else if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("data")) {

            Bundle extras = intent.getExtras();
            bitmap = (Bitmap) extras.get("data");

        } else {

            // try to load the bitmap from uri
            bitmap = getBitmapFromUri(mActivity, mImageURI);
        }

        // When all three sources fail, an error message is shown and no save task starts.
        if (bitmap == null) {
            mActivity.showErrorMessage(R.string.error_unknown);
            return;
        }

        // THREAD_POOL_EXECUTOR runs the save alongside other AsyncTasks instead of queueing it on
        // the serial default executor.
        new SaveBitmapTask(
                bitmap,
                true,
                "camera").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onPhotoSelected(Uri selectedImage) {

        String selectedPath = selectedImage.toString();
        if (selectedPath.startsWith("content://media/")) {

            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // look up the file path in the media store
            if (mActivity != null) {

                Cursor cursor = mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor != null) {
                    // With no row returned, selectedPath keeps the URI string.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        selectedPath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
            }
        }

        // An empty path, such as a null DATA value, shows an error instead of opening the crop
        // screen.
        if (!TextUtils.isEmpty(selectedPath)) {

            // to perform callback
            Intent intent = PhotoScaleActivity.callMe(mActivity, selectedPath, "gallery");

            // start the crop activity
            mActivity.startActivityForResult(intent, REQUEST_AVATAR_EDIT);
        } else {

            // show error
            mActivity.showErrorMessage(R.string.error_unknown);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Util
    ///////////////////////////////////////////////////////////////////////////


    public static Bitmap getBitmapFromUri(Activity activity, Uri imageURI) {

        // bitmap
        Bitmap bitmap = null;

        // must have an activity
        if (activity != null) {

            // resolve the content
            ContentResolver cr = activity.getContentResolver();

            // must have a resolver
            if (cr != null) {
                // Any exception from reading the image is printed and caught, leaving bitmap null;
                // the callers in this class check for null.
                try {

                    // notify the change
                    cr.notifyChange(imageURI, null);

                    // get the bitmap
                    bitmap = MediaStore.Images.Media.getBitmap(cr, imageURI);

                } catch (Exception e) {

                    // error -- logging
                    e.printStackTrace();
                }
            }

        }

        // the bitmap
        return bitmap;
    }

    /**
     * Loads the image behind the URI and saves it again as a JPEG at quality 80 in the app's files
     * directory, returning that new file's path, or null when loading or writing fails.
     */
    public static String getRealPathFromURI(Activity activity, Uri contentUri) {

        String path = null;

        // load the bitmap behind the uri
        Bitmap bitmap = getBitmapFromUri(activity, contentUri);

        if (bitmap != null) {

            File avatarFile = new File(activity.getFilesDir(), "scaledAvatar_" + System.currentTimeMillis() + ".jpg");

            try {

                FileOutputStream out = new FileOutputStream(avatarFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();

                // path is set only after the stream has closed without error, so a failed write
                // leaves it null.
                path = avatarFile.getPath();
            } catch (IOException e) {}
        }

        // return the path
        return path;
    }
}
