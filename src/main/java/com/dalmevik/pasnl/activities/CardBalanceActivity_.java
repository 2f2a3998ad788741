/*
 * Runs CardBalanceActivity: it inflates the stamp card layout, finds the views and wires their
 * clicks, and moves many of the parent's methods onto fixed threads. onCreate makes its own
 * OnViewChangedNotifier current while init_ registers this activity and creates mPrefs and mApi.
 * Each setContentView then notifies that listener, so onViewChanged assigns the view fields and
 * calls onAfterViews. Methods that touch views or dialogs are posted to the UI thread executor,
 * and those that may block run on the background executor; callers do not wait for either.
 * IntentBuilder_ starts this screen from a context or a support fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardBalanceResponse;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CardBalanceActivity_ extends CardBalanceActivity
    implements HasViews, OnViewChangedListener {

    /**
     * Owned by this instance; it collects the listener registered in init_ and notifies it
     * whenever the content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this notifier current is what lets the registration in init_ land on it; the
        // previous one is restored right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged through the override below, so the views exist
        // before onAfterViews reads them.
        setContentView(R.layout.activity_card_stamp_card);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    /**
     * mPrefs and mApi are created before super.onCreate runs.
     */
    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
    }

    /**
     * Every setContentView variant notifies, so any new layout rebinds the fields and runs
     * onAfterViews again.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A view missing from the layout leaves its field null, and its click listener is then not
        // attached.
        btFinishProfile = ((Button) hasViews.internalFindViewById(R.id.bt_finish_profile));
        btFullStampCards = ((Button) hasViews.internalFindViewById(R.id.bt_full_stamp_cards));
        gvPunchTable = ((GridView) hasViews.internalFindViewById(R.id.punch_table));
        rlFullStampsLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_full_stamps));
        tvRewardDescription = ((TextView) hasViews.internalFindViewById(R.id.tv_reward_description));
        tvStampcardAmount = ((TextView) hasViews.internalFindViewById(R.id.tv_stampcard_amount));
        tvLastUpdate = ((TextView) hasViews.internalFindViewById(R.id.tv_last_update));
        btScanStamp = ((Button) hasViews.internalFindViewById(R.id.bt_scan_stamp));
        tvNoInfo = ((TextView) hasViews.internalFindViewById(R.id.tv_no_info));
        llPunchProgress = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_punch_progress));
        llBalanceInfo = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_balance_info));
        tvBalance = ((TextView) hasViews.internalFindViewById(R.id.tv_balance));
        btTransactions = ((Button) hasViews.internalFindViewById(R.id.bt_transactions));
        ivLogo = ((ImageView) hasViews.internalFindViewById(R.id.iv_logo));
        flLogo = ((FrameLayout) hasViews.internalFindViewById(R.id.vg_logo));
        if (btTransactions!= null) {
            btTransactions.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    btTransactions();
                }

            });
        }
        if (btFullStampCards!= null) {
            btFullStampCards.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    rl_full_stamps();
                }

            });
        }
        if (btFinishProfile!= null) {
            btFinishProfile.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    btFinishProfileClicked();
                }

            });
        }
        if (btScanStamp!= null) {
            btScanStamp.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    btScanStampClicked();
                }

            });
        }
        // Runs only after every field above is assigned, since onAfterViews and updateLayout use
        // them.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // The parent setBusy goes through the UI thread executor. It may run after this call
        // returns, so mBusy and the menu can still hold the old state right after it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CardBalanceActivity_. super.setBusy(busy);
            }
        }
        , 0);

    }

    /**
     * Dialog calls are posted to the UI thread so background tasks can request them.
     */
    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CardBalanceActivity_. super.showConnectionDialog(titleRes, messRes);
            }
        }
        , 0);

    }

    @Override
    public void showUpdateDialog(final int titleId, final int messageId, final int cancelId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CardBalanceActivity_. super.showUpdateDialog(titleId, messageId, cancelId);
            }
        }
        , 0);

    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CardBalanceActivity_. super.showNeutralDialog(titleRes, messRes);
            }
        }
        , 0);

    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CardBalanceActivity_. super.showNeutralDialog(titleRes, mess);
            }
        }
        , 0);

    }

    /**
     * The parent's update runs on the UI thread, after this method has returned.
     */
    @Override
    protected void updateBalance(final CardBalanceResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CardBalanceActivity_. super.updateBalance(response);
            }
        }
        , 0);

    }

    /**
     * In onActivityResult the argument is computed by the caller before posting, while the card
     * reload happens when the posted task runs.
     */
    @Override
    public void updateLayout(final int punchesToAnimate) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CardBalanceActivity_. super.updateLayout(punchesToAnimate);
            }
        }
        , 0);

    }

    /**
     * The parent's setBusyRefresh calls setBusy, which this class posts again, so the busy flag
     * and menu change one post later than the progress row.
     */
    @Override
    protected void setBusyRefresh(final boolean isBusy) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CardBalanceActivity_. super.setBusyRefresh(isBusy);
            }
        }
        , 0);

    }

    /**
     * Runs on a background thread; any Throwable is handed to the process-wide default handler
     * instead of being lost in the executor.
     */
    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    CardBalanceActivity_. super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );

    }

    /**
     * Same background handling as above, so the caller's click handler returns at once.
     */
    @Override
    public void openStampScanActivity() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    CardBalanceActivity_. super.openStampScanActivity();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );

    }

    /**
     * Validation runs off the UI thread; its UI updates go through the posted methods above.
     */
    @Override
    protected void validatePunchcodeInBackground(final String punchCode) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    CardBalanceActivity_. super.validatePunchcodeInBackground(punchCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );

    }

    /**
     * Collects extras into an intent for CardBalanceActivity_ and starts it from an activity, a
     * plain context or a support fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CardBalanceActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CardBalanceActivity_.class);
        }

        /**
         * Uses the fragment's activity as the context and keeps the fragment so results are
         * delivered to it.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CardBalanceActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * A fragment starts the screen itself and gets the result; an Activity context starts it
         * with the stored options; any other context starts it with no result, and the request
         * code is not used.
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
            // Returned so callers can chain calls after the start.
            return new PostActivityStarter(context);
        }

    }

}
