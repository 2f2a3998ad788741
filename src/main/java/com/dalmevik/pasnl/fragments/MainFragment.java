package com.dalmevik.pasnl.fragments;

import androidx.fragment.app.FragmentPagerAdapter;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.ui.SectionsPagerAdapter;

/**
 * The launcher's card tabs: all cards and recently used cards.
 */
public class MainFragment extends AbstractTabStripFragment {

    public static final String TAG = MainFragment.class.getSimpleName();

    protected Prefs_ mPrefs;

    @Override
    public void onResume() {
        super.onResume();
        // The other lists set their own titles, so coming back here sets the app's.
        getActivity().setTitle(R.string.app_name);
    }

    @Override
    public FragmentPagerAdapter getPagerAdapter() {
        // Child fragments, so the tabs live and die with this fragment.
        return new SectionsPagerAdapter(getActivity(), getChildFragmentManager());
    }
}
