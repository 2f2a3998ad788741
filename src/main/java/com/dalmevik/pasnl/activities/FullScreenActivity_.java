package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.ui.BarcodeView;
import com.dalmevik.pasnl.ui.HologramView;
import com.makeramen.RoundedImageView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Launchable subclass. It sets the layout, binds the views and click handlers, then reroutes the
 * dialog and busy methods onto the UI thread and the profile lookup onto a background executor.
 */
public final class FullScreenActivity_
    extends FullScreenActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // FullScreenActivity sets no layout itself; this call binds the views and runs
        // onAfterViews, before onResume loads the card or coupon into them.
        setContentView(R.layout.activity_fullscreen);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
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

    public static FullScreenActivity_ .IntentBuilder_ intent(Context context) {
        return new FullScreenActivity_ .IntentBuilder_(context);
    }

    public static FullScreenActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new FullScreenActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        vg_front = ((ViewGroup) hasViews.internalFindViewById(R.id.vg_front));
        vg_back = ((ViewGroup) hasViews.internalFindViewById(R.id.vg_back));
        iv_card = ((RoundedImageView) hasViews.internalFindViewById(R.id.iv_card));
        tvBarcode = ((TextView) hasViews.internalFindViewById(R.id.tv_barcode));
        tvBarcodeLeft = ((TextView) hasViews.internalFindViewById(R.id.tv_barcode_left));
        tvBarcodeRight = ((TextView) hasViews.internalFindViewById(R.id.tv_barcode_right));
        iv_logo = ((ImageView) hasViews.internalFindViewById(R.id.iv_logo));
        tvBeam = ((TextView) hasViews.internalFindViewById(R.id.tv_beam));
        bvBarcode = ((BarcodeView) hasViews.internalFindViewById(R.id.bv_barcode));
        bvBarcodeLeft = ((BarcodeView) hasViews.internalFindViewById(R.id.bv_barcode_left));
        bvBarcodeRight = ((BarcodeView) hasViews.internalFindViewById(R.id.bv_barcode_right));
        iv_hologram1 = ((HologramView) hasViews.internalFindViewById(R.id.iv_hologram1));
        iv_hologram2 = ((HologramView) hasViews.internalFindViewById(R.id.iv_hologram2));
        {
            // A tap anywhere on the barcode side closes the screen.
            View view = hasViews.internalFindViewById(R.id.vg_back);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FullScreenActivity_.this.onBarcodeClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.vg_front);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FullScreenActivity_.this.onCardClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.tv_beam);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FullScreenActivity_.this.beamClick();
                    }

                }
                );
            }
        }
        // Runs last, after every field and listener is bound.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FullScreenActivity_.super.setBusy(busy);
            }

        }
        , 0);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FullScreenActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FullScreenActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FullScreenActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FullScreenActivity_.super.showNeutralDialog(titleRes, message);
            }

        }
        , 0);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int resultCode) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    FullScreenActivity_.super.tryToOpenProfileFinishActivity(card, resultCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the launch intent from a Context or a support Fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<FullScreenActivity_.IntentBuilder_>
    {

        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, FullScreenActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), FullScreenActivity_.class);
            fragment_ = fragment;
        }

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
