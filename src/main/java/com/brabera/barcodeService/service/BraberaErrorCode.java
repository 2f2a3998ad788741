package com.brabera.barcodeService.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Why a barcode-service call failed; crosses the binder as its ordinal.
 */
public enum BraberaErrorCode implements Parcelable {
    NO_ERROR,
    OTHER_ERROR,
    /** No session: the client has not connected (or has closed). */
    SERVICE_NOT_INITIALIZED,
    /** The installed barcode-service app is older than the client needs. */
    SERVICE_NOT_COMPATIBLE,
    /** No barcode-service app to bind to. */
    SERVICE_NOT_INSTALLED,
    /** The device has no beaming hardware. */
    DEVICE_NOT_CAPABLE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<BraberaErrorCode> CREATOR = new Creator<BraberaErrorCode>() {
        @Override
        public BraberaErrorCode createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public BraberaErrorCode[] newArray(int size) {
            return new BraberaErrorCode[size];
        }
    };
}
