/*
 * Subclass that gives TermsAndConditionsActivity its helpers and thread hand-offs. init_ creates
 * the Prefs_ and ApiClient_ objects in mPrefs and mApi before super.onCreate runs, and registers
 * this instance for view changes. onAfterViews runs whenever any setContentView overload is
 * called; onCreate here sets no layout itself. The dialog and busy-state methods are passed to the
 * main thread, and tryToOpenProfileFinishActivity runs on a background thread. IntentBuilder_
 * builds launch intents from a Context or Fragment.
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

public final class TermsAndConditionsActivity_
    extends TermsAndConditionsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Same notifier swap as ScanActivity_: registrations made inside init_ go to this
        // instance's notifier, and the previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Created before super.onCreate, so superclass code that runs during onCreate and
        // onAfterViews already has preferences and an API client.
        mPrefs = new Prefs_(this);

        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public static TermsAndConditionsActivity_.IntentBuilder_ intent(Context context) {
        return new TermsAndConditionsActivity_.IntentBuilder_(context);
    }

    public static TermsAndConditionsActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new TermsAndConditionsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Bound views are not looked up here; the only work is onAfterViews.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // The superclass call is handed to the main thread with no delay, so setBusy may be called
        // from any thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TermsAndConditionsActivity_.super.setBusy(busy);
            }
        }, 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        // Same main-thread hand-off; titleRes and messRes are resource ids passed through
        // unchanged.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TermsAndConditionsActivity_.super.showConnectionDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        // Main-thread hand-off for the update dialog, including its negative button label
        // resource.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TermsAndConditionsActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        // Main-thread hand-off for the neutral dialog whose message is a resource id.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TermsAndConditionsActivity_.super.showNeutralDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        // Overload taking a message string, also passed to the main thread; the string is captured
        // as a final local.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TermsAndConditionsActivity_.super.showNeutralDialog(titleRes, mess);
            }
        }, 0L);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs the superclass method on a background thread with an empty id and serial and no
        // delay. Any Throwable is passed to the default uncaught-exception handler, so a failure
        // is reported like an uncaught exception instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TermsAndConditionsActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same launch logic as ScanActivity_.IntentBuilder_, targeting this activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<TermsAndConditionsActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TermsAndConditionsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), TermsAndConditionsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    // Only an Activity can deliver the result for requestCode; other contexts
                    // start the screen plainly.
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, (lastOptions));
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
