package com.brabera.barcodeService.client;

/**
 * What BarcodeServiceStub reports to its host: the connection to the barcode service and the
 * beaming it does.
 */
public interface BarcodeServiceListener {
    void onServiceConnected();

    void onServiceDisconnected();

    /** Binding or connecting failed; usually a BarcodeServiceException with its code. */
    void onServiceConnectionException(Exception e);

    void onBeamingStarted(String id, long timestamp);

    void onBeamingStopped(String id, long timestamp);

    void onBeamingError(BarcodeServiceException e);
}
