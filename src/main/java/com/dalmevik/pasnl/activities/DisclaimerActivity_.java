/*
 * Adds startup wiring and thread dispatch to DisclaimerActivity, using the AndroidAnnotations
 * runtime. onCreate installs this activity's own view-changed notifier while init_ creates the
 * preferences and API client and registers the activity as a listener. When the layout is set,
 * each setContentView overload fires the notifier, which calls onAfterViews. The dialog and
 * busy-state overrides hand the parent's work to the UI thread, and the profile check runs on a
 * background thread. IntentBuilder_ builds the launch intent from a Context or a Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DisclaimerActivity_ extends DisclaimerActivity implements HasViews, OnViewChangedListener {

    /**
     * Collects listeners registered during init_ and notifies them once a content view exists, so
     * onAfterViews runs only after the views can be looked up.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The replaced notifier is made current only for the duration of init_ and super.onCreate,
        // so registerOnViewChangedListener lands here; the previous one is put back afterwards so
        // other objects are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so mPrefs and mApi already exist when the parent's onCreate
        // uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

	@Override
    public <T extends View> T internalFindViewById(int id) {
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
        // Views now exist, so listeners such as this activity's onViewChanged can safely look them
        // up.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DisclaimerActivity_.IntentBuilder_ intent(Context context) {
        return new DisclaimerActivity_.IntentBuilder_(context);
    }

    public static DisclaimerActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new DisclaimerActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // The parent's busy-state change runs as a UI-thread task, so callers on any thread can
        // use it.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                DisclaimerActivity_.super.setBusy(busy);
            }
        }
        , 0);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                DisclaimerActivity_.super.showConnectionDialog(titleRes, messRes);
            }
        }
        , 0);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                DisclaimerActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }
        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                DisclaimerActivity_.super.showNeutralDialog(titleRes, messRes);
            }
        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                DisclaimerActivity_.super.showNeutralDialog(titleRes, mess);
            }
        }
        , 0);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // The parent's work runs off the main thread; it must not touch views directly unless it
        // posts back, as the dialog methods here do.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    DisclaimerActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    // Any failure is handed to the default uncaught-exception handler rather than
                    // being lost inside the background task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<DisclaimerActivity_.IntentBuilder_>
    {

        /**
         * Set only by the Fragment constructor; when present, results are delivered to that
         * fragment instead of to the host activity.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DisclaimerActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), DisclaimerActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                // Only an Activity can receive a result; any other Context falls back to a plain
                // start, and requestCode and the stored options are dropped.
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
