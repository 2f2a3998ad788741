/*
 * Adds view binding and lifecycle wiring to AllCardsListFragment. During onCreate this fragment's
 * OnViewChangedNotifier is installed, so init_ creates mPrefs and mApi and registers the fragment
 * as its listener. Once the view exists, onViewChanged binds the empty button and list, attaches
 * click handlers for the add and empty buttons, and runs onAfterView. onDestroyView drops the
 * bound views.
 */
package com.dalmevik.pasnl.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.ApiClient_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AllCardsListFragment_
    extends AllCardsListFragment
    implements HasViews, OnViewChangedListener
{
    
    private View contentView_;
    
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so later registrations go to
        // their own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return (contentView_ == null?null:((T) contentView_.findViewById(id)));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to fragment_all_cards_list when the superclass supplies no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_all_cards_list, container, false);
        }
        return contentView_;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets the view hierarchy be freed while the fragment instance stays alive.
        // mAdapter is not cleared; the next onAfterView replaces it.
        contentView_ = null;
        mBtEmpty = null;
        mList = null;
    }
    
    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs inside onCreate, so getActivity must already return the host when mPrefs
        // and mApi are created.
        mApi = new ApiClient_(getActivity());
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }
    
    public static AllCardsListFragment_.FragmentBuilder_ builder() {
        return new AllCardsListFragment_.FragmentBuilder_();
    }
    
    @Override
    public void onViewChanged(HasViews hasViews) {
        mBtEmpty = ((Button) hasViews.internalFindViewById(R.id.bt_empty_all));
        mList = ((ListView) hasViews.internalFindViewById(R.id.lv_list_all));
        View view_add_button = hasViews.internalFindViewById(R.id.add_button);
        // Either view may be missing from the layout, and a missing one simply gets no click
        // handler.
        if (view_add_button != null) {
            view_add_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    add_button();
                }
            });
        }
        if (mBtEmpty != null) {
            mBtEmpty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bt_empty_all();
                }
            });
        }
        // Runs last, so onAfterView sees mList already bound when it sets the adapter.
        onAfterView();
    }
    
    public static class FragmentBuilder_
        extends FragmentBuilder<AllCardsListFragment_.FragmentBuilder_, AllCardsListFragment>
    {
        
        @Override
        public AllCardsListFragment build() {
            // The builder's collected arguments are set on the new instance before it is returned.
            AllCardsListFragment_ fragment_ = new AllCardsListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
