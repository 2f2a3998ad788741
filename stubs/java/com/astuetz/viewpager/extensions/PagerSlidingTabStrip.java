// Stand-in for astuetz's PagerSlidingTabStrip, whose served builds take the support-library ViewPager: a row of page titles for an androidx ViewPager with a line under the current one.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * Unlike the library's strip, which is a HorizontalScrollView that scrolls the current tab into
 * view and also draws an underline and dividers, this stub is a plain LinearLayout that draws only
 * the indicator line.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    private final Paint mIndicatorPaint = new Paint();
    private int mTextColor = Color.BLACK;
    private boolean mShouldExpand;
    private int mPosition;
    private float mOffset;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    /**
     * One tab per page of the pager's adapter, titled by getPageTitle; a tap shows that page.
     */
    public void setViewPager(final ViewPager pager) {
        removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        // A pager with no adapter fails here with a NullPointerException, whereas the library's
        // strip checks first and throws IllegalStateException.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            addView(tab);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                mPosition = position;
                mOffset = offset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                mOffset = 0;
                invalidate();
            }
        });
        mPosition = pager.getCurrentItem();
        applyStyle();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        applyStyle();
    }

    public void setIndicatorColor(int color) {
        mIndicatorPaint.setColor(color);
        invalidate();
    }

    /**
     * True gives every tab an equal share of the width.
     */
    public void setShouldExpand(boolean shouldExpand) {
        mShouldExpand = shouldExpand;
        applyStyle();
    }

    private void applyStyle() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setTextColor(mTextColor);
            tab.setLayoutParams(mShouldExpand ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mPosition >= getChildCount()) {
            return;
        }
        // The line slides from the current tab towards the next one while the pager scrolls.
        View tab = getChildAt(mPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        if (mOffset > 0 && mPosition + 1 < getChildCount()) {
            View next = getChildAt(mPosition + 1);
            left += (next.getLeft() - left) * mOffset;
            right += (next.getRight() - right) * mOffset;
        }
        float height = 3 * getResources().getDisplayMetrics().density;
        canvas.drawRect(left, getHeight() - height, right, getHeight(), mIndicatorPaint);
    }
}
