// Stand-in for ML Kit's BarcodeScanning (com.google.android.gms:play-services-mlkit-barcode-scanning), whose decoder is
// native Android code: its scanner hands the luminance of a camera frame to ZXing (com.google.zxing:core).
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner() {
            @Override
            public Task<List<Barcode>> process(InputImage image) {
                try {
                    // Only a media-image InputImage is read and its rotation is ignored, so a
                    // bitmap or byte-buffer image gives null and the task fails, where ML Kit
                    // decodes all these inputs; the task is also already complete on return.
                    return Tasks.forResult(decode(image.getMediaImage()));
                } catch (RuntimeException e) {
                    return Tasks.forException(e);
                }
            }
        };
    }

    /** Decodes the luminance (Y) plane of a YUV_420_888 camera image. */
    private static List<Barcode> decode(Image image) {
        ByteBuffer y = image.getPlanes()[0].getBuffer();
        byte[] luminance = new byte[y.remaining()];
        y.get(luminance);
        int rowStride = image.getPlanes()[0].getRowStride();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, rowStride, luminance.length / rowStride, 0, 0,
                image.getWidth(), image.getHeight(), false);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            Rect box = null;
            for (ResultPoint p : result.getResultPoints()) {
                if (box == null) {
                    box = new Rect((int) p.getX(), (int) p.getY(), (int) p.getX(), (int) p.getY());
                }
                box.union((int) p.getX(), (int) p.getY());
            }
            // At most one barcode per frame is returned, where ML Kit lists every barcode it
            // finds.
            return Collections.singletonList(new Barcode(format(result.getBarcodeFormat()), result.getText(), box));
        } catch (NotFoundException e) {
            return Collections.emptyList();
        }
    }

    private static int format(com.google.zxing.BarcodeFormat format) {
        switch (format) {
            case AZTEC: return Barcode.FORMAT_AZTEC;
            case CODABAR: return Barcode.FORMAT_CODABAR;
            case CODE_39: return Barcode.FORMAT_CODE_39;
            case CODE_93: return Barcode.FORMAT_CODE_93;
            case CODE_128: return Barcode.FORMAT_CODE_128;
            case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
            case EAN_8: return Barcode.FORMAT_EAN_8;
            case EAN_13: return Barcode.FORMAT_EAN_13;
            case ITF: return Barcode.FORMAT_ITF;
            case PDF_417: return Barcode.FORMAT_PDF417;
            case QR_CODE: return Barcode.FORMAT_QR_CODE;
            case UPC_A: return Barcode.FORMAT_UPC_A;
            case UPC_E: return Barcode.FORMAT_UPC_E;
            default: return Barcode.FORMAT_UNKNOWN;
        }
    }
}
