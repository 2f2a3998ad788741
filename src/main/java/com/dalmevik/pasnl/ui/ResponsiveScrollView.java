package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its pixel scroll offset to a ResponsiveScrollListener, like
 * ResponsiveListView does for lists.
 */
public class ResponsiveScrollView extends ScrollView
{
	private ResponsiveScrollListener mListener;
	
	public ResponsiveScrollView(Context context)
	{
		this(context, null, 0);
	}
	
	public ResponsiveScrollView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public ResponsiveScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setResponsiveScrollListener(ResponsiveScrollListener listener)
	{
		mListener = listener;
	}
	
	public int getScrollOffset()
	{
		// A ScrollView knows its exact offset, so no row-height estimate is needed.
		return getScrollY();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener != null)
		{
			mListener.onScroll(t, oldt);
		}
	}
}
