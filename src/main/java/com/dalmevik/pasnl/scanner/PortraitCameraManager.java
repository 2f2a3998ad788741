/*
 * Camera manager that rotates the preview 90 degrees for portrait display. startPreview does
 * nothing without a camera or while a preview is running, and sets the inherited previewing flag.
 */
package com.dalmevik.pasnl.scanner;

import android.content.Context;
import android.hardware.Camera;

import com.jwetherell.quick_response_code.camera.CameraManager;

public class PortraitCameraManager extends CameraManager {
    public PortraitCameraManager(Context context) {
        super(context);
    }

    @Override
    public void startPreview() {
        Camera theCamera = getCamera();
        if (theCamera != null && !previewing) {
            theCamera.setDisplayOrientation(90);
            theCamera.startPreview();
            previewing = true;
        }
    }
}
