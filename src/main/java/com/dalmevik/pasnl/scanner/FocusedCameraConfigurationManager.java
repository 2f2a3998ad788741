/*
 * Camera configuration that asks for continuous-picture focus first, then auto, then macro,
 * passing the device's supported focus modes and these choices in that order to the inherited
 * findSettableValue.
 */
package com.dalmevik.pasnl.scanner;

import android.content.Context;
import android.hardware.Camera;

import com.jwetherell.quick_response_code.camera.CameraConfigurationManager;

public class FocusedCameraConfigurationManager extends CameraConfigurationManager {
    public FocusedCameraConfigurationManager(Context context) {
        super(context);
    }

    @Override
    protected String getFocusMode(Camera.Parameters parameters) {
        return findSettableValue(parameters.getSupportedFocusModes(),
                "continuous-picture", Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO);
    }
}
