package com.dalmevik.pasnl.activities;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class TmpScanProbe {
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ScanActivity_ a = Robolectric.buildActivity(ScanActivity_.class).setup().get();
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        System.out.println("camera=" + a.camera + " finishing=" + a.isFinishing());
        try { com.google.mlkit.vision.barcode.BarcodeScanning.getClient(); System.out.println("client ok"); } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
