package com.brabera.barcodeService.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What goes with a beamed barcode to the barcode service. The client only passes it on and sets
 * nothing in it, so it carries no fields.
 */
public class MetaData implements Parcelable {

    public MetaData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<MetaData> CREATOR = new Creator<MetaData>() {
        @Override
        public MetaData createFromParcel(Parcel in) {
            return new MetaData();
        }

        @Override
        public MetaData[] newArray(int size) {
            return new MetaData[size];
        }
    };
}
