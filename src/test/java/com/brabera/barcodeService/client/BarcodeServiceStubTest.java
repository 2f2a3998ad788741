/*
 * Drives BarcodeServiceStub under Robolectric against a real BeamingService, reached through a
 * binder that forwards raw transactions as if from another app, and records every listener
 * callback as a string in `heard`. Each test installs a package with a chosen version code, maps
 * the service action to that binder, then calls onStart and idles the main looper so the bind
 * result is delivered. The "barbeam" system service is registered before every test; removing it
 * is one of the failures checked. Tests compare the whole callback list, so both the order and the
 * number of callbacks matter.
 */
package com.brabera.barcodeService.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.brabera.barcodeService.BeamingService;
import com.brabera.barcodeService.service.MetaData;
import com.brabera.util.barcode.BarCode;
import com.brabera.util.brabera.BraberaGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeServiceStubTest {

    /**
     * Package and action must match the intent the stub binds with, because install registers the
     * binder for exactly this pair.
     */
    private static final String PACKAGE = "com.brabera.barcodeService";
    private static final String ACTION = "com.brabera.service.BarcodeService";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    private final BarcodeServiceListener listener = new BarcodeServiceListener() {
        public void onServiceConnected() { heard.add("connected"); }
        public void onServiceDisconnected() { heard.add("disconnected"); }
        // The cast requires connection failures to arrive as BarcodeServiceException; only the
        // code is logged, not the message.
        public void onServiceConnectionException(Exception e) { heard.add("connection " + ((BarcodeServiceException) e).getCode()); }
        public void onBeamingStarted(String id, long timestamp) { heard.add("started " + id); }
        public void onBeamingStopped(String id, long timestamp) { heard.add("stopped " + id); }
        public void onBeamingError(BarcodeServiceException e) { heard.add("error " + e.getCode() + " " + e.getMessage()); }
    };
    /**
     * The beaming id "user/1" in the expected log starts with the user name given here.
     */
    private final BarcodeServiceStub stub = new BarcodeServiceStub(app, "user", false, listener);

    @Before
    public void deviceWithBeamer() {
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        // Only the presence of this service is exercised: removing it in reportsWhyItCannotBeam
        // yields DEVICE_NOT_CAPABLE.
        context.setSystemService("barbeam", new Object());
    }

    private void install(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        // The version code decides compatibility: 6 gives SERVICE_NOT_COMPATIBLE, 7 connects.
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        final IBinder service = Robolectric.setupService(BeamingService.class).onBind(null);
        // as from another app: no local interface, so calls go through the binder proxy
        IBinder remote = new Binder(PACKAGE) {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Passing the transaction on unchanged makes arguments go through Parcel
                // marshalling, as across processes.
                return service.transact(code, data, reply, flags);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(PACKAGE),
                new ComponentName(PACKAGE, BeamingService.class.getName()), remote);
    }

    private void start() {
        stub.onStart();
        // Without idling, the connection callback stays queued and nothing would be logged yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void beamsABarcode() throws Exception {
        install(7);
        start();
        // A size of 32 gives a pattern that fills 32 bytes, as the factory test shows with 64
        // giving 64*8 bits.
        byte[] pattern = new BraberaGenerator(32).generate(new BarCode("EAN-13", "590123412345")).toByteArray();
        stub.startBeaming(pattern, new MetaData(), 0);
        assertTrue(stub.isBeaming());
        stub.onPause(); // the host pauses: the beam stops
        // onPause has already stopped the beam, so the later stopBeaming finds nothing to stop and
        // reports OTHER_ERROR "Not beaming", the last log entry.
        assertFalse(stub.isBeaming());
        stub.stopBeaming();
        stub.onStop();
        assertFalse(stub.isEnabled());
        // No "disconnected" entry follows onStop, so unbinding does not report a disconnection
        // here.
        assertEquals(Arrays.asList("connected", "started user/1", "stopped user/1", "error OTHER_ERROR Not beaming"), heard);
    }

    @Test
    public void reportsWhyItCannotBeam() throws Exception {
        shadowOf(app).declareActionUnbindable(ACTION); // nothing answers the action: the app is not installed
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
        // Each start below, and the early startBeaming, adds exactly one connection error, in the
        // order of the expected list.
        start();
        // Beaming before any service is connected is reported through onServiceConnectionException
        // as SERVICE_NOT_INITIALIZED.
        stub.startBeaming(new byte[]{1}, null, 0);
        install(6); // before 1.06
        start();
        install(7);
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        // The service is now installed at a compatible version, so the missing system service is
        // the only failure left.
        context.removeSystemService("barbeam");
        start();
        assertEquals(Arrays.asList("connection SERVICE_NOT_INSTALLED", "connection SERVICE_NOT_INITIALIZED",
                "connection SERVICE_NOT_COMPATIBLE", "connection DEVICE_NOT_CAPABLE"), heard);
    }
}
