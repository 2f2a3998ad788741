/*
 * Draws page dots for a pager that may loop. setViewPager makes the indicator a page-change
 * listener of the pager. onPageSelected stores the raw position, and onDraw reduces it modulo the
 * real page count. Measuring and drawing both use the same step between circle centres and the
 * same real count. Every pager callback is passed on unchanged to the listener from
 * setOnPageChangeListener.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of circles, one per real page of a looping pager, with the current page filled. A pager
 * whose adapter is a LoopingPagerAdapter reports raw positions far beyond its real page count;
 * they are drawn as position % getRealCount().
 */
public class LoopingCirclePageIndicator extends View implements PageIndicator {

    /**
     * The radius is 4dp in pixels; for example, a density of 2 gives 8px.
     */
    private final float mRadius;
    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mExtraSpacing;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * This is the raw pager position and can exceed the real count; only onDraw reduces it.
     */
    private int mCurrentPage;

    public LoopingCirclePageIndicator(Context context) {
        super(context);
        mRadius = 4 * context.getResources().getDisplayMetrics().density;
        mPaintPage.setStyle(Paint.Style.FILL);
        mPaintPage.setColor(Color.LTGRAY);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(Color.DKGRAY);
    }

    public void setFillColor(int fillColor) {
        mPaintFill.setColor(fillColor);
        invalidate();
    }

    /**
     * Pixels added to the gap between two circles.
     */
    public void setExtraSpacing(int extraSpacing) {
        mExtraSpacing = extraSpacing;
        requestLayout();
        invalidate();
    }

    /**
     * Number of distinct pages; the pager's own count when its adapter does not loop, 0 without
     * an adapter.
     */
    public int getRealCount() {
        // Before setViewPager, or while the pager has no adapter, the count is 0, so nothing is
        // drawn and the measured width is just the padding.
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (adapter == null) {
            return 0;
        }
        return adapter instanceof LoopingPagerAdapter ? ((LoopingPagerAdapter) adapter).getRealCount() : adapter.getCount();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Passing the current pager again returns early, so the listener is never added to it
        // twice.
        if (mViewPager == view) {
            return;
        }
        // The old pager stops sending page changes here.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        // view must not be null, because its methods are called directly.
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = view.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // setViewPager must come first, because mViewPager is used without a null check.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The raw position is kept here; onDraw reduces it to a dot index.
        mCurrentPage = position;
        invalidate();
        // The listener gets the pager's raw position, as the pager reports it.
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    private float getStep() {
        // The distance between circle centres is one diameter, plus a gap of one radius, plus the
        // extra spacing. For example, a radius of 8 with no extra spacing gives 16 + 8 = 24.
        return 2 * mRadius + mRadius + mExtraSpacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getRealCount();
        // For example, 3 pages with a radius of 8 and a step of 24 give 2 × 24 + 16 = 64px, plus
        // the padding. A count of 0 leaves only the padding.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + (count > 0 ? (count - 1) * getStep() + 2 * mRadius : 0));
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getRealCount();
        if (count == 0) {
            return;
        }
        // The row is centred horizontally within the padding.
        float rowWidth = (count - 1) * getStep() + 2 * mRadius;
        // Centre of the first circle: the free width is split evenly on both sides, then one
        // radius is added.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + mRadius;
        // Circles sit against the top padding and are not centred vertically.
        float cy = getPaddingTop() + mRadius;
        // For example, a raw position of 1002 with 5 real pages fills the dot at index 2.
        int current = mCurrentPage % count;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * getStep(), cy, mRadius, i == current ? mPaintFill : mPaintPage);
        }
    }
}
