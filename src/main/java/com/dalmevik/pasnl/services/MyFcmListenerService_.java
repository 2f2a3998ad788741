/*
 * Extends the FCM listener service so that it creates its preferences and API client in onCreate
 * and runs registerId on a background executor instead of the calling thread. intent() returns a
 * builder that starts this subclass.
 */
package com.dalmevik.pasnl.services;

import android.content.Context;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.api.ApiClient_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class MyFcmListenerService_
    extends MyFcmListenerService
{

    private void init_() {
        mPrefs = new Prefs_(this);
        mApi = new ApiClient_(this);
    }

    @Override
    public void onCreate() {
        // Both fields are set before the parent's onCreate, so they already exist when a token
        // callback reaches registerId.
        init_();
        super.onCreate();
    }

    public static MyFcmListenerService_.IntentBuilder_ intent(Context context) {
        return new MyFcmListenerService_.IntentBuilder_(context);
    }

    @Override
    protected void registerId(final String registrationId) {
        // The parent's registerId is queued with no delay. Anything it throws is passed to the
        // default uncaught-exception handler instead of vanishing on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MyFcmListenerService_.super.registerId(registrationId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<MyFcmListenerService_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, MyFcmListenerService_.class);
        }

    }

}
