/*
 * Hosts a ViewPager with a sliding tab strip and leaves the page set to subclasses through
 * getPagerAdapter. The layout is inflated in onCreateView. onViewCreated then attaches the adapter
 * to the pager, links the strip to the pager and styles the strip by platform level.
 */
package com.dalmevik.pasnl.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.dalmevik.pasnl.R;

public abstract class AbstractTabStripFragment extends Fragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // keep this fragment instance when the parent is recreated
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // The strip builds its tabs from the pager's adapter, so the adapter is attached before
        // setViewPager. A new adapter is requested each time the view is created.
        pager.setAdapter(getPagerAdapter());
        tabs.setViewPager(pager);

        // On API 21 and later the strip gets orange text and indicator on a gray background.
        // Earlier levels use the primary color and leave the background as the layout sets it.
        if (Build.VERSION.SDK_INT >= 21) {
            tabs.setTextColor(getResources().getColor(R.color.orange));
            tabs.setIndicatorColor(getResources().getColor(R.color.orange));
            tabs.setBackgroundColor(getResources().getColor(R.color.bg_gray));
            tabs.setShouldExpand(true);
        } else {
            int tabColor = getResources().getColor(R.color.primary);
            tabs.setTextColor(tabColor);
            tabs.setIndicatorColor(tabColor);
            tabs.setShouldExpand(true);
        }
    }

    public abstract FragmentPagerAdapter getPagerAdapter();
}
