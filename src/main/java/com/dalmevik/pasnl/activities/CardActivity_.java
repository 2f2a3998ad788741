/*
 * Extends the card screen activity with what it needs at runtime: it creates the preferences and
 * API client, binds the listed view fields once a layout is set, and moves many overridden methods
 * onto a chosen thread. onCreate installs this instance's notifier, runs init_ (which registers
 * this object as a view listener and builds the dependencies), calls the parent onCreate, restores
 * the previous notifier and then sets the layout. Each setContentView variant fires the notifier,
 * which calls onViewChanged to fill the view fields and then onAfterViews. UI methods are posted
 * to the main thread, work methods go to a background executor, and IntentBuilder_ launches the
 * screen.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardBalanceResponse;
import com.dalmevik.pasnl.scanner.Barcode;
import com.dalmevik.pasnl.ui.BarcodeView;
import com.dalmevik.pasnl.ui.HologramView;
import com.dalmevik.pasnl.ui.ResponsiveScrollView;
import com.makeramen.RoundedImageView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Launching this subclass rather than its parent is what gets mPrefs and mApi assigned, the view
 * fields bound and the thread switching below applied.
 */
public final class CardActivity_
    extends CardActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier that holds the listener registered in init_; every setContentView
     * overload triggers it, so view binding reruns whenever the content view is replaced.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this instance's one so that the registration
        // inside init_ lands here; the old notifier is kept so it can be put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so that mPrefs and mApi already exist while the parent's
        // onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Putting the previous notifier back keeps later registrations made elsewhere from being
        // attached to this activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate, so the view fields are bound and onAfterViews
        // runs only after the parent's onCreate has returned; if the parent also sets a layout,
        // binding runs for that one as well.
        setContentView(R.layout.fragment_card);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast here is unchecked, so a view of the wrong type only fails at the explicit casts
        // in onViewChanged, and an id absent from the layout yields null.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        // Adds this activity to the notifier installed in onCreate, which is what links each
        // setContentView call to onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying only after the parent has set the content lets findViewById in onViewChanged
        // see the new views.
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
     * Entry point for launching the screen from any Context; chain builder options on the result,
     * then start it.
     */
    public static CardActivity_.IntentBuilder_ intent(Context context) {
        return new CardActivity_.IntentBuilder_(context);
    }

    /**
     * Variant for a support Fragment, so that a screen started for a result reports back to that
     * fragment.
     */
    public static CardActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CardActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup uses an id from the current layout; a missing id leaves the field null, and
        // a view of another type throws ClassCastException at its cast.
        ivCard = ((RoundedImageView) hasViews.internalFindViewById(R.id.iv_card));
        bvBarcode = ((BarcodeView) hasViews.internalFindViewById(R.id.bv_barcode));
        tvBarcode = ((TextView) hasViews.internalFindViewById(R.id.tv_barcode));
        ivHologram = ((HologramView) hasViews.internalFindViewById(R.id.iv_hologram));
        rsvInfo = ((ResponsiveScrollView) hasViews.internalFindViewById(R.id.rsv_card));
        mHeader = ((ViewGroup) hasViews.internalFindViewById(R.id.ll_card_header));
        btFinishProfile = ((Button) hasViews.internalFindViewById(R.id.bt_finish_profile));
        rlFinishProfile = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_finish_profile));
        llUpdateBalance = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_update_balance));
        rlCardFragment = ((ViewGroup) hasViews.internalFindViewById(R.id.rl_card_fragment));
        tvStatus = ((TextView) hasViews.internalFindViewById(R.id.tv_status));
        llPunchProgress = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_punch_progress));
        mList = ((ListView) hasViews.internalFindViewById(R.id.lv_list_all));
        wrapFields = ((LinearLayout) hasViews.internalFindViewById(R.id.wrap_fields));
        bt_close = ((Button) hasViews.internalFindViewById(R.id.bt_close));
        // Called last, so onAfterViews runs only after every field above has been looked up.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Posting to the main thread lets this be called from any thread, including the background
        // tasks below; the call returns without waiting for the parent method to run.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The qualified super call reaches CardActivity's version; calling setBusy here
                // instead would post the task again endlessly.
                CardActivity_. super.setBusy(busy);
            }

        }
        , 0);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.showConnectionDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showUpdateDialog(final int title, final int message, final int jumpToId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.showUpdateDialog(title, message, jumpToId);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.showNeutralDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.showNeutralDialog(titleRes, mess);
            }

        }
        , 0);
    }

    @Override
    protected void updateBalance(final CardBalanceResponse response) {
        // Because the parent reads the response later on the main thread, a caller that changes it
        // after this call races with that read.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.updateBalance(response);
            }

        }
        , 0);
    }

    @Override
    protected void setBusyRefresh(final boolean refresh) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.setBusyRefresh(refresh);
            }

        }
        , 0);
    }

    @Override
    protected void updateStatusElements() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.updateStatusElements();
            }

        }
        , 0);
    }

    @Override
    public void updatePartialElements() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.updatePartialElements();
            }

        }
        , 0);
    }

    @Override
    public void setFinishProfileEnabled(final boolean isEnabled) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.setFinishProfileEnabled(isEnabled);
            }

        }
        , 0);
    }

    @Override
    protected void toggleAvailability(final boolean enable) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.toggleAvailability(enable);
            }

        }
        , 0);
    }

    @Override
    protected void loadCardBarcode() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.loadCardBarcode();
            }

        }
        , 0);
    }

    @Override
    public void loadBarcode(final Barcode barcode, final String barcodeDisplay) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.loadBarcode(barcode, barcodeDisplay);
            }

        }
        , 0);
    }

    @Override
    protected void loadCardImage(final boolean force) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.loadCardImage(force);
            }

        }
        , 0);
    }

    @Override
    public void loadCardPhoto(final Point dimension, final boolean force) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.loadCardPhoto(dimension, force);
            }

        }
        , 0);
    }

    @Override
    protected void showHologram() {
        // Unlike the other main-thread wrappers, this one waits 500 ms before the parent method
        // runs, so the hologram appears half a second after the request.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.showHologram();
            }

        }
        , 500);
    }

    @Override
    protected void editCard() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.editCard();
            }

        }
        , 0);
    }

    @Override
    protected void updateMessageButton() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.updateMessageButton();
            }

        }
        , 0);
    }

    @Override
    protected void updateAdButton() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.updateAdButton();
            }

        }
        , 0);
    }

    @Override
    protected void updateStampCardButton() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.updateStampCardButton();
            }

        }
        , 0);
    }

    @Override
    protected void updateFullStampCardsButton() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.updateFullStampCardsButton();
            }

        }
        , 0);
    }

    @Override
    protected void updateLoyaltyCardButton() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.updateLoyaltyCardButton();
            }

        }
        , 0);
    }

    @Override
    protected void setCardDisabled(final boolean disabled) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardActivity_. super.setCardDisabled(disabled);
            }

        }
        , 0);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs the parent method on a background executor with no delay, so the calling thread is
        // not held up by whatever work the parent does.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardActivity_. super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    // Errors are passed to the thread's default uncaught-exception handler instead
                    // of being lost inside the executor, so they reach whatever handles uncaught
                    // exceptions for the app.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void openStampScanActivity() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardActivity_. super.openStampScanActivity();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void validatePunchcodeInBackground(final String punchCode) {
        // The punch code string is captured by the task and validated on the worker thread after
        // this method has already returned.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardActivity_. super.validatePunchcodeInBackground(punchCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void redeemLocallyRedeemedStampCards() {
        // Same background pattern; any UI change this work needs should go through the main-thread
        // wrappers above rather than touching views directly.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardActivity_. super.redeemLocallyRedeemedStampCards();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void redeemLocallyRedeemedCoupons() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardActivity_. super.redeemLocallyRedeemedCoupons();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void postRegistration() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardActivity_. super.postRegistration();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void deleteCard() {
        // Deletion runs off the main thread, so the caller cannot rely on the card being gone when
        // this method returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardActivity_. super.deleteCard();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void loadCardImages() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardActivity_. super.loadCardImages();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void loadHologram() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardActivity_. super.loadHologram();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void deleteCardFromAPI(final Card card) {
        // The card reference is read on the worker thread after this method returns, so the caller
        // should not alter that card in the meantime.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardActivity_. super.deleteCardFromAPI(card);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the Intent that opens CardActivity_ and decides how to start it; options set through
     * the parent builder are gathered before startForResult is called.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CardActivity_.IntentBuilder_>
    {

        /**
         * Set only by the Fragment constructor; when it is non-null, startForResult goes through
         * the fragment.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CardActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // getActivity() supplies the context, so the fragment must already be attached to an
            // activity when the builder is created.
            super(fragment.getActivity(), CardActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Trying the fragment first makes the result arrive in the fragment's onActivityResult
            // instead of the host activity's.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    // An Activity context can carry both the request code and any options stored
                    // on the builder as lastOptions.
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    // A context that is not an Activity cannot receive a result, so the request
                    // code is dropped and the screen is simply started.
                    context.startActivity(intent);
                }
            }
            // The returned starter wraps the same context so the caller can chain further steps
            // after the launch.
            return new PostActivityStarter(context);
        }

    }

}
