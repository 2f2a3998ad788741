// Stand-in for the barcode-service app (package com.brabera.barcodeService) and its beaming hardware, a device: a bound Service implementing BarcodeService that keeps the client sessions, "beams" one barcode at a time and calls the client's listener back.
package com.brabera.barcodeService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.brabera.barcodeService.service.BarcodeListener;
import com.brabera.barcodeService.service.BarcodeService;
import com.brabera.barcodeService.service.BraberaErrorCode;
import com.brabera.barcodeService.service.MetaData;

import java.util.HashMap;
import java.util.Map;

public class BeamingService extends Service {

    private final Map<String, BarcodeListener> sessions = new HashMap<String, BarcodeListener>();
    private final Map<String, BraberaErrorCode> lastCodes = new HashMap<String, BraberaErrorCode>();
    private final Map<String, String> lastMessages = new HashMap<String, String>();
    private int sessionCount;
    /** The session whose barcode is on the beamer, null while it is idle. */
    private String beamingId;

    private final BarcodeService.Stub binder = new BarcodeService.Stub() {

        @Override
        public synchronized void connect(String userID, boolean trackLocation, BarcodeListener listener) throws RemoteException {
            if (userID.isEmpty()) {
                listener.onBarcodeServiceConnectionError("No user", BraberaErrorCode.OTHER_ERROR);
                return;
            }
            String id = userID + "/" + ++sessionCount;
            sessions.put(id, listener);
            listener.onBarcodeServiceConnect(id);
        }

        @Override
        public synchronized void startBeaming(String id, byte[] barcode, MetaData data, long timestamp) throws RemoteException {
            if (!isSession(id)) {
                return;
            }
            if (barcode == null || barcode.length == 0) {
                setError(id, BraberaErrorCode.OTHER_ERROR, "Nothing to beam");
                return;
            }
            // one beamer: another session's beam ends
            if (beamingId != null && !beamingId.equals(id)) {
                stop();
            }
            beamingId = id;
            sessions.get(id).onBeamingStarted(id, timestamp);
        }

        @Override
        public synchronized void stopBeaming(String id) throws RemoteException {
            if (!isSession(id)) {
                return;
            }
            if (!id.equals(beamingId)) {
                setError(id, BraberaErrorCode.OTHER_ERROR, "Not beaming");
                return;
            }
            stop();
        }

        @Override
        public synchronized boolean isBeaming() {
            return beamingId != null;
        }

        @Override
        public synchronized BraberaErrorCode getLastErrorCode(String id) {
            BraberaErrorCode code = lastCodes.get(id);
            return code != null ? code : BraberaErrorCode.NO_ERROR;
        }

        @Override
        public synchronized String getLastErrorMessage(String id) {
            return lastMessages.get(id);
        }

        @Override
        public synchronized void close(String id) {
            if (id != null && id.equals(beamingId)) {
                beamingId = null;
            }
            sessions.remove(id);
            lastCodes.remove(id);
            lastMessages.remove(id);
        }

        /** Clears the session's last error; an unknown id (not connected) gets SERVICE_NOT_INITIALIZED. */
        private boolean isSession(String id) {
            setError(id, BraberaErrorCode.NO_ERROR, null);
            if (!sessions.containsKey(id)) {
                setError(id, BraberaErrorCode.SERVICE_NOT_INITIALIZED, "Not connected");
                return false;
            }
            return true;
        }

        private void setError(String id, BraberaErrorCode code, String message) {
            lastCodes.put(id, code);
            lastMessages.put(id, message);
        }

        private void stop() throws RemoteException {
            String id = beamingId;
            beamingId = null;
            sessions.get(id).onBeamingStopped(id, System.currentTimeMillis());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
