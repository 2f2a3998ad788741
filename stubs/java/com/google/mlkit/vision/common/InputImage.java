// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), part of ML Kit's native-backed vision engine:
// a camera image for the stand-in BarcodeScanning (which reads frames as they come, unrotated).
package com.google.mlkit.vision.common;

import android.media.Image;

public class InputImage {
    private final Image mImage;

    private InputImage(Image image) {
        mImage = image;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image);
    }

    public Image getMediaImage() {
        return mImage;
    }
}
