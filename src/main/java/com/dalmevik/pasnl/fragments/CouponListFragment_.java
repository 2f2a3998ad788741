/*
 * Concrete CouponListFragment that newInstance and the builder create. When the base onCreateView
 * returns no view, it inflates fragment_message_list. After each onViewCreated it looks up
 * tv_empty_all and lv_list_all, stores them in mTvEmpty and mList, and calls onAfterView. setBusy
 * and setCouponsAvailable hand their base bodies to UiThreadExecutor so the view work runs on the
 * UI thread. onDestroyView nulls the view fields, so they are unset between view destruction and
 * the next onViewCreated.
 */
package com.dalmevik.pasnl.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CouponListFragment_
    extends CouponListFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance notifier is installed before init_ so registerOnViewChangedListener lands
        // on it, and the previous one is restored afterwards so later registrations go elsewhere.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static CouponListFragment_.FragmentBuilder_ builder() {
        return new CouponListFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTvEmpty = ((TextView) hasViews.internalFindViewById(R.id.tv_empty_all));
        mList = ((ListView) hasViews.internalFindViewById(R.id.lv_list_all));
        onAfterView();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups before onCreateView or after onDestroyView return null instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Fallback layout used only when the base class supplies no view.
            contentView_ = inflater.inflate(R.layout.fragment_message_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        mTvEmpty = null;
        mList = null;
    }

    private void init_(Bundle savedInstanceState) {
        // getActivity() is available here because onCreate runs after attachment.
        mPrefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, which binds the views and calls onAfterView, so onAfterView runs
        // once per created view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setBusy(final boolean busy) {
        // The base setBusy runs inside the posted Runnable with zero delay, so it reaches the
        // activity on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CouponListFragment_ .super.setBusy(busy);
            }

        }, 0L);
    }

    @Override
    public void setCouponsAvailable(final boolean available) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CouponListFragment_ .super.setCouponsAvailable(available);
            }

        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<CouponListFragment_.FragmentBuilder_, CouponListFragment>
    {


        @Override
        public CouponListFragment build() {
            CouponListFragment_ fragment_ = new CouponListFragment_();
            // Carries any arguments collected by the builder into the new fragment.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
