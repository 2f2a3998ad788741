/*
 * Runtime wiring for CameraActivity: onCreate makes its own OnViewChangedNotifier current, creates
 * the preferences helper and API client, runs the base onCreate and restores the earlier notifier.
 * Whenever any setContentView overload runs, onViewChanged binds mShutter to btn_capture and calls
 * onAfterViews; no click listener is attached here. Busy and dialog methods are moved onto the UI
 * thread, tryToOpenProfileFinishActivity onto a background executor, and IntentBuilder_ launches
 * this subclass, returning results to a fragment or an activity.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CameraActivity_ extends CameraActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Receives this activity's registration from init_ and is fired by each setContentView
     * overload.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before init_, whose registerOnViewChangedListener call targets the current
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // mPrefs and mApi are assigned before this call, so the base onCreate can use them.
        super.onCreate(savedInstanceState);
        // The base class's setContentView has bound mShutter and called onAfterViews; setting the layout again
        // here would drop the views it wired to the camera.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null for an id that is not in the content view; mShutter is then null.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires after the base call so findViewById sees the newly set hierarchy.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // onCameraCapturing calls setEnabled on this field, so the layout must contain
        // btn_capture.
        mShutter = ((Button) hasViews.internalFindViewById(R.id.btn_capture));
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Callers off the UI thread may use this; the base setBusy executes on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CameraActivity_.super.setBusy(busy);
            }

        }
        , 0);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CameraActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CameraActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CameraActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        // The String overload is dispatched the same way as the resource-id overload.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CameraActivity_.super.showNeutralDialog(titleRes, mess);
            }

        }
        , 0);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs the base method on a background thread; errors are reported to the default
        // uncaught-exception handler rather than lost.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    CameraActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builder whose intent targets CameraActivity_; the start path depends on whether it was made
     * from a fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CameraActivity_.IntentBuilder_>
    {

        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CameraActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragmentSupport) {
            // getActivity() is read once here, so the fragment's current host becomes the
            // launching context.
            super(fragmentSupport.getActivity(), CameraActivity_.class);
            fragmentSupport_ = fragmentSupport;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Checks the fragment first, then an Activity context with lastOptions; for example, a
            // builder made from an application Context reaches the last branch, starts the camera
            // screen and never gets its file path back, because requestCode is dropped.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context),intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // Wraps the launching context for optional follow-up calls.
            return new PostActivityStarter(context);
        }

    }

}
