/*
 * Requires an adapter to report a separate count through getRealCount.
 */
package com.dalmevik.pasnl.ui;

public interface LoopingPagerAdapter
{
	int getRealCount();
}
