// Stand-in for ViewPagerIndicator's PageIndicator, whose served builds take the support-library ViewPager: the calls the app makes on an indicator of an androidx ViewPager.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator {

    void setViewPager(ViewPager view);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
