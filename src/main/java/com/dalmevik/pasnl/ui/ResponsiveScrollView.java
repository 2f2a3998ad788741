package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView of the card screen; its callers read the offset with getScrollY().
 */
public class ResponsiveScrollView extends ScrollView
{
	public ResponsiveScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
