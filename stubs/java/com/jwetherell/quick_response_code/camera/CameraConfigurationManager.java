// Stand-in for jwetherell's quick_response_code CameraConfigurationManager (not served): chooses the camera's focus mode.
package com.jwetherell.quick_response_code.camera;

import android.content.Context;
import android.hardware.Camera;

import java.util.Collection;

public class CameraConfigurationManager {

    protected final Context context;

    public CameraConfigurationManager(Context context) {
        this.context = context;
    }

    protected String getFocusMode(Camera.Parameters parameters) {
        return findSettableValue(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * The first of the desired values that the camera supports, or null.
     */
    protected static String findSettableValue(Collection<String> supportedValues, String... desiredValues) {
        if (supportedValues != null) {
            for (String desired : desiredValues) {
                if (supportedValues.contains(desired)) {
                    return desired;
                }
            }
        }
        return null;
    }
}
