/*
 * Receives scroll offsets: onScroll gets the new and previous offset, onEndScroll a single offset.
 */
package com.dalmevik.pasnl.ui;

public interface ResponsiveScrollListener
{
	void onScroll(int scrollOffset, int oldScrollOffset);
	
	void onEndScroll(int scrollOffset);
}
