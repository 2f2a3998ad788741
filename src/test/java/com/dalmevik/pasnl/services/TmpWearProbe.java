package com.dalmevik.pasnl.services;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import com.google.android.gms.wearable.MessageEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class TmpWearProbe {
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        WearableService s = Robolectric.buildService(WearableService.class).create().get();
        s.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return "/cards"; }
            public byte[] getData() { return new byte[0]; }
            public String getSourceNodeId() { return "watch"; }
        });
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
    }
}
