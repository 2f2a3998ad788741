/*
 * Base fragment for the app's screens, giving subclasses access to the hosting activity's busy
 * state, PasNL object, search flag and touch-delegate helper. Each helper casts getActivity(), so
 * the fragment must be attached to a PasNLActivity, and isSearching needs a MainActivity. Only
 * setBusy tolerates a detached fragment.
 */
package com.dalmevik.pasnl.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.activities.MainActivity;
import com.dalmevik.pasnl.activities.PasNLActivity;

public class PasNLFragment extends Fragment
{
    /**
     * Filled by subclasses in their init_ before the base onCreate runs.
     */
    protected Prefs_ mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The options menu is on by default; the list fragments switch it off after calling super.
        setHasOptionsMenu(true);
    }

    public void setBusy(boolean busy)
    {
        PasNLActivity activity = (PasNLActivity) getActivity();
        // A detached fragment silently ignores the call instead of throwing.
        if (activity != null)
            activity.setBusy(busy);
    }

    protected PasNL getPasNL()
    {
        PasNLActivity activity = (PasNLActivity)getActivity();
        return activity.getPasNL();
    }

    protected boolean isSearching()
    {
        // Throws ClassCastException when the host is any other PasNLActivity.
        MainActivity activity = (MainActivity) getActivity();
        return activity.mSearchIsOpen;
    }

    protected Runnable getTouchDelegateAction(final View actionView, final View container, final int margin)
    {
        PasNLActivity activity = (PasNLActivity) getActivity();
        return activity.getTouchDelegateAction(actionView, container, margin);
    }

}
