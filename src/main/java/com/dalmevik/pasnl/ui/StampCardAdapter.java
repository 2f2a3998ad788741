/*
 * Builds one square stamp image per Boolean value of a card, showing it as applied or inactive.
 * The constructor copies the values into stampValues and loads the zoom animation once. getView
 * asks getStampImage for a fresh ImageView sized from the parent's width, then starts that shared
 * animation on the newest applied stamps.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;

import java.util.ArrayList;

public class StampCardAdapter extends ArrayAdapter<Boolean> {

    private final Context mContext;

    private Card mCard;

    private Animation animation;
    private ArrayList<Boolean> stampValues = new ArrayList<Boolean>();
    private int animate;

    final private static int mMaxInRow = 3;
    final private static int mPadding = 40;

    public StampCardAdapter(Context context, Card card, int animate, Boolean[] values) {
        super(context, R.layout.list_item_stamp_card, values);
        this.animation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom);
        this.animate = animate;
        mCard = card;
        mContext = context;

        // A null element in values throws NullPointerException here when it is unboxed.
        for (int i = 0; i < values.length; i++) {
            stampValues.add(values[i].booleanValue());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every call builds a new view and starts a new image
        // request.
        ImageView stampImage = getStampImage(stampValues.get(position), 0, parent);
        // Animate the most recently applied stamps
        if ((mCard.getCurrentBalanceAsInteger() - position) <= animate && stampValues.get(position))  {
            stampImage.startAnimation(animation);
        }
        return stampImage;
    }

    protected ImageView getStampImage(boolean test, int id, View parent) {
        ImageView stampImage = new ImageView(getContext());
        stampImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (test) {
            // Requests the card's applied-stamp image, with stamp_active as both placeholder and
            // error drawable, and the inactive URL with stamp_inactive otherwise.
            PasNL.kandinsky(PasNL.getContext()).load(this.mCard.getStampCardAppliedUrl()).placeholder(mContext.getResources().getDrawable(R.drawable.stamp_active)).error(R.drawable.stamp_active).noFade().into(stampImage);
        } else {
            PasNL.kandinsky(PasNL.getContext()).load(this.mCard.getStampCardInactiveUrl()).placeholder(mContext.getResources().getDrawable(R.drawable.stamp_inactive)).error(R.drawable.stamp_inactive).noFade().into(stampImage);
        }
        stampImage.setId(id);
        // The square's side is a third of the parent width, using integer division, minus
        // mPadding; a 900 px wide parent gives 300-40=260 px.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(parent.getWidth()/mMaxInRow - mPadding, parent.getWidth()/mMaxInRow - mPadding);
        stampImage.setClickable(false);
        stampImage.setEnabled(false);
        stampImage.setLayoutParams(params);
        return stampImage;
    }

}
