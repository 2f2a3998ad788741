/*
 * Adds view binding and lifecycle wiring to AdListFragment. onCreate installs this fragment's
 * OnViewChangedNotifier while init_ runs, so init_ creates mPrefs and registers the fragment as
 * its own listener. After the view is created, the notifier calls onViewChanged, which finds the
 * list, the empty text and the offers button in the content view and then runs onAfterView.
 * setBusy and setAdsAvailable are posted to the UI thread, and onDestroyView drops the view
 * references.
 */
package com.dalmevik.pasnl.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AdListFragment_ extends AdListFragment implements HasViews, OnViewChangedListener {
    
    private View contentView_;
    
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was active. It is put back after
        // super.onCreate, so registrations outside this onCreate go to that earlier notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups made then bind null
        // fields.
        return (contentView_ == null?null:((T) contentView_.findViewById(id)));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to fragment_ad_list when the superclass returns no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_ad_list, container, false);
        }
        return contentView_;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the views keeps the fragment, which can outlive its view, from holding the old
        // hierarchy.
        contentView_ = null;
        mTvEmpty = null;
        mList = null;
        btnOffers = null;
    }
    
    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }
    
    public static AdListFragment_.FragmentBuilder_ builder() {
        return new AdListFragment_.FragmentBuilder_();
    }
    
    @Override
    public void onViewChanged(HasViews hasViews) {
        mTvEmpty = ((TextView) hasViews.internalFindViewById(R.id.tv_empty_all));
        mList = ((ListView) hasViews.internalFindViewById(R.id.lv_list_all));
        btnOffers = ((Button) hasViews.internalFindViewById(R.id.btnOffers));
        // Runs after all three fields are set, since onAfterView uses mTvEmpty, mList and
        // btnOffers.
        onAfterView();
    }
    
    @Override
    public void setBusy(final boolean isBusy) {
        // Posted once, so super.setBusy runs later on the UI thread and not before this method
        // returns.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AdListFragment_.super.setBusy(isBusy);
            }
        }, 0L);
    }
    
    @Override
    public void setAdsAvailable(final boolean available) {
        // Posted like setBusy, so the superclass method runs on the UI thread even when called
        // from another thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AdListFragment_.super.setAdsAvailable(available);
            }
        }, 0L);
    }
    
    public static class FragmentBuilder_
        extends FragmentBuilder<AdListFragment_.FragmentBuilder_, AdListFragment>
    {
        
        @Override
        public AdListFragment build() {
            // Arguments collected by the builder are set on a new instance before it is returned.
            AdListFragment_ fragment_ = new AdListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
