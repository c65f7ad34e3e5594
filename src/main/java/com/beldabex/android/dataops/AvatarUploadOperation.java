package com.beldabex.android.dataops;

import android.content.Context;
import android.text.TextUtils;

import com.beldabex.android.data.Customer;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Uploads a new avatar for the cached customer: asks the server for the upload form, posts the
 * image to it, then tells the server the new file name, which refreshes the cached user.
 */
public class AvatarUploadOperation extends CoverOperation {

    private String mSource;
    private String mFilePath;
    private boolean mHadAvatar;

    /**
     * The path is a local image file, or the URL of an image (the Facebook avatar), which is
     * downloaded first. The size is the image's width.
     */
    public AvatarUploadOperation(Context context, String source, String filePath, int size) {
        super(context);
        mSource = source;
        mFilePath = filePath;
    }

    @Override
    public void doOperation() throws Exception {
        Customer customer = NetworkCalls.checkUserInfoLoaded(getContext()).customer;
        mHadAvatar = !TextUtils.isEmpty(customer.avatarUrl);

        File imageFile = getImageFile();
        try {
            JSONObject form = NetworkCalls.userUploadAvatar(getContext(), customer, imageFile.getPath());
            String key = form.getString("key");
            NetworkCalls.uploadAvatarMultipart(form.getString("url"), key, form.getString("AWSAccessKeyId"),
                    form.getString("policy"), form.getString("signature"), form.getString("Secure"),
                    form.getString("acl"), form.getString("Content-Type"), imageFile);
            NetworkCalls.userUpdateAvatarFilename(getContext(), key);
        } finally {
            if (mFilePath.startsWith("http://") || mFilePath.startsWith("https://")) {
                imageFile.delete();
            }
        }
    }

    private File getImageFile() throws Exception {
        if (!mFilePath.startsWith("http://") && !mFilePath.startsWith("https://")) {
            return new File(mFilePath);
        }
        File imageFile = File.createTempFile("avatar", ".jpg", getContext().getCacheDir());
        try {
            InputStream in = new URL(mFilePath).openStream();
            OutputStream out = new FileOutputStream(imageFile);
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (Exception e) {
            imageFile.delete();
            throw e;
        }
        return imageFile;
    }

    @Override
    public void onOperationSuccess() {
        TrackingUtils.avatarUpdated(mSource, mHadAvatar);
    }

    @Override
    public String getBroadcastKey() {
        return "USER_AVATAR_UPDATED";
    }
}
