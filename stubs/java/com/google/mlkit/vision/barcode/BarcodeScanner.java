// Stand-in for ML Kit's BarcodeScanner (com.google.android.gms:play-services-mlkit-barcode-scanning): what
// BarcodeScanning.getClient() gives.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner {
    Task<List<Barcode>> process(InputImage image);

    // This stand-in holds nothing to release.
    default void close() {
    }
}
