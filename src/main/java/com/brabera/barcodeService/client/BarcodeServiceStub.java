/*
 * Binds an Android context to a remote barcode beaming service and forwards the service's
 * callbacks to a caller-supplied listener. Callers drive it from the activity lifecycle: onStart
 * binds after version and device checks, onPause stops an active beam, and onStop closes the
 * session and unbinds. When the system delivers a binder, connect is called with the user ID, the
 * location flag and the internal callback. The service then replies through
 * onBarcodeServiceConnect with a session id, which is passed to later startBeaming, stopBeaming,
 * getLastError and close calls. The service reference, session id and bound flag are shared
 * between the public methods and both callback objects.
 */
package com.brabera.barcodeService.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brabera.barcodeService.service.BarcodeListener;
import com.brabera.barcodeService.service.BarcodeService;
import com.brabera.barcodeService.service.MetaData;
import com.brabera.barcodeService.service.BraberaErrorCode;

public class BarcodeServiceStub {

    private static final boolean DEBUG = true;
    private static final String TAG = "BarcodeServiceStub";

    /**
     * bind compares the installed package's versionCode against this value. A lower code is
     * reported as SERVICE_NOT_COMPATIBLE, and no bind is attempted.
     */
    private static final int MIN_BSA_VERSIONCODE = 7;
    private static final String MIN_BSA_VERSIONNAME = "1.06";
    private static final String COMPATIBILITY_ERROR = "This application requires Brabera Service Application with a minimum version of "
            + MIN_BSA_VERSIONNAME;

    private static final String BARBEAM_SERVICE = "barbeam";

    private final Context ctx;
    private final BarcodeServiceListener stubListener;

    private BarcodeService service;
    private String id;
    private final String userID;
    private final boolean trackLocation;
    private boolean bound;

    /**
     * Receives callbacks from the remote service and relays them to stubListener, turning each
     * error code and message pair into a BarcodeServiceException.
     */
    private BarcodeListener.Stub serviceListener = new BarcodeListener.Stub() {

        @Override
        public void onBeamingStopped(String beamId, long timestamp) throws RemoteException {
            if (DEBUG) {
                Log.d(TAG, "BarcodeListener.onBeamingStopped");
            }

            stubListener.onBeamingStopped(beamId, timestamp);
        }

        @Override
        public void onBeamingStarted(String beamId, long timestamp) throws RemoteException {
            if (DEBUG) {
                Log.d(TAG, "BarcodeListener.onBeamingStarted");
            }
            // A zero timestamp from the service is replaced with the local clock. Stop events pass
            // their timestamp through unchanged.
            stubListener.onBeamingStarted(beamId, timestamp != 0 ? timestamp : System.currentTimeMillis());
        }

        @Override
        public void onBeamingError(String message, BraberaErrorCode code) throws RemoteException {
            if (DEBUG) {
                Log.d(TAG, "BarcodeListener.onBeamingError: message=" + message + ", code=" + code);
            }
            stubListener.onBeamingError(new BarcodeServiceException(message, code));
        }

        @Override
        public void onBarcodeServiceConnect(String id) throws RemoteException {
            if (DEBUG) {
                Log.d(TAG, "BarcodeListener.onBarcodeServiceConnect: id = " + id);
            }

            // The connect reply can arrive after onStop has unbound. In that case the reply is
            // dropped, id stays null, and the listener is not told of a connection that no longer
            // exists.
            if ((service != null) && bound) {
                BarcodeServiceStub.this.id = id;
                stubListener.onServiceConnected();
            } else {
                if (DEBUG) {
                    Log.d(TAG, "BarcodeListener.onBarcodeServiceConnect: client has already disconnected");
                }
            }
        }

        @Override
        public void onBarcodeServiceConnectionError(String message, BraberaErrorCode code) throws RemoteException {
            if (DEBUG) {
                Log.d(TAG, "BarcodeListener.onBarcodeServiceConnectionError: message=" + message + ", code=" + code);
            }

            if ((service != null) && bound) {
                stubListener.onServiceConnectionException(new BarcodeServiceException(message, code));

                // A connection error ends the session: unbind closes the remote session and
                // releases the binding.
                unbind();
            } else {
                if (DEBUG) {
                    Log.d(TAG, "BarcodeListener.onBarcodeServiceConnectionError: client has already disconnected");
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            if (DEBUG) {
                Log.d(TAG, "ServiceConnection.onServiceConnected: name=" + name + ", binder=" + binder);
            }

            try {
                BarcodeServiceStub.this.service = BarcodeService.Stub.asInterface(binder);
                if (DEBUG) {
                    Log.d(TAG, "ServiceConnection.onServiceConnected: service=" + BarcodeServiceStub.this.service);
                }

                // Any failure here, including a RemoteException from connect, is reported to the
                // listener. The binding is then torn down so the stub returns to its unbound
                // state.
                service.connect(userID, trackLocation, serviceListener);
            } catch (Exception e) {
                Log.w(TAG, "ServiceConnection.onServiceConnected: exception=" + e, e);
                stubListener.onServiceConnectionException(e);

                unbind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (DEBUG) {
                Log.d(TAG, "ServiceConnection.onServiceDisconnected: name=" + name);
            }

            // The bound flag is left set here. A later onStop therefore still calls unbindService.
            service = null;
            id = null;
            stubListener.onServiceDisconnected();
        }

    };

    /**
     * The context, the user ID and the listener are all required. A null in any of them throws
     * before any field is assigned.
     */
    public BarcodeServiceStub(Context ctx, String userID, boolean trackLocation,
            BarcodeServiceListener l) throws NullPointerException {

        if ((l == null) || (userID == null) || (ctx == null)) {
            throw new NullPointerException();
        }

        this.ctx = ctx;
        this.userID = userID;
        this.trackLocation = trackLocation;

        stubListener = l;
    }

    /**
     * Asks the service for the error code of the last call in this session and reports anything
     * other than NO_ERROR to the listener as a beaming error. Does nothing when not connected.
     */
    private void checkError() throws RemoteException {
        // Reads the field once, so an unbind that nulls it between the check and the remote calls
        // cannot cause a null dereference.
        BarcodeService service = this.service;
        if (service == null) {
            return;
        }
        BraberaErrorCode code = service.getLastErrorCode(id);

        if (code != BraberaErrorCode.NO_ERROR) {
            stubListener.onBeamingError(new BarcodeServiceException(service.getLastErrorMessage(id), code));
        }
    }

    public void onStart() throws SecurityException {
        bind();
    }

    /**
     * isEnabled is checked first, so a disconnected stub makes no remote call when the activity
     * pauses.
     */
    public void onPause() throws RemoteException {
        if (isEnabled() && isBeaming()) {
            stopBeaming();
        }
    }

    public void onStop() {
        unbind();
    }

    /**
     * Becomes true as soon as the binder arrives, which can be before the service has confirmed
     * the session and id has been set.
     */
    public boolean isEnabled() {
        return service != null;
    }

    /**
     * Without a service the request is not sent, and the listener receives SERVICE_NOT_INITIALIZED
     * as a connection exception. After a send, checkError reports any failure the service
     * recorded.
     */
    public void startBeaming(byte[] barcode, MetaData data, long timestamp) throws RemoteException {
        if (DEBUG) {
            Log.d(TAG, "startBeaming()");
        }

        BarcodeService service = this.service;
        if (service != null) {
            service.startBeaming(id, barcode, data, timestamp);
            checkError();
        } else {
            stubListener.onServiceConnectionException(new BarcodeServiceException(BraberaErrorCode.SERVICE_NOT_INITIALIZED));
        }
    }

    public void stopBeaming() throws RemoteException {
        if (DEBUG) {
            Log.d(TAG, "stopBeaming()");
        }

        BarcodeService service = this.service;
        if (service != null) {
            service.stopBeaming(id);
            checkError();
        } else {
            stubListener.onServiceConnectionException(new BarcodeServiceException(BraberaErrorCode.SERVICE_NOT_INITIALIZED));
        }
    }

    public boolean isBeaming() throws RemoteException {
        if (DEBUG) {
            Log.d(TAG, "isBeaming()");
        }

        BarcodeService service = this.service;
        // The service is queried without the session id.
        return (service != null) && service.isBeaming();
    }

    /**
     * Does nothing when already connected. Otherwise it checks the installed package version, then
     * checks that the device exposes the system service, and only then requests a binding with
     * auto-create.
     */
    private void bind() throws SecurityException {
        if (DEBUG) {
            Log.d(TAG, "bind()");
        }

        if (service != null) {
            return;
        }

        try {
            PackageInfo bsaProcessInfo = ctx.getPackageManager().getPackageInfo("com.brabera.barcodeService",
                    PackageManager.GET_META_DATA);

            if (DEBUG) {
                Log.d(TAG, "bind: versionCode = " + bsaProcessInfo.versionCode + ", versionName = "
                        + bsaProcessInfo.versionName);
            }

            if (bsaProcessInfo.versionCode < MIN_BSA_VERSIONCODE) {
                stubListener.onServiceConnectionException(new BarcodeServiceException(COMPATIBILITY_ERROR,
                        BraberaErrorCode.SERVICE_NOT_COMPATIBLE));
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged. Control goes on to the device check and
            // bindService, whose refusal then reports SERVICE_NOT_INSTALLED.
            if (DEBUG) {
                Log.d(TAG, e + "");
            }
        }

        try {
            // A null system service is reported as DEVICE_NOT_CAPABLE with a null message. An
            // exception from the lookup is printed, and binding proceeds.
            if (ctx.getSystemService(BARBEAM_SERVICE) == null) {
                stubListener.onServiceConnectionException(new BarcodeServiceException(null, BraberaErrorCode.DEVICE_NOT_CAPABLE));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Intent i = new Intent("com.brabera.service.BarcodeService");
        i.setPackage("com.brabera.barcodeService");

        // bound records whether the system accepted the request. The binder arrives later through
        // serviceConnection.onServiceConnected.
        bound = ctx.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);

        if (DEBUG) {
            Log.d(TAG, "bind(): " + bound);
        }

        // A refused bind is reported as SERVICE_NOT_INSTALLED, whose exception carries the
        // redirect URL.
        if (!bound) {
            ctx.unbindService(serviceConnection);
            stubListener.onServiceConnectionException(new BarcodeServiceException(BraberaErrorCode.SERVICE_NOT_INSTALLED));
        }
    }

    /**
     * Synchronized because it runs both from onStop and from remote callbacks. The session is
     * closed before id is cleared, because close needs the id. A RemoteException from close is
     * printed and cleanup continues.
     */
    private synchronized void unbind() {
        BarcodeService service = this.service;
        if (service != null) {
            try {
                service.close(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            this.service = null;
            id = null;
        }

        // Each half is skipped once it is done, so repeated calls release the binding at most
        // once.
        if (bound) {
            bound = false;
            ctx.unbindService(serviceConnection);
        }
    }
}
