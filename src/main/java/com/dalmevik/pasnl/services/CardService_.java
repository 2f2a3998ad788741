package com.dalmevik.pasnl.services;

import android.content.Context;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.UploadClient_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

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

    public static CardService_.IntentBuilder_ intent(Context context) {
        return new CardService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<CardService_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, CardService_.class);
        }

    }

}
