/*
 * Wraps AccountActivateActivity so that its preferences and API client exist before its own
 * onCreate runs, its views are bound and its buttons wired once the layout is set, and several of
 * its methods run on a fixed thread. onCreate sets up the fields, lets the parent run, then sets
 * the layout, which fires onViewChanged to look up views and finish with onAfterViews. Busy-state,
 * dialog and done calls are re-posted to the UI thread, while the activation, email, coupon and
 * profile calls run on a background thread, so results reported through done or the dialog methods
 * reach the UI thread whichever thread calls them. IntentBuilder_ starts this activity from a
 * Context or a support Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public final class AccountActivateActivity_ extends AccountActivateActivity implements HasViews, OnViewChangedListener {
    /**
     * Owned by this instance; every setContentView variant below notifies it, so onViewChanged
     * runs after each content change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier while init_ runs, so the registerOnViewChangedListener
        // call inside it registers this activity with its own notifier rather than whichever one
        // was current; the previous notifier is restored afterwards so other instances keep
        // theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so mPrefs and mApi are already set when the parent's onCreate
        // runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout last is what triggers onViewChanged, so the view fields stay null
        // during the parent's onCreate and are filled only by this call.
        setContentView(R.layout.activity_account_activate);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the type the caller assigns to decides T, so a mismatched view type
        // surfaces as a ClassCastException at the call site.
        return (T) (findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the content is replaced rebinds every view field to the new hierarchy.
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

    /**
     * Entry point for building an intent that targets this class rather than the parent activity.
     */
    public static AccountActivateActivity_.IntentBuilder_ intent(Context context) {
        return new AccountActivateActivity_.IntentBuilder_(context);
    }

    /**
     * Results started through this builder go back to the fragment, not to its host activity.
     */
    public static AccountActivateActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new AccountActivateActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the current layout lacks that id; only the two buttons are
        // null-checked before listeners are attached.
        tvHeader = ((TextView) hasViews.internalFindViewById(R.id.tv_header));
        tvInfo = ((TextView) hasViews.internalFindViewById(R.id.tv_info));
        btSendActivation = ((Button) hasViews.internalFindViewById(R.id.bt_send_activation));
        btProceed = ((Button) hasViews.internalFindViewById(R.id.bt_proceed));
        if (btSendActivation != null) {
            btSendActivation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AccountActivateActivity_.this.onSendActivationClicked();
                }
            });
        }
        if (btProceed != null) {
            btProceed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AccountActivateActivity_.this.onProceedClicked();
                }
            });
        }
        // Called only after every field above is assigned, so overrides can rely on the views
        // being bound.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Posting to the UI thread with zero delay lets background tasks change the busy state,
        // which touches views.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AccountActivateActivity_.super.setBusy(busy);
            }
        }, 0);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AccountActivateActivity_.super.showConnectionDialog(titleRes, messRes);
            }
        }, 0);
    }

    @Override
    public void showUpdateDialog(final int title, final int mess, final int update) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AccountActivateActivity_.super.showUpdateDialog(title, mess, update);
            }
        }, 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AccountActivateActivity_.super.showNeutralDialog(titleRes, messRes);
            }
        }, 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AccountActivateActivity_.super.showNeutralDialog(titleRes, mess);
            }
        }, 0);
    }

    @Override
    protected void done(final boolean success, final String message, final String status) {
        // Background methods that report through done end up here, and the parent's done then runs
        // on the UI thread where it can update views and show dialogs.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AccountActivateActivity_.super.done(success, message, status);
            }
        }, 0);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs the parent's version on a background thread; any Throwable it throws is handed to
        // the default uncaught-exception handler instead of being swallowed by the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AccountActivateActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                    handler.uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void redeemAllLocallyRedeemedCoupons() {
        // Same background hand-off as above, for the coupon redemption.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AccountActivateActivity_.super.redeemAllLocallyRedeemedCoupons();
                } catch (Throwable e) {
                    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                    handler.uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void sendEmailConfirmation() {
        // Same background hand-off, for sending the email confirmation.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AccountActivateActivity_.super.sendEmailConfirmation();
                } catch (Throwable e) {
                    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                    handler.uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void activateAccount() {
        // Same background hand-off, for the activation request.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AccountActivateActivity_.super.activateAccount();
                } catch (Throwable e) {
                    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                    handler.uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<AccountActivateActivity_.IntentBuilder_> {
        /**
         * Set only by the Fragment constructor; when present it takes priority in startForResult.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AccountActivateActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the context for building the intent.
            super(fragment.getActivity(), AccountActivateActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override()
        public PostActivityStarter startForResult(int requestCode) {
            // Fragment first, then an Activity context with the builder's last options; a context
            // that is not an Activity cannot receive a result, so it falls back to startActivity
            // and requestCode goes unused.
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
