package com.dalmevik.pasnl;

import com.dalmevik.pasnl.api.ApiClient_;

public final class PasNL_
    extends PasNL
{

    /**
     * Runs before super.onCreate(), so mPrefs and mApi are set when the base onCreate executes.
     */
    private void init_() {
        mPrefs = new Prefs_(this);
        mApi = new ApiClient_(this);
    }

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

}
