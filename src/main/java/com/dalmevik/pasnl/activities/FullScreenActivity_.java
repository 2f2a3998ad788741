package com.dalmevik.pasnl.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.ui.BarcodeView;
import com.dalmevik.pasnl.ui.HologramView;
import com.makeramen.RoundedImageView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Launchable subclass. It sets the layout and binds the views and click handlers.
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

}
