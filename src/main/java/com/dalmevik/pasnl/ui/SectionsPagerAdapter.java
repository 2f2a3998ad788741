/*
 * Pager adapter with exactly two tabs. Position 0 yields a new all-cards list fragment and any
 * other position a new recent-cards fragment. Tab titles are read from string resources and
 * upper-cased with the default locale once, at construction.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.fragments.AllCardsListFragment;
import com.dalmevik.pasnl.fragments.RecentCardsListFragment;

import java.util.Locale;

public class SectionsPagerAdapter extends FragmentPagerAdapter
{
	public static final int ALL_CARDS_TAB_INDEX = 0;
	public static final int RECENT_CARDS_TAB_INDEX = 1;
	
	String[] mTabTitles;
	
	public SectionsPagerAdapter(Context context, FragmentManager fm)
	{
		super(fm);
		Locale locale = Locale.getDefault();
		// Titles are fixed here, so a later locale change is not reflected until a new adapter is
		// made.
		mTabTitles = new String[]{context.getString(R.string.ac_main_tab_all).toUpperCase(locale), context.getString(R.string.ac_main_tab_recent).toUpperCase(locale)};
	}
	
	@Override
	public Fragment getItem(int position)
	{
		// FragmentPagerAdapter calls getItem only when it holds no fragment for the position, so a
		// new instance is created once per page.
		if (position == ALL_CARDS_TAB_INDEX) return AllCardsListFragment.newInstance();
		return RecentCardsListFragment.newInstance();
	}
	
	@Override
	public int getCount()
	{
		return 2;
	}
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		// A position outside 0..1 throws ArrayIndexOutOfBoundsException.
		return mTabTitles[position];
	}
}
