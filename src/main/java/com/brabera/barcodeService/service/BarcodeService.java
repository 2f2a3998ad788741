/*
 * Written in the form aidl generates from BarcodeService.aidl: the interface of the barcode-service
 * app (package com.brabera.barcodeService, action com.brabera.service.BarcodeService).
 */
package com.brabera.barcodeService.service;
/**
 * Carries the seven calls a client makes to the barcode service across the binder, in the same
 * Stub and Proxy arrangement as BarcodeListener. connect sends the client's BarcodeListener as a
 * strong binder, and the service answers through that listener, so the session id later passed to
 * startBeaming, stopBeaming, getLastErrorCode, getLastErrorMessage and close reaches the client by
 * callback rather than as a return value. Each Proxy method writes the token and its arguments in
 * a fixed order, blocks in transact, then reads any exception and then the result from the reply.
 * onTransact reads in the same order, calls the implementation, and writes the exception header
 * before any result.
 */
public interface BarcodeService extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.brabera.barcodeService.service.BarcodeService
  {
    /**
     * Interface token written first in every call; client and service must use the same string or
     * enforceInterface throws.
     */
    private static final java.lang.String DESCRIPTOR = "com.brabera.barcodeService.service.BarcodeService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering under DESCRIPTOR lets a same-process asInterface return this object itself,
      // skipping parceling.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.brabera.barcodeService.service.BarcodeService interface,
     * generating a proxy if needed.
     */
    public static com.brabera.barcodeService.service.BarcodeService asInterface(android.os.IBinder obj)
    {
      // A null binder yields null rather than a Proxy around nothing.
      if ((obj==null)) {
        return null;
      }
      // Non-null only for a binder in this process registered under DESCRIPTOR.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.brabera.barcodeService.service.BarcodeService))) {
        return ((com.brabera.barcodeService.service.BarcodeService)iin);
      }
      // A binder from another process: every call is parceled through Proxy.
      return new com.brabera.barcodeService.service.BarcodeService.Stub.Proxy(obj);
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
        case TRANSACTION_connect:
        {
          // Throws SecurityException on a token mismatch, before any argument is read.
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          boolean _arg1;
          // Booleans travel as ints; any nonzero value reads as true, matching the 1 or 0 that
          // Proxy writes.
          _arg1 = (0!=data.readInt());
          com.brabera.barcodeService.service.BarcodeListener _arg2;
          // The client's listener arrives as a binder, or as null if none was sent; asInterface
          // wraps a remote one in a Proxy, so the service's callbacks become calls back into the
          // client process.
          _arg2 = com.brabera.barcodeService.service.BarcodeListener.Stub.asInterface(data.readStrongBinder());
          this.connect(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_startBeaming:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          byte[] _arg1;
          _arg1 = data.createByteArray();
          com.brabera.barcodeService.service.MetaData _arg2;
          // Flag for MetaData: 0 means null. Since MetaData writes no fields, a non-null one takes
          // up only this int.
          if ((0!=data.readInt())) {
            _arg2 = com.brabera.barcodeService.service.MetaData.CREATOR.createFromParcel(data);
          }
          else {
            _arg2 = null;
          }
          long _arg3;
          // The timestamp follows the MetaData block, so MetaData's writeToParcel and
          // createFromParcel must use the same number of bytes or the timestamp is read from the
          // wrong place.
          _arg3 = data.readLong();
          this.startBeaming(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stopBeaming:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.stopBeaming(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isBeaming:
        {
          data.enforceInterface(descriptor);
          // The result is written after the exception header, as 1 for true or 0 for false.
          boolean _result = this.isBeaming();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getLastErrorCode:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.brabera.barcodeService.service.BraberaErrorCode _result = this.getLastErrorCode(_arg0);
          reply.writeNoException();
          // A null result is sent as 0 alone; otherwise 1 and then the ordinal.
          // BraberaErrorCode.writeToParcel ignores the flags argument.
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getLastErrorMessage:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _result = this.getLastErrorMessage(_arg0);
          reply.writeNoException();
          // A null message is written as null and is read back as null by the caller.
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_close:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.close(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Unknown codes go to Binder, which handles framework codes and returns false for the
          // rest.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.brabera.barcodeService.service.BarcodeService
    {
      /**
       * Binder of the service process; every call of this Proxy is sent through it.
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
      @Override public void connect(java.lang.String userID, boolean trackLocation, com.brabera.barcodeService.service.BarcodeListener listener) throws android.os.RemoteException
      {
        // Both parcels come from a pool and are returned in finally, even when transact throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(userID);
          _data.writeInt(((trackLocation)?(1):(0)));
          // Sends the listener's binder, or null when there is no listener; for a local Stub this
          // is the object itself, and the service receives a binder it can call back on.
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          // Flag 0 makes the call blocking: it returns only after the service's onTransact has
          // finished.
          mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
          // Rethrows any exception the service wrote into the reply.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void startBeaming(java.lang.String id, byte[] barcode, com.brabera.barcodeService.service.MetaData data, long timestamp) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          // Written length first, so the service's createByteArray gets back the same bytes.
          _data.writeByteArray(barcode);
          if ((data!=null)) {
            _data.writeInt(1);
            data.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // Must come after the MetaData block, because onTransact reads the parcel in that order.
          _data.writeLong(timestamp);
          mRemote.transact(Stub.TRANSACTION_startBeaming, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stopBeaming(java.lang.String id) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_stopBeaming, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean isBeaming() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_isBeaming, _data, _reply, 0);
          _reply.readException();
          // Read after readException, so a failure on the service side throws before any result is
          // read.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.brabera.barcodeService.service.BraberaErrorCode getLastErrorCode(java.lang.String id) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.brabera.barcodeService.service.BraberaErrorCode _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_getLastErrorCode, _data, _reply, 0);
          _reply.readException();
          // 0 means the service returned null; the caller then gets null, not NO_ERROR.
          if ((0!=_reply.readInt())) {
            _result = com.brabera.barcodeService.service.BraberaErrorCode.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getLastErrorMessage(java.lang.String id) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_getLastErrorMessage, _data, _reply, 0);
          _reply.readException();
          // Null when the service returned no message.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void close(java.lang.String id) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_close, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * Numbered from FIRST_CALL_TRANSACTION in this order and shared by Proxy and onTransact; the
     * client and the service app must agree on every offset, e.g. close at offset 6.
     */
    static final int TRANSACTION_connect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_startBeaming = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_stopBeaming = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_isBeaming = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_getLastErrorCode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_getLastErrorMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_close = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
  }
  /** Opens a session for the user; the listener hears onBarcodeServiceConnect with its id, or a connection error. */
  public void connect(java.lang.String userID, boolean trackLocation, com.brabera.barcodeService.service.BarcodeListener listener) throws android.os.RemoteException;
  /** Beams the pattern for the session; a failure is read back with getLastErrorCode. */
  public void startBeaming(java.lang.String id, byte[] barcode, com.brabera.barcodeService.service.MetaData data, long timestamp) throws android.os.RemoteException;
  public void stopBeaming(java.lang.String id) throws android.os.RemoteException;
  public boolean isBeaming() throws android.os.RemoteException;
  /** Outcome of the session's last call, NO_ERROR when it went well. */
  public com.brabera.barcodeService.service.BraberaErrorCode getLastErrorCode(java.lang.String id) throws android.os.RemoteException;
  public java.lang.String getLastErrorMessage(java.lang.String id) throws android.os.RemoteException;
  /** Ends the session. */
  public void close(java.lang.String id) throws android.os.RemoteException;
}
