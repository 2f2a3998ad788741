/*
 * Written in the form aidl generates from BarcodeListener.aidl: the callbacks the barcode-service
 * app makes to a client that connected with BarcodeService.connect.
 */
package com.brabera.barcodeService.service;
/**
 * Carries the five callbacks of a barcode session across the binder in both directions. A caller
 * holding a binder goes through asInterface, which returns the local object when the binder lives
 * in this process and otherwise wraps it in Proxy. Each Proxy method writes the interface token
 * and its arguments into a Parcel, sends them under the method's transaction code, and rethrows
 * any exception the far side reported. On the receiving side, onTransact checks the token, reads
 * the arguments back in the same order and calls the matching abstract method of the Stub
 * subclass. The write order in Proxy and the read order in onTransact must stay in step, as must
 * the transaction codes on both sides.
 */
public interface BarcodeListener extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.brabera.barcodeService.service.BarcodeListener
  {
    /**
     * Interface token written first in every call and checked by enforceInterface; both ends must
     * use the same string or enforceInterface throws.
     */
    private static final java.lang.String DESCRIPTOR = "com.brabera.barcodeService.service.BarcodeListener";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so same-process
      // callers of asInterface get this object directly and nothing is parceled.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.brabera.barcodeService.service.BarcodeListener interface,
     * generating a proxy if needed.
     */
    public static com.brabera.barcodeService.service.BarcodeListener asInterface(android.os.IBinder obj)
    {
      // A null binder yields a null listener rather than a Proxy around nothing.
      if ((obj==null)) {
        return null;
      }
      // Non-null only when the binder lives in this process and was registered under DESCRIPTOR.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.brabera.barcodeService.service.BarcodeListener))) {
        return ((com.brabera.barcodeService.service.BarcodeListener)iin);
      }
      // The binder belongs to another process, so calls must be parceled through Proxy.
      return new com.brabera.barcodeService.service.BarcodeListener.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // The framework's query for the interface name is answered without checking a token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onBeamingStopped:
        {
          // Throws SecurityException if the caller's token differs, before any argument is read.
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          long _arg1;
          _arg1 = data.readLong();
          this.onBeamingStopped(_arg0, _arg1);
          // An empty exception header lets the caller's readException return normally; these
          // callbacks return nothing.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onBeamingStarted:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          long _arg1;
          _arg1 = data.readLong();
          this.onBeamingStarted(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onBeamingError:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.brabera.barcodeService.service.BraberaErrorCode _arg1;
          // A leading int says whether an error code follows: 0 means the sender passed null, so
          // no enum is read and the callback receives null.
          if ((0!=data.readInt())) {
            // Reads the ordinal that BraberaErrorCode.writeToParcel wrote and maps it back through
            // values().
            _arg1 = com.brabera.barcodeService.service.BraberaErrorCode.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          this.onBeamingError(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onBarcodeServiceConnect:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.onBarcodeServiceConnect(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onBarcodeServiceConnectionError:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.brabera.barcodeService.service.BraberaErrorCode _arg1;
          if ((0!=data.readInt())) {
            _arg1 = com.brabera.barcodeService.service.BraberaErrorCode.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          this.onBarcodeServiceConnectionError(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes not listed here go to Binder, which handles the framework's own codes and
          // returns false for the rest.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.brabera.barcodeService.service.BarcodeListener
    {
      /**
       * Binder of the far side; asBinder returns it, so this listener can itself be parceled and
       * passed on.
       */
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void onBeamingStopped(java.lang.String id, long timestamp) throws android.os.RemoteException
      {
        // Both parcels come from a pool and are returned in finally, even when transact or
        // readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          _data.writeLong(timestamp);
          // Flag 0 makes this a blocking two-way call: the thread waits until the far side's
          // onTransact has returned.
          mRemote.transact(Stub.TRANSACTION_onBeamingStopped, _data, _reply, 0);
          // Rethrows here any exception the far side wrote into the reply.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onBeamingStarted(java.lang.String id, long timestamp) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          _data.writeLong(timestamp);
          mRemote.transact(Stub.TRANSACTION_onBeamingStarted, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onBeamingError(java.lang.String message, com.brabera.barcodeService.service.BraberaErrorCode code) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(message);
          // Writes 1 and then the ordinal, or only 0 for null, matching the read in onTransact.
          if ((code!=null)) {
            _data.writeInt(1);
            code.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_onBeamingError, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onBarcodeServiceConnect(java.lang.String id) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_onBarcodeServiceConnect, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onBarcodeServiceConnectionError(java.lang.String message, com.brabera.barcodeService.service.BraberaErrorCode code) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(message);
          if ((code!=null)) {
            _data.writeInt(1);
            code.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_onBarcodeServiceConnectionError, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * Codes follow FIRST_CALL_TRANSACTION in this order, and both Proxy and onTransact use these
     * fields; if one side numbered them differently, a call sent as onBeamingStopped at offset 0
     * would run whatever that side has at offset 0.
     */
    static final int TRANSACTION_onBeamingStopped = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onBeamingStarted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onBeamingError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_onBarcodeServiceConnect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_onBarcodeServiceConnectionError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
  }
  public void onBeamingStopped(java.lang.String id, long timestamp) throws android.os.RemoteException;
  public void onBeamingStarted(java.lang.String id, long timestamp) throws android.os.RemoteException;
  public void onBeamingError(java.lang.String message, com.brabera.barcodeService.service.BraberaErrorCode code) throws android.os.RemoteException;
  /** The session is open; id names it in the BarcodeService calls. */
  public void onBarcodeServiceConnect(java.lang.String id) throws android.os.RemoteException;
  public void onBarcodeServiceConnectionError(java.lang.String message, com.brabera.barcodeService.service.BraberaErrorCode code) throws android.os.RemoteException;
}
