/*
 * Lays out a stamp card as rows of three image cells. The number of cells comes from the card's
 * maximum balance. The first (current balance mod maximum) cells load the applied stamp image and
 * the rest load the inactive one, through PasNL.kandinsky with bundled drawables as placeholders.
 * setCard rebuilds the whole grid, and animate plays the zoom animation on the most recently
 * filled stamps, which it finds by their numeric ids.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;

import org.androidannotations.annotations.EView;

@EView
public class CardStampView extends LinearLayout {
    private Card mCard;

    /**
     * Stamps per row. It also sets the weight sum, so every cell gets an equal share of the width.
     */
    private int mMaxInRow = 3;
    private int mStampSize;
    private int mPadding = 16;

    /**
     * One Animation instance, loaded when the view is constructed, is shared by every stamp that
     * animate starts.
     */
    private Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom);

    public CardStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setCard(Card card) {
        // -1 when no card was set before.
        int previousBalance = mCard != null ? mCard.getTotalBalanceAsInteger() : -1;
        mCard = card;

        updateHierarchy(previousBalance);

        invalidate();
    }

    public void animate(int amount) {
        for(int i = 0; i < amount; i++) {
            try {
                // Stamp ids are 1-based positions. With current balance 5 and amount 2 this
                // targets ids 5 and 4. A missing view or card throws, and the exception is
                // ignored.
                findViewById(mCard.getCurrentBalanceAsInteger() - i).startAnimation(animation);
            }
            catch (Exception e) {}
        }
    }

    public void updateHierarchy(int previousBalance) {
        try {
            int total = mCard.getMaxBalanceAsInteger();
            // For example, a maximum of 10 gives 3 full rows and 1 stamp left over.
            int rowCount = total / mMaxInRow;
            int remainingCount = total % mMaxInRow;

            removeAllViews();

            LayoutParams mainParams = (LinearLayout.LayoutParams) this.getLayoutParams();
            this.setWeightSum(mMaxInRow);
            this.setLayoutParams(mainParams);

            // The cell size is the smaller side of the view divided by the row count. A 900 by 600
            // view with 4 rows gives 150. Before layout both sides are 0, so the cells get size 0.
            mStampSize = this.getHeight() > this.getWidth() ? this.getWidth() : this.getHeight();
            // A maximum of 0 makes this divide by zero. The catch below logs it and leaves the
            // view empty, since the children were already removed.
            mStampSize /= (rowCount + (remainingCount > 0 ? 1 : 0));

            // Modulo makes a full card show no filled stamps. For example, balance 12 with maximum
            // 10 fills 2.
            int currentStamp = mCard.getCurrentBalanceAsInteger() % total;
            int cardNumber = 0;

            for (int x = 0; x < rowCount; x++) {

                LinearLayout lRow = new LinearLayout(getContext());
                LinearLayout.LayoutParams lParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                lRow.setLayoutParams(lParams);
                lRow.setWeightSum(mMaxInRow);

                for (int y = 0; y < mMaxInRow; y++) {
                    // The applied check uses the 0-based count before the increment, and the id
                    // gets the 1-based count after it. With currentStamp 2, stamps 1 and 2 are
                    // applied and stamp 3 is not.
                    ImageView iStamp = getStampImage(cardNumber < currentStamp, ++cardNumber);
                    lRow.addView(iStamp);
                }

                this.addView(lRow);
            }

            if (remainingCount > 0) {
                LinearLayout lRow = new LinearLayout(getContext());

                LinearLayout.LayoutParams lParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                lRow.setLayoutParams(lParams);
                lRow.setWeightSum(mMaxInRow);

                for (int y = 0; y < mMaxInRow; y++) {
                    if(y < remainingCount) {
                        ImageView iStamp = getStampImage(cardNumber < currentStamp, ++cardNumber);
                        lRow.addView(iStamp);
                    }
                    else {
                        // Blank cells pad the last row to three cells, so its stamps keep the same
                        // width as those in full rows.
                        ImageView iStamp = getEmptyImage(cardNumber);
                        lRow.addView(iStamp);
                    }
                }

                this.addView(lRow);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected ImageView getStampImage(boolean applied, int index) {
        ImageView img = new ImageView(getContext());
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (applied) {
            // noFade avoids a fade-in each time setCard rebuilds the grid. The active drawable
            // covers both loading and failure.
            PasNL.kandinsky(PasNL.getContext()).load(mCard.getStampCardAppliedUrl())
                    .placeholder(getResources().getDrawable(R.drawable.stamp_active))
                    .error(R.drawable.stamp_active)
                    .noFade()
                    .into(img);
        }
        else {
            PasNL.kandinsky(PasNL.getContext()).load(mCard.getStampCardInactiveUrl())
                    .placeholder(getResources().getDrawable(R.drawable.stamp_inactive))
                    .error(R.drawable.stamp_inactive)
                    .noFade()
                    .into(img);
        }
        img.setId(index);

        LinearLayout.LayoutParams iParams = new LinearLayout.LayoutParams(mStampSize, mStampSize, 1.0f);
        // Index mod 3 equal to 2 is the middle column (2, 5, 8), which gets half the padding on
        // its left and right sides. Every other margin is the full 16 px.
        iParams.setMargins(
                index % mMaxInRow == 2 ? mPadding / 2 : mPadding,
                mPadding,
                index % mMaxInRow == 2 || index % mMaxInRow == 3? mPadding / 2 : mPadding,
                mPadding);
        img.setLayoutParams(iParams);

        return img;
    }

    protected ImageView getEmptyImage(int index) {
        ImageView img = new ImageView(getContext());
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setId(index);

        LinearLayout.LayoutParams iParams = new LinearLayout.LayoutParams(mStampSize, mStampSize, 1.0f);
        // Blank cells get full padding on all sides.
        iParams.setMargins(mPadding, mPadding, mPadding, mPadding);
        img.setLayoutParams(iParams);

        return img;
    }
}
