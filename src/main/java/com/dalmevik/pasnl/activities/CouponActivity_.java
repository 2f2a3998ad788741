/*
 * Binds CouponActivity to its layout and to threads. onCreate installs a per-instance notifier,
 * creates prefs and the API client, and then setContentView triggers onViewChanged, which binds
 * every view field, attaches click handlers and finally calls onAfterViews. The UI-facing
 * overrides (setBusy, the dialogs, hologram, timer and button methods) post the parent
 * implementation to the main thread through UiThreadExecutor. The network-bound overrides (redeem,
 * unlockCoupon, markAsRead, deleteCoupon, tryToOpenProfileFinishActivity) run the parent
 * implementation on BackgroundExecutor and pass any throwable to the default uncaught-exception
 * handler. IntentBuilder_ builds start intents for this activity from a context or a support
 * fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import com.dalmevik.pasnl.ui.BarcodeView;
import com.dalmevik.pasnl.ui.CouponSliderView;
import com.dalmevik.pasnl.ui.HologramView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CouponActivity_
    extends CouponActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Receives the listener registered in init_ and is fired by each setContentView overload.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier makes the registration in init_ and anything
        // registered during super.onCreate target this activity; the previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after super.onCreate, so the chain setContentView, onViewChanged, onAfterViews
        // runs only once the base onCreate has set up the action bar.
        setContentView(R.layout.activity_coupon);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * mPrefs and mApi are inherited fields and are filled before any parent onCreate code runs.
     */
    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
    }

    /**
     * Each setContentView overload notifies, so the view fields are rebound and onAfterViews runs
     * again whenever the content view is replaced.
     */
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

    public static CouponActivity_ .IntentBuilder_ intent(Context context) {
        return new CouponActivity_ .IntentBuilder_(context);
    }

    public static CouponActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new CouponActivity_ .IntentBuilder_(supportFragment);
    } 

    /**
     * Each lookup can return null if the layout lacks the id; click listeners are attached only
     * when the view exists, while the fields are assigned either way.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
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
        // The description WebView is bound under the tv_coupon_description id.
        wvCouponDescription = ((WebView) hasViews.internalFindViewById(R.id.tv_coupon_description));
        tvCouponDate = ((TextView) hasViews.internalFindViewById(R.id.tv_coupon_date));
        tvMoreInfo = ((TextView) hasViews.internalFindViewById(R.id.tv_more_info));
        tvTitle = ((TextView) hasViews.internalFindViewById(R.id.tv_coupon_title));
        bvBarcode = ((BarcodeView) hasViews.internalFindViewById(R.id.bv_barcode));
        tvCategory = ((TextView) hasViews.internalFindViewById(R.id.tv_coupon_category));
        tvActioncode = ((TextView) hasViews.internalFindViewById(R.id.tv_coupon_actioncode));
        {
            View view = hasViews.internalFindViewById(R.id.bt_coupon_screen_exit);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CouponActivity_.this.bt_coupon_screen_exit();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.bt_coupon_activate);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CouponActivity_.this.bt_coupon_activate();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.tv_more_info);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CouponActivity_.this.tvMoreInfo();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.bv_barcode);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CouponActivity_.this.bvBarcodeClicked();
                    }

                }
                );
            }
        }
        // The card logo and the base class logo share the same view, so loading a logo in
        // CouponActivity fills ivLogo too.
        ivCardLogo = ivLogo;
        // Runs last, so every field and click handler exists before coupon setup starts.
        onAfterViews();
    }

    /**
     * Posting to the main thread lets background code such as deleteCoupon toggle the busy state
     * directly.
     */
    @Override
    public void setBusy(final boolean busy) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CouponActivity_.super.setBusy(busy);
            }

        }
        , 0);
    }

    /**
     * Also posted, because deleteCoupon calls it from the background task on failure.
     */
    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CouponActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CouponActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CouponActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CouponActivity_.super.showNeutralDialog(titleRes, mess);
            }

        }
        , 0);
    }

    @Override
    public void hideHologram() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CouponActivity_.super.hideHologram();
            }

        }
        , 0);
    }

    @Override
    public void showHologram() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CouponActivity_.super.showHologram();
            }

        }
        , 0);
    }

    @Override
    public void disableCoupon() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CouponActivity_.super.disableCoupon();
            }

        }
        , 0);
    }

    /**
     * Posted so timer code off the main thread can touch views.
     */
    @Override
    public void timerFinished() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CouponActivity_.super.timerFinished();
            }

        }
        , 0);
    }

    /**
     * Posts each minutes-and-seconds update to the main thread for display.
     */
    @Override
    public void setTime(final int minutes, final int seconds) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CouponActivity_.super.setTime(minutes, seconds);
            }

        }
        , 0);
    }

    @Override
    public void hideCancelButton() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CouponActivity_.super.hideCancelButton();
            }

        }
        , 0);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // The parent body runs on a background thread and the call returns at once, so callers
        // cannot rely on its effects having happened.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CouponActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    // Rethrown through the default handler, so a failure in the background body
                    // reaches the app's global crash handling like one on the main thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void redeem() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CouponActivity_.super.redeem();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void unlockCoupon() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CouponActivity_.super.unlockCoupon();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Keeps the network call off the main thread; onAfterViews continues to updateBadges without
     * waiting for the server.
     */
    @Override
    protected void markAsRead() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CouponActivity_.super.markAsRead();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Called from the dialog's click on the main thread; the request itself runs in the
     * background.
     */
    @Override
    public void deleteCoupon() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CouponActivity_.super.deleteCoupon();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds intents targeting CouponActivity_; the fragment form keeps the fragment so results go
     * back to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CouponActivity_.IntentBuilder_>
    {

        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, CouponActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CouponActivity_.class);
            fragment_ = fragment;
        }

        /**
         * A fragment starts the activity itself so onActivityResult reaches it. An Activity
         * context goes through ActivityCompat with the last set options. Any other context cannot
         * receive results, so it starts the activity plainly and ignores the request code.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragment_!= null) {
                fragment_.startActivityForResult(intent, requestCode);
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
