/*
 * Subclasses AdListActivity to wire its views and threading at runtime. During onCreate it makes
 * its own OnViewChangedNotifier current, creates the preferences helper and API client, runs the
 * base onCreate and then sets the fragment_ad_list layout. Every setContentView overload fires
 * onViewChanged, which looks up the empty-state text, the list and the offers button, hooks the
 * button to btnOffers_Click and calls onAfterViews last. The busy, dialog and ads-available
 * methods are moved onto the UI thread, tryToOpenProfileFinishActivity onto a background thread,
 * and IntentBuilder_ builds the Intent that launches this subclass from a Context or a support
 * Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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

public final class AdListActivity_ extends AdListActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; only listeners registered while it is the current static notifier
     * receive its view-changed events.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one so the registration in init_ lands on it;
        // the previous one comes back once the base onCreate has run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so mPrefs and mApi are already assigned when the base
        // class's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, so the view fields are bound and onAfterViews
        // runs only after the base onCreate has returned.
        setContentView(R.layout.fragment_ad_list);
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
        // Notifies after the base call so lookups find the new hierarchy; each call to any
        // overload rebinds the fields and runs onAfterViews again.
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
        // internalFindViewById returns null when the id is not in the current layout, so these
        // fields can be null and the click listener is attached only if the button exists.
        mTvEmpty = hasViews.internalFindViewById(R.id.tv_empty_all);
        mList = hasViews.internalFindViewById(R.id.lv_list_all);
        btnOffers = hasViews.internalFindViewById(R.id.btnOffers);
        if (btnOffers != null) {
            btnOffers.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    btnOffers_Click();
                }

            }
            );
        }
        // Runs last, once all three view fields are assigned.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Lets background code call setBusy; the base implementation itself executes on the UI
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                AdListActivity_.super.setBusy(busy);
            }

        }
        , 0);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                AdListActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                AdListActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                AdListActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                AdListActivity_.super.showNeutralDialog(titleRes, mess);
            }

        }
        , 0);
    }

    @Override
    public void setAdsAvailable(final boolean available) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                AdListActivity_.super.setAdsAvailable(available);
            }

        }
        , 0);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // The base method runs on a background thread, so it cannot touch views directly; any
        // Throwable goes to the default uncaught-exception handler instead of vanishing inside the
        // executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    AdListActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builder for the Intent that opens AdListActivity_; when created from a Fragment, the result
     * is delivered to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<AdListActivity_.IntentBuilder_>
    {

        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AdListActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragmentSupport) {
            super(fragmentSupport.getActivity(), AdListActivity_.class);
            fragmentSupport_ = fragmentSupport;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment-built builder routes the result to the fragment; otherwise an Activity
            // context receives it, with any options set; a plain Context, such as an application
            // context, only starts the activity and drops requestCode, so no result comes back.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context),intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
