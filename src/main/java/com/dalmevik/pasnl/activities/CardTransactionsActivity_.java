/*
 * Concrete activity that wires views and dependencies into CardTransactionsActivity. onCreate
 * installs its own view-change notifier, creates the preferences and API client, then sets the
 * layout, which notifies onViewChanged to look up views, attach the button listener and call
 * onAfterViews. setBusy and the dialog methods are posted to the UI thread, and opening the
 * profile-finish screen runs on a background executor. A nested builder starts the activity from a
 * context or a fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public final class CardTransactionsActivity_ extends CardTransactionsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in around init_ and super.onCreate so that the listener
        // registration in init_ lands on this instance's notifier; the previous one is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires notifyViewChanged through the override below, which binds the
        // views and runs onAfterViews.
        setContentView(R.layout.activity_card_transactions);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a view of the wrong type fails with ClassCastException at the caller's
        // cast in onViewChanged.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        // Registers on whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies, so the fields are re-bound after any content
        // change.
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

    public static CardTransactionsActivity_.IntentBuilder_ intent(Context context) {
        return new CardTransactionsActivity_.IntentBuilder_(context);
    }

    public static CardTransactionsActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new CardTransactionsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Ids absent from the layout yield null, and only btFinishProfile is null-checked before
        // use.
        btFinishProfile = ((Button) hasViews.internalFindViewById(R.id.bt_finish_profile));
        tvLastUpdate = ((TextView) hasViews.internalFindViewById(R.id.tv_last_update));
        lvTransactions = ((ListView) hasViews.internalFindViewById(R.id.lv_transactions));
        tvTransactionsEmpty = ((TextView) hasViews.internalFindViewById(R.id.tv_transactions_empty));
        llTransactions = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_transactions));
        if (btFinishProfile != null) {
            btFinishProfile.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CardTransactionsActivity_.this.bt_finish_profile();
                }
            });
        }
        // Called last because the base setup uses lvTransactions, tvLastUpdate and
        // btFinishProfile, which must already be bound.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Posted to the UI thread so the broadcast receiver and loader callbacks can call it
        // freely; mBusy in the base class changes only when this task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardTransactionsActivity_.super.setBusy(busy);
            }

        }, 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardTransactionsActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }, 0L);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardTransactionsActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }

        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardTransactionsActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardTransactionsActivity_.super.showNeutralDialog(titleRes, mess);
            }

        }, 0L);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs off the UI thread; any Throwable is handed to the default uncaught-exception
        // handler rather than being lost in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardTransactionsActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CardTransactionsActivity_.IntentBuilder_>
    {

        /**
         * Set only by the fragment constructor; when present, the result is delivered to the
         * fragment.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CardTransactionsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CardTransactionsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment is preferred, then an Activity with lastOptions; a plain Context cannot
            // receive a result, so it starts without the request code.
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
