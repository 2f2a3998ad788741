/*
 * Subclass of AccountSynchronizeActivity that creates mPrefs and mApi, binds the four views after
 * setContentView and then calls onAfterViews. It also moves several base-class calls onto the UI
 * thread or a background executor. In onCreate, init_ registers this activity with a notifier
 * installed just for that call. After super.onCreate the previous notifier is restored, and
 * setContentView then notifies onViewChangedNotifier_, which leads to onViewChanged and
 * onAfterViews. IntentBuilder_ builds the launch intent and starts the activity from a Context or
 * a Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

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

public final class AccountSynchronizeActivity_
    extends AccountSynchronizeActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ adds the listener to whichever notifier is
        // current, so this swap makes it land on onViewChangedNotifier_ and not on the caller's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the previous notifier is back in place. The override below notifies the field
        // directly, so the views are still bound and onAfterViews runs after the base onCreate has
        // finished.
        setContentView(R.layout.activity_account_synchronize);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. A view of the wrong type fails at the explicit casts in
        // onViewChanged.
        return ((T) findViewById(id));
    }

    /**
     * Runs before super.onCreate, so mPrefs and mApi already exist while the base onCreate runs.
     */
    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every setContentView variant notifies listeners, so each call binds the views again and
        // runs onAfterViews again.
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

    public static AccountSynchronizeActivity_.IntentBuilder_ intent(Context context) {
        return new AccountSynchronizeActivity_.IntentBuilder_(context);
    }

    public static AccountSynchronizeActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new AccountSynchronizeActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null, and onAfterViews and the progress
        // methods would then fail on it.
        mProgress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        mText = ((TextView) hasViews.internalFindViewById(R.id.tv_info));
        mProgressText = ((TextView) hasViews.internalFindViewById(R.id.tv_progress));
        mProgressSpinner = ((LinearLayout) hasViews.internalFindViewById(R.id.progress_refresh));
        // Called only after all four view fields are assigned, because the base code uses them at
        // once.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean isBusy) {
        // Runs super.setBusy on the UI thread after one queued post with no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AccountSynchronizeActivity_.super.setBusy(isBusy);
            }

        }, 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        // Same pattern as setBusy: the super call is queued for the UI thread with no delay, and
        // the arguments are final so the Runnable can capture them.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AccountSynchronizeActivity_.super.showConnectionDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showUpdateDialog(final int title, final int message, final int positiveButton) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AccountSynchronizeActivity_.super.showUpdateDialog(title, message, positiveButton);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AccountSynchronizeActivity_.super.showNeutralDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AccountSynchronizeActivity_.super.showNeutralDialog(titleRes, mess);
            }
        }, 0L);
    }

    @Override
    protected void done(final boolean success, final String msgTitle, final String msgBody) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AccountSynchronizeActivity_.super.done(success, msgTitle, msgBody);
            }
        }, 0L);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs the super call on a BackgroundExecutor thread with an empty id, no delay and an
        // empty serial key. Any Throwable goes to the default uncaught-exception handler rather
        // than staying inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    AccountSynchronizeActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void redeemAllLocallyRedeemedCoupons() {
        // Same background pattern as tryToOpenProfileFinishActivity.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    AccountSynchronizeActivity_.super.redeemAllLocallyRedeemedCoupons();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<AccountSynchronizeActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AccountSynchronizeActivity_.class);
        }

        /**
         * The builder uses the fragment's host activity as its Context and keeps the fragment so
         * that a result is delivered to it.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), AccountSynchronizeActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * A fragment takes priority, so the result reaches its onActivityResult. An Activity
         * context starts for a result with lastOptions. Any other Context starts a plain activity,
         * so requestCode is dropped and no result comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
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
