/*
 * Extends LocationService to fill in its preferences field and to move two of its calls onto
 * chosen threads: sendLocation is posted to the main thread and getNearby runs on a background
 * executor. intent() returns a builder that starts this subclass.
 */
package com.dalmevik.pasnl.services;

import android.content.Context;

import com.dalmevik.pasnl.Prefs_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class LocationService_
    extends LocationService
{

    private void init_() {
        mPrefs = new Prefs_(this);
    }

    @Override
    public void onCreate() {
        // Preferences are assigned before the parent's onCreate runs, so parent startup code can
        // already use mPrefs.
        init_();
        super.onCreate();
    }

    public static LocationService_.IntentBuilder_ intent(Context context) {
        return new LocationService_.IntentBuilder_(context);
    }

    @Override
    protected void sendLocation(final LocationService.Type type, final ArrayList<Integer> matches) {
        // Posted with no delay, so the parent's sendLocation runs on the main thread whatever
        // thread called it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LocationService_.super.sendLocation(type, matches);
            }

        }, 0L);
    }

    @Override
    protected void getNearby(final double lat, final double lon) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    LocationService_.super.getNearby(lat, lon);
                } catch (Throwable e) {
                    // Anything thrown on the worker thread is passed to the default
                    // uncaught-exception handler instead of being lost.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<LocationService_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, LocationService_.class);
        }

    }

}
