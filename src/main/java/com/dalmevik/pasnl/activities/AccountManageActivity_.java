/*
 * Wires AccountManageActivity to its layout and moves selected calls onto the right thread.
 * onCreate creates mPrefs and mApi and registers for view notifications, then inflates the layout.
 * Each setContentView overload then fires onViewChanged, which looks up the text view and five
 * buttons, routes their clicks to the matching handlers and finally calls onAfterViews. Busy,
 * dialog and done methods are queued on the main thread, while profile, coupon and account work is
 * pushed onto a background thread. IntentBuilder_ starts the screen from a Context or a Fragment.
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

public final class AccountManageActivity_ extends AccountManageActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier that delivers the view-changed callback to onViewChanged; it is the
     * global notifier only while init_ runs, so the registration made there lands on this object
     * and not on another activity's.
     */
    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swap in this activity's notifier and keep the old one; init_ must run inside this
        // window, because registerOnViewChangedListener adds to whichever notifier is current at
        // that moment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        // Runs before super.onCreate, so mPrefs and mApi are already assigned when the superclass
        // onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restore the previous notifier so later registrations made elsewhere are not attached to
        // this activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating here, after super.onCreate, reaches onViewChanged through the setContentView
        // override below, so fields and click listeners are set at the end of onCreate.
        setContentView(R.layout.activity_account_manage);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type decides the result, so a layout view of another
        // class fails only at the cast in onViewChanged, with a ClassCastException.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Preferences and API client are new objects for each activity instance and fill inherited
        // fields.
        mPrefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the layout is attached lets onViewChanged find the views; calling any
        // overload again repeats the lookup, the listener binding and onAfterViews.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        // Same notification as the int overload, so content set from a View object is bound the
        // same way.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    public static AccountManageActivity_.IntentBuilder_ intent(Context context) {
        return new AccountManageActivity_.IntentBuilder_(context);
    }

    public static AccountManageActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new AccountManageActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for an id absent from the current content; tvManageInfo is
        // stored as is, while each button below gets a listener only when it was found.
        tvManageInfo = ((TextView) hasViews.internalFindViewById(R.id.tv_info_large));
        btChangeEmail = ((Button) hasViews.internalFindViewById(R.id.bt_change_email));
        btChangePassword = ((Button) hasViews.internalFindViewById(R.id.bt_change_password));
        btDisconnectAccount = ((Button) hasViews.internalFindViewById(R.id.bt_disconnect_account));
        btDeleteAccount = ((Button) hasViews.internalFindViewById(R.id.bt_delete_account));
        btMyPasNL = ((Button) hasViews.internalFindViewById(R.id.bt_my_pasnl));
        // The listener only forwards; the click behaviour lives in the inherited handler methods.
        if (btChangeEmail!= null) {
            btChangeEmail.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AccountManageActivity_.this.onChangeEmailClicked();
                }

            }
            );
        }
        if (btChangePassword!= null) {
            btChangePassword.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AccountManageActivity_.this.onChangePasswordClicked();
                }

            }
            );
        }
        if (btDisconnectAccount!= null) {
            btDisconnectAccount.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AccountManageActivity_.this.onDisconnectAccountClicked();
                }

            }
            );
        }
        if (btDeleteAccount!= null) {
            btDeleteAccount.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AccountManageActivity_.this.onDeleteAccountClicked();
                }

            }
            );
        }
        if (btMyPasNL!= null) {
            btMyPasNL.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AccountManageActivity_.this.onMyPasNLClicked();
                }

            }
            );
        }
        // Called last, after every field above is assigned and every found button has its
        // listener, so onAfterViews can rely on them.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Queues the superclass call on the main thread and returns at once, so setBusy can be
        // called from a worker; calls queued one after another run in that order.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AccountManageActivity_.super.setBusy(busy);
            }

        }
        , 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        // Same main-thread hop as setBusy, so a dialog requested from a background task shows
        // after an earlier setBusy from that task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AccountManageActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }
        , 0L);
    }

    @Override
    public void showUpdateDialog(final int eReceived, final int sReceived, final int cReceived) {
        // The three resource ids pass through unchanged; the dialog is built later on the main
        // thread, not during this call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AccountManageActivity_.super.showUpdateDialog(eReceived, sReceived, cReceived);
            }

        }
        , 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AccountManageActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }
        , 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AccountManageActivity_.super.showNeutralDialog(titleRes, mess);
            }

        }
        , 0L);
    }

    @Override
    protected void done(final boolean result, final String message, final String status) {
        // done is queued like the dialog methods, so from a worker it runs after any setBusy or
        // dialog calls that worker queued first.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AccountManageActivity_.super.done(result, message, status);
            }

        }
        , 0L);
    }

    @Override
    public void doneRedeeming() {
        // Deferred to the main thread as well, so its effect has not happened yet when this
        // returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AccountManageActivity_.super.doneRedeeming();
            }

        }
        , 0L);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs the superclass method on a background thread; any call it makes to setBusy, done or
        // the dialog methods dispatches to the overrides here and is therefore posted back to the
        // main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    AccountManageActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    // A Throwable from the work is handed to the process-wide default handler on
                    // the worker thread instead of disappearing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void redeemAllLocallyRedeemedCoupons() {
        // Coupon redemption also runs off the main thread, and this call returns before it
        // completes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    AccountManageActivity_.super.redeemAllLocallyRedeemedCoupons();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void unregisterAccount() {
        // Returns immediately while unregistering runs on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    AccountManageActivity_.super.unregisterAccount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void deleteAccount(final boolean copy) {
        // The copy flag is captured as a final and passed unchanged to the superclass on the
        // worker.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    AccountManageActivity_.super.deleteAccount(copy);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the intent for this activity; whether it starts from a Context or a Fragment decides
     * who receives the result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<AccountManageActivity_.IntentBuilder_>
    {

        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, AccountManageActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The context comes from the fragment, so the fragment must be attached to an activity
            // when the builder is made, otherwise the context is null.
            super(fragment.getActivity(), AccountManageActivity_.class);
            fragment_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragment_!= null) {
                // With a fragment, the result comes back to the fragment's onActivityResult rather
                // than the host activity's.
                fragment_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    // An Activity context gets a real result, together with any options set on the
                    // builder through lastOptions.
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A non-Activity context cannot receive results, so requestCode is dropped and
                    // the screen starts with a plain startActivity.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
