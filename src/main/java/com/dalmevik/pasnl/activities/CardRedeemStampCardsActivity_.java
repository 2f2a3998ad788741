/*
 * Subclass that gives CardRedeemStampCardsActivity its runtime setup: it creates the preferences
 * and API client, binds the layout's views and click handlers, and then starts onAfterViews. It
 * also overrides the parent's methods so that each one runs on a fixed thread. Screen and dialog
 * methods such as setBusy, disableCoupon and finishActivity are queued to the main thread. redeem,
 * unlockCoupon, redeemStampCard and tryToOpenProfileFinishActivity run on a background executor. A
 * nested builder creates intents that start this class.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.ui.CouponSliderView;
import com.dalmevik.pasnl.ui.HologramView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CardRedeemStampCardsActivity_
    extends CardRedeemStampCardsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered in init_ and is told each time content is set, which
     * drives onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one so the registration in init_ lands on it.
        // The previous notifier is put back right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so mPrefs and mApi are set before the parent's onCreate
        // runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires notifyViewChanged, so view binding and onAfterViews both happen
        // here, inside onCreate.
        setContentView(R.layout.activity_stamp_cards_redeem);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Used by onViewChanged for every lookup; it returns null for an id the layout lacks.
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
        // Each setContentView variant notifies the listeners, so the views are bound again and
        // onAfterViews runs again whenever the content is replaced.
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

    public static CardRedeemStampCardsActivity_.IntentBuilder_ intent(Context context) {
        return new CardRedeemStampCardsActivity_.IntentBuilder_(context);
    }

    public static CardRedeemStampCardsActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new CardRedeemStampCardsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Binds the parent's view fields; an id missing from the layout leaves its field null.
        ivCouponImage = ((ImageView) hasViews.internalFindViewById(R.id.iv_coupon_image));
        coupon_slider = ((CouponSliderView) hasViews.internalFindViewById(R.id.coupon_slider_view));
        tvCouponExpireInfo = ((TextView) hasViews.internalFindViewById(R.id.tv_coupon_expire_info));
        tvCouponTimer = ((TextView) hasViews.internalFindViewById(R.id.tv_coupon_timer));
        btCouponActivate = ((Button) hasViews.internalFindViewById(R.id.bt_coupon_activate));
        ivHologram = ((HologramView) hasViews.internalFindViewById(R.id.iv_hologram));
        llRedeemPopup = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_redeem_popup));
        couponRedeemDate = ((TextView) hasViews.internalFindViewById(R.id.tv_coupon_redeem_date));
        llCouponDisabled = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_coupon_disabled));
        llDisable = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_disable));
        rlCouponScreen = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_coupon_screen));
        ivLogo = ((ImageView) hasViews.internalFindViewById(R.id.iv_logo));
        flLogo = ((FrameLayout) hasViews.internalFindViewById(R.id.vg_logo));
        tvInfo = ((TextView) hasViews.internalFindViewById(R.id.tv_redeem_info));
        tvStampcardRedeemInfo = ((TextView) hasViews.internalFindViewById(R.id.tv_stampcard_redeem_info));
        {
            // The exit button is only needed for its click, so it is looked up but not kept in a
            // field; the null check skips layouts that lack it.
            View view = hasViews.internalFindViewById(R.id.bt_coupon_screen_exit);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        bt_coupon_screen_exit();
                    }

                }
                );
            }
        }
        ;
        // The activate button bound above gets the same null guard before its click handler is
        // attached.
        if (btCouponActivate!= null) {
            btCouponActivate.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    bt_coupon_activate();
                }

            }
            );
        }
        // Runs last so that onAfterViews sees every bound field; it starts the parent's card and
        // coupon logic.
        onAfterViews();
    }

    /**
     * Builds intents for this class; startForResult picks how to launch by what the builder was
     * created from.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CardRedeemStampCardsActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CardRedeemStampCardsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the context, and keeps the fragment so that
            // results can go back to it.
            super(fragment.getActivity(), CardRedeemStampCardsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment is preferred so that the activity result is delivered to it.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A plain context cannot receive results, so the request code is dropped and
                    // the activity is simply started.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

    @Override
    public void setBusy(final boolean busy) {
        // Queued to the main thread with no delay, so background tasks such as redeem may call it
        // safely for views. Every override from here down to finishActivity follows the same
        // pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardRedeemStampCardsActivity_.super.setBusy(busy);
            }

        }, 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardRedeemStampCardsActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }, 0L);
    }

    @Override
    public void showUpdateDialog(final int titleId, final int messId, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardRedeemStampCardsActivity_.super.showUpdateDialog(titleId, messId, negBtnRes);
            }

        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardRedeemStampCardsActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardRedeemStampCardsActivity_.super.showNeutralDialog(titleRes, mess);
            }

        }, 0L);
    }

    @Override
    public void hideHologram() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardRedeemStampCardsActivity_.super.hideHologram();
            }

        }, 0L);
    }

    @Override
    public void showHologram() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardRedeemStampCardsActivity_.super.showHologram();
            }

        }, 0L);
    }

    @Override
    public void disableCoupon() {
        // Queued once, so the base disableCoupon runs one main-loop turn later. It then calls
        // redeemStampCard, which moves the work to a background thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardRedeemStampCardsActivity_.super.disableCoupon();
            }

        }, 0L);
    }

    @Override
    public void timerFinished() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardRedeemStampCardsActivity_.super.timerFinished();
            }

        }, 0L);
    }

    @Override
    public void setTime(final int minutes, final int seconds) {
        // minutes and seconds are final so that the queued task can read them when it runs later.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardRedeemStampCardsActivity_.super.setTime(minutes, seconds);
            }

        }, 0L);
    }

    @Override
    public void hideCancelButton() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardRedeemStampCardsActivity_.super.hideCancelButton();
            }

        }, 0L);
    }

    @Override
    public void finishActivity() {
        // redeemStampCard calls finishActivity from a background thread; this queue moves finish()
        // back to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CardRedeemStampCardsActivity_.super.finishActivity();
            }

        }, 0L);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs on the background executor with an empty id and serial and no delay. Any Throwable
        // is passed to the default uncaught-exception handler so it reaches the process handler
        // instead of staying inside the task. redeem, unlockCoupon and redeemStampCard below
        // follow the same pattern.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardRedeemStampCardsActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void redeem() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardRedeemStampCardsActivity_.super.redeem();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void unlockCoupon() {
        // On this background thread, the base unlockCoupon stores the updated card, calls the
        // superclass unlock, and then removes the stamp extra from the intent.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardRedeemStampCardsActivity_.super.unlockCoupon();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void redeemStampCard(final Coupon c) {
        // Called on the main thread from onAfterViews, once for each unredeemed coupon, and from
        // disableCoupon. Each call becomes its own background task, and its finishActivity call is
        // queued back to the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CardRedeemStampCardsActivity_.super.redeemStampCard(c);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
