/*
 * Concrete MessageListFragment that newInstance and the builder create. After each onViewCreated
 * it binds tv_empty_all and lv_list_all to mTvEmpty and mList, then calls onAfterView. When the
 * base returns no view, it inflates fragment_message_list. setBusy and setMessagesAvailable push
 * their base bodies through UiThreadExecutor so view changes happen on the UI thread.
 * onDestroyView nulls the bound views until the next view is created.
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

public final class MessageListFragment_
    extends MessageListFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance notifier must be current while init_ registers this fragment; restoring the
        // previous notifier afterwards keeps other registrations off it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static MessageListFragment_.FragmentBuilder_ builder() {
        return new MessageListFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTvEmpty = ((TextView) hasViews.internalFindViewById(R.id.tv_empty_all));
        mList = ((ListView) hasViews.internalFindViewById(R.id.lv_list_all));
        // Called only after both fields are bound, because onAfterView sets the adapter on mList.
        onAfterView();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists, before onCreateView or after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Used only when the base class supplies no view.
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
        // getActivity() is non-null at this point because onCreate follows attachment.
        mPrefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged on this fragment, so view binding and onAfterView repeat for
        // every new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setBusy(final boolean busy) {
        // Wraps the base call in a Runnable with zero delay so it reaches the activity on the UI
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MessageListFragment_ .super.setBusy(busy);
            }

        }, 0L);
    }

    @Override
    public void setMessagesAvailable(final boolean available) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The base method's activity checks run inside the posted task, so they see the
                // state at run time, not at call time.
                MessageListFragment_ .super.setMessagesAvailable(available);
            }

        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<MessageListFragment_.FragmentBuilder_, MessageListFragment>
    {


        @Override
        public MessageListFragment build() {
            MessageListFragment_ fragment_ = new MessageListFragment_();
            // Hands the builder's arguments to the new fragment.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
