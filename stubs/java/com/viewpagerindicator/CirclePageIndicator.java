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
    private final float mRadius;
    private ViewPager mPager;
    private int mCurrent;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub reads no XML attributes and fixes the radius and colour, while the library
        // styles its dots from attrs.
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(mRadius / 3);
    }

    @Override
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // The library throws IllegalStateException when the pager has no adapter; this stub
        // accepts such a pager and draws no dots until it has one.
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
        int count = mPager == null || mPager.getAdapter() == null ? 0 : mPager.getAdapter().getCount();
        int width = (int) (count * 3 * mRadius) + getPaddingLeft() + getPaddingRight();
        int height = (int) (3 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPager == null || mPager.getAdapter() == null) {
            return;
        }
        int count = mPager.getAdapter().getCount();
        // Dots are 3 radii apart, centred in the view.
        float x = (getWidth() - (count - 1) * 3 * mRadius) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setStyle(i == mCurrent ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * 3 * mRadius, y, mRadius, mPaint);
        }
    }
}
