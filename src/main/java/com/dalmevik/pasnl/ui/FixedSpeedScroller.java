package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller that always takes the same time, whatever distance or duration the pager asks for.
 * ViewPagerAdapter puts it into the pager's private mScroller field, so an auto-advancing ad slides
 * at one steady speed.
 */
public class FixedSpeedScroller extends Scroller {

    private static final int DURATION = 1000;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The requested duration is ignored on purpose.
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
