package com.dalmevik.pasnl.ui;

import android.content.Context;

import androidx.viewpager.widget.PagerAdapter;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * Row of circles, one per real page of a looping pager, with the current page filled. A pager
 * whose adapter is a LoopingPagerAdapter reports raw positions far beyond its real page count;
 * they are drawn as position % getRealCount().
 */
public class LoopingCirclePageIndicator extends CirclePageIndicator {

    public LoopingCirclePageIndicator(Context context) {
        super(context, null);
    }

    /**
     * Pixels added to the gap between two circles.
     */
    public void setExtraSpacing(int extraSpacing) {
        mStep = 3 * mRadius + extraSpacing;
        requestLayout();
        invalidate();
    }

    /**
     * Number of distinct pages; the pager's own count when its adapter does not loop, 0 without
     * an adapter.
     */
    public int getRealCount() {
        PagerAdapter adapter = mPager == null ? null : mPager.getAdapter();
        return adapter instanceof LoopingPagerAdapter ? ((LoopingPagerAdapter) adapter).getRealCount() : super.getDotCount();
    }

    @Override
    protected int getDotCount() {
        return getRealCount();
    }
}
