/*
 * Camera screen that starts the back camera on resume, disables the shutter while a photo is being
 * captured and returns the captured file's absolute path to the caller with RESULT_OK.
 */
package com.dalmevik.pasnl.activities;

import android.content.Intent;
import android.widget.Button;

import java.io.File;

public class CameraActivity extends AbstractCameraActivity
{
    /**
     * Key of the result extra that holds the absolute path.
     */
    public final static String EXTRA_FILENAME = "file";
    protected Button mShutter;

    @Override
    protected void onResume()
    {
        super.onResume();
        cameraStart(mCameraIdBack);
    }

    @Override
    protected int getPhotoWidth()
    {
        return 480;
    }

    @Override
    protected int getPhotoHeight()
    {
        return 320;
    }

    @Override
    protected void onCameraStarted()
    {
    }

    @Override
    protected void onCameraStopped()
    {
    }

    @Override
    protected void onCameraCapturing()
    {
        // Blocks further shutter taps while capturing; nothing here re-enables it, as a capture
        // ends with finish().
        mShutter.setEnabled(false);
    }

    @Override
    protected void onCameraCaptured(File filename)
    {
        Intent data = new Intent();
        data.putExtra(EXTRA_FILENAME, filename.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }
}
