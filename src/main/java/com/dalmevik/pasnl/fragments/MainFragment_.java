/*
 * Concrete MainFragment that its builder creates. It keeps the view returned by
 * MainFragment.onCreateView in contentView_ so internalFindViewById can search it, and it clears
 * that reference in onDestroyView. onCreate installs its own notifier around init_ and the base
 * onCreate, and onViewCreated notifies it. Unlike the list subclasses, it never inflates a layout
 * itself, so a null view from the base stays null, and init_ registers no listener.
 */
package com.dalmevik.pasnl.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmevik.pasnl.Prefs_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainFragment_
    extends MainFragment
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped in around the base onCreate so any listener registered there attaches to this
        // instance's notifier, then the previous notifier is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static MainFragment_.FragmentBuilder_ builder() {
        return new MainFragment_.FragmentBuilder_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null outside the view's lifetime, that is, before onCreateView or after
        // onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // mPrefs is set before super.onCreate runs, so the base class can already read it there.
        mPrefs = new Prefs_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reaches only listeners registered with this notifier during onCreate; init_ itself adds
        // none.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<MainFragment_.FragmentBuilder_, MainFragment>
    {


        @Override
        public MainFragment build() {
            MainFragment_ fragment_ = new MainFragment_();
            // Passes along the arguments collected by the builder.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
