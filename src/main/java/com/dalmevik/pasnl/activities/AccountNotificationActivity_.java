/*
 * Connects AccountNotificationActivity to its layout and its thread rules. onCreate creates mPrefs
 * and mApi while this activity's own notifier is installed, then inflates the layout. The
 * setContentView overrides then trigger onViewChanged, which binds the two account buttons, the
 * checkbox and the skip button before calling onAfterViews. Busy, dialog and done calls are posted
 * to the main thread in call order, while profile opening and coupon redemption run on a
 * background thread. IntentBuilder_ starts the screen from a Context or a Fragment and routes the
 * result to match.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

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

public final class AccountNotificationActivity_ extends AccountNotificationActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance; it becomes the global notifier only during init_, which is what ties
     * the listener registration to this activity.
     */
    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Install this notifier and remember the old one; registration inside init_ depends on
        // this being current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        // Assigns mPrefs and mApi before super.onCreate, so the superclass onCreate already sees
        // both fields set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Put the earlier notifier back so registrations made outside this activity are
        // unaffected.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Loading the layout last runs the view lookup through the override below, after the rest
        // of onCreate has finished.
        setContentView(R.layout.activity_account_notification);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The generic cast is unchecked; a mismatched view type only surfaces as a
        // ClassCastException at the typed cast in onViewChanged.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notification must follow the super call so the views already exist when
        // onViewChanged looks them up; every later call binds again.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        // Keeps View-based content bound exactly like content set from a layout id.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    public static AccountNotificationActivity_.IntentBuilder_ intent(Context context) {
        return new AccountNotificationActivity_.IntentBuilder_(context);
    }

    public static AccountNotificationActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new AccountNotificationActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        btCreateAccount = ((Button) hasViews.internalFindViewById(R.id.bt_create_account));
        btConnectAccount = ((Button) hasViews.internalFindViewById(R.id.bt_connect_account));
        // cbDontShow is stored without a null check, and onSkipPressed reads it, so skipping
        // relies on the layout providing cb_dont_show.
        cbDontShow = ((CheckBox) hasViews.internalFindViewById(R.id.cb_dont_show));
        btSkip = ((Button) hasViews.internalFindViewById(R.id.bt_skip));
        // Buttons missing from the layout come back null and are simply left without a listener.
        if (btCreateAccount!= null) {
            btCreateAccount.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AccountNotificationActivity_.this.onCreateAccountPressed();
                }

            }
            );
        }
        if (btConnectAccount!= null) {
            btConnectAccount.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AccountNotificationActivity_.this.onConnectAccountPressed();
                }

            }
            );
        }
        if (btSkip!= null) {
            btSkip.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AccountNotificationActivity_.this.onSkipPressed();
                }

            }
            );
        }
        // Runs after all four fields are set and the found buttons have listeners.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean isBusy) {
        // Posts to the main thread and returns at once, so background work can toggle the busy
        // state; posts run in the order made.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AccountNotificationActivity_.super.setBusy(isBusy);
            }

        }
        , 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        // Main-thread hop shared with setBusy, keeping dialogs from a worker ordered after that
        // worker's earlier busy change.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AccountNotificationActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }
        , 0L);
    }

    @Override
    public void showUpdateDialog(final int eReceived, final int sReceived, final int cReceived) {
        // The resource ids are only captured here; the update dialog appears later on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AccountNotificationActivity_.super.showUpdateDialog(eReceived, sReceived, cReceived);
            }

        }
        , 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AccountNotificationActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }
        , 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        // String variant follows the same queueing, so mixing both overloads keeps their call
        // order.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AccountNotificationActivity_.super.showNeutralDialog(titleRes, mess);
            }

        }
        , 0L);
    }

    @Override
    protected void done(final boolean success, final String msgTitle, final String msgBody) {
        // One hop, like setBusy, so it runs after a setBusy call made just before it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AccountNotificationActivity_.super.done(success, msgTitle, msgBody);
            }

        }
        , 0L);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // The superclass method runs on a worker; its calls to the overridden UI methods dispatch
        // to the versions above and return to the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    AccountNotificationActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    // Forwards a Throwable to the default uncaught-exception handler on the worker
                    // thread instead of letting the executor absorb it.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void redeemAllLocallyRedeemedCoupons() {
        // Returns before redemption finishes; the work continues on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    AccountNotificationActivity_.super.redeemAllLocallyRedeemedCoupons();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Starts this screen; starting from a Fragment sends the result to that fragment, and starting
     * from a Context sends it to the activity when there is one.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<AccountNotificationActivity_.IntentBuilder_>
    {

        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, AccountNotificationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as context, which requires the fragment to be
            // attached when the builder is created.
            super(fragment.getActivity(), AccountNotificationActivity_.class);
            fragment_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragment_!= null) {
                // The result lands in the fragment's own onActivityResult.
                fragment_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    // Only an Activity context can get the result back, and any options set on the
                    // builder are passed on through lastOptions.
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // For any other context the request code is ignored and no result is
                    // delivered.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
