// Stand-in for ViewPagerIndicator's CirclePageIndicator, whose served builds take the support-library ViewPager: a row of dots, one per page of an androidx ViewPager, the current one filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mRadius;
    /** Distance between the centres of two dots. */
    protected float mStep;
    protected ViewPager mPager;
    private int mCurrent;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mStep = 3 * mRadius;
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(mRadius / 3);
    }

    public void setFillColor(int fillColor) {
        mPaint.setColor(fillColor);
        invalidate();
    }

    /** One dot per page of the pager's adapter. */
    protected int getDotCount() {
        return mPager == null || mPager.getAdapter() == null ? 0 : mPager.getAdapter().getCount();
    }

    @Override
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        mCurrent = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurrent = position;
                invalidate();
            }
        });
        requestLayout();
    }

    @Override
    public void setCurrentItem(int item) {
        mPager.setCurrentItem(item);
    }

    /**
     * The listener gets the pager's own page events.
     */
    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPager.addOnPageChangeListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (getDotCount() * mStep) + getPaddingLeft() + getPaddingRight();
        int height = (int) (3 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getDotCount();
        // Dots are mStep apart, centred in the view; positions past the last dot wrap round.
        float x = (getWidth() - (count - 1) * mStep) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setStyle(i == mCurrent % count ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * mStep, y, mRadius, mPaint);
        }
    }
}
