/*
 * Turns ListView scroll callbacks into an estimated pixel offset and reports each new offset
 * together with the previous one to a ResponsiveScrollListener. Installing that listener replaces
 * any OnScrollListener already set on the list, and onEndScroll is never called here.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ResponsiveListView extends ListView
{
	/**
	 * mOldOffset starts at 0, so the first report pairs the current offset with 0.
	 */
	private int mOffset, mOldOffset;
	private ResponsiveScrollListener mListener;
	
	public ResponsiveListView(Context context)
	{
		this(context, null, 0);
	}
	
	public ResponsiveListView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		
	}
	
	public ResponsiveListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setResponsiveScrollListener(ResponsiveScrollListener listener)
	{
		mListener = listener;
		setOnScrollListener(new OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				
				// A null listener still installs the scroll hook, but reports are skipped.
				if (mListener != null)
				{
					mOffset = getScrollOffset();
					mListener.onScroll(mOffset, mOldOffset);
					mOldOffset = mOffset;
				}
			}
		});
	}
	
	public int getScrollOffset()
	{
		View child = getChildAt(0);
		if (child == null)
			return 0;
		// Assumes every row is as tall as the first visible one: first visible position 3, height
		// 100 and top -20 give 3 * 100 + 20 = 320.
		return getFirstVisiblePosition() * child.getHeight() - child.getTop();
	}
}
