// Stand-in for ML Kit's Barcode (com.google.android.gms:play-services-mlkit-barcode-scanning), whose instances only ML Kit's
// native decoder can make: a barcode found by the stand-in BarcodeScanning, with ML Kit's format numbers.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

public class Barcode {
    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    private final int mFormat;
    private final String mRawValue;
    private final Rect mBoundingBox;

    public Barcode(int format, String rawValue, Rect boundingBox) {
        mFormat = format;
        mRawValue = rawValue;
        mBoundingBox = boundingBox;
    }

    public int getFormat() {
        return mFormat;
    }

    public String getRawValue() {
        return mRawValue;
    }

    public Rect getBoundingBox() {
        return mBoundingBox;
    }
}
