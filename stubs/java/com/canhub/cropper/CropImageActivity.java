// Stand-in for the cropper's crop screen (com.canhub.cropper.CropImageActivity of com.vanniktech:android-image-cropper),
// whose image loading asks the device's GPU (EGL) for its largest texture, which can't be had here. It takes the crop
// window the screen opens with, the largest centred one of the asked aspect ratio, crops the image to it, and returns the
// cropped file as the screen does (CropImage.ActivityResult under CROP_IMAGE_EXTRA_RESULT).
package com.canhub.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE);
        Uri source = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        CropImageOptions options = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        Rect whole = null, window = null;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            whole = new Rect(0, 0, image.getWidth(), image.getHeight());
            int width = whole.width(), height = whole.height();
            if (options.fixAspectRatio) {
                width = Math.min(width, height * options.aspectRatioX / options.aspectRatioY);
                height = Math.min(height, width * options.aspectRatioY / options.aspectRatioX);
            }
            int left = (whole.width() - width) / 2, top = (whole.height() - height) / 2;
            window = new Rect(left, top, left + width, top + height);
            File cropped = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(cropped)) {
                Bitmap.createBitmap(image, left, top, width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            float[] corners = {left, top, left + width, top, left + width, top + height, left, top + height};
            finish(RESULT_OK, new CropImage.ActivityResult(source, Uri.fromFile(cropped), null, corners, window, 0, whole, 1));
        } catch (Exception e) {
            finish(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new CropImage.ActivityResult(source, null, e, new float[0], window, 0, whole, 1));
        }
    }

    private void finish(int resultCode, CropImage.ActivityResult result) {
        setResult(resultCode, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        finish();
    }
}
