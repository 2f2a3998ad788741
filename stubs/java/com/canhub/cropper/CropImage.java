// Stand-in for the older static CropImage API of the canhub cropper (com.canhub.android-image-cropper, not served). It replaces
// the CropImage of the served com.vanniktech:android-image-cropper:4.5.0 (same package; the build's classes come before the
// jar) and hands the cropping on to the crop screen (CropImageActivity, a stand-in here too) with that library's CropImageOptions.
package com.canhub.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class CropImage {

    // Keys and error code as the library's crop screen reads and writes them.
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    public static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    public static final String CROP_IMAGE_EXTRA_BUNDLE = "CROP_IMAGE_EXTRA_BUNDLE";
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private CropImage() {
    }

    /**
     * Starts building a crop of the image at uri.
     */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The result the crop screen returned in onActivityResult's data, or null.
     */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : (ActivityResult) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT);
    }

    public static final class ActivityBuilder {

        private final Uri source;
        private final CropImageOptions options = new CropImageOptions();

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        /**
         * Locks the crop window to aspectRatioX:aspectRatioY.
         */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.aspectRatioX = aspectRatioX;
            options.aspectRatioY = aspectRatioY;
            options.fixAspectRatio = true;
            return this;
        }

        /**
         * Opens the crop screen; its result comes back to activity's onActivityResult with
         * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
         */
        public void start(Activity activity) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(CROP_IMAGE_EXTRA_SOURCE, source);
            bundle.putParcelable(CROP_IMAGE_EXTRA_OPTIONS, options);
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(CROP_IMAGE_EXTRA_BUNDLE, bundle);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * The crop screen's result: the cropped image's uri (getUriFilePath) or the error (getError).
     * CropImageActivity creates it with this constructor and returns it as CROP_IMAGE_EXTRA_RESULT.
     */
    public static class ActivityResult extends CropImageView.CropResult implements Parcelable {

        public ActivityResult(Uri originalUri, Uri uriContent, Exception error, float[] cropPoints, Rect cropRect,
                              int rotation, Rect wholeImageRect, int sampleSize) {
            super(null, originalUri, null, uriContent, error, cropPoints, cropRect, wholeImageRect, rotation, sampleSize);
        }

        protected ActivityResult(Parcel in) {
            this(in.readParcelable(Uri.class.getClassLoader()), in.readParcelable(Uri.class.getClassLoader()),
                    (Exception) in.readSerializable(), in.createFloatArray(), in.readParcelable(Rect.class.getClassLoader()),
                    in.readInt(), in.readParcelable(Rect.class.getClassLoader()), in.readInt());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(getOriginalUri(), flags);
            dest.writeParcelable(getUriContent(), flags);
            dest.writeSerializable(getError());
            dest.writeFloatArray(getCropPoints());
            dest.writeParcelable(getCropRect(), flags);
            dest.writeInt(getRotation());
            dest.writeParcelable(getWholeImageRect(), flags);
            dest.writeInt(getSampleSize());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                return new ActivityResult(in);
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
