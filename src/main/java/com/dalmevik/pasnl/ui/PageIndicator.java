/*
 * A ViewPager page-change listener that binds to a pager, optionally at a start page, can move it
 * to an item, forwards page events to another listener and refreshes when data changes.
 */
package com.dalmevik.pasnl.ui;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener
{
	void setViewPager(ViewPager view);
	void setViewPager(ViewPager view, int initialPosition);
	void setCurrentItem(int item);
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	void notifyDataSetChanged();
}
