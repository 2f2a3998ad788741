package com.dalmevik.pasnl.services;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.UploadClient_;

public final class CardService_
    extends CardService
{

    /**
     * Runs before super.onCreate(), which prepares both clients and may register the device.
     */
    private void init_() {
        mPrefs = new Prefs_(this);
        mApi = new ApiClient_(this);
        mUploadApi = new UploadClient_(this);
    }

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

}
