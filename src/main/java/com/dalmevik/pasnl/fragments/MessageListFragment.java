/*
 * Lists active messages from Config.ALL_MESSAGES_URI, with favourites first and then the most
 * recently modified. It follows the same cycle as the coupon list: onAfterView builds the adapter
 * and the filter, onResume registers the receiver and reloads or re-runs the search query, and
 * onPause unregisters. A messages-updated broadcast only restarts the loader. onLoadFinished
 * catches any exception while showing rows and falls back to the empty text.
 */
package com.dalmevik.pasnl.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.activities.MainActivity;
import com.dalmevik.pasnl.db.MessageCursorAdapter;
import com.dalmevik.pasnl.db.MessageFilterQueryProvider;

public class MessageListFragment extends PasNLFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    public final static String TAG = MessageListFragment.class.getSimpleName();

    protected MessageCursorAdapter mAdapter;

    protected TextView mTvEmpty;
    public ListView mList;

    private IntentFilter mServiceIntentFilter;

    /**
     * Returns the MessageListFragment_ subclass, the one that binds mTvEmpty and mList and calls
     * onAfterView.
     */
    public static MessageListFragment newInstance()
    {
        return new MessageListFragment_();
    }

    /**
     * Unlike the coupon receiver, this one refreshes only the loader, with no menu invalidation or
     * badge update.
     */
    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            getActivity().getSupportLoaderManager().restartLoader(R.id.loader_messages, null, MessageListFragment.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    protected void onAfterView()
    {
        // Built only once, since onAfterView runs again whenever the view is recreated.
        if (mServiceIntentFilter == null)
            mServiceIntentFilter = new IntentFilter(getString(R.string.broadcast_messages_updated));

        // The adapter starts empty; the loader or the search re-query supplies its cursor.
        mAdapter = new MessageCursorAdapter(getActivity(), null);
        mAdapter.setFilterQueryProvider(new MessageFilterQueryProvider(-1, this));
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().setTitle(R.string.activity_all_messages);

        // Paired with unregisterReceiver in onPause; the restart below covers broadcasts missed
        // while paused.
        getActivity().registerReceiver(mServiceReceiver, mServiceIntentFilter);

        if (!isSearching())
        {
            getActivity().getSupportLoaderManager().restartLoader(R.id.loader_messages, null, this);
            getActivity().invalidateOptionsMenu();
        }
        else
        {
            // While searching, the filtered cursor replaces the loader result; changeCursor closes
            // the adapter's previous cursor.
            mAdapter.changeCursor(new MessageFilterQueryProvider(-1, this).runQuery(((MainActivity)getActivity()).getQuery()));
        }
        // Set after loading here, whereas the coupon list sets it before.
        MainActivity.mCurrentFragment = TAG;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getActivity().unregisterReceiver(mServiceReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The selection has no placeholders, so the argument array is empty, and there is no
        // end-date cutoff as in the coupon query.
        return new CursorLoader(getActivity(), Config.ALL_MESSAGES_URI, null, "isActive=1", new String[] {}, "isFav DESC, modifiedDateTime DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // Cleared first so the busy indicator also stops when a closed cursor is ignored.
        setBusy(false);

        // A cursor the search filter closed is left alone: onResume's restart or re-query brings a
        // fresh one.
        if ((cursor != null) && cursor.isClosed())
        {
            return;
        }

        try
        {
            // A null or empty cursor leaves the adapter's previous cursor in place and only shows
            // the empty text.
            if ((cursor != null) && (cursor.getCount() > 0))
            {
                mAdapter.swapCursor(cursor);
                mList.setVisibility(View.VISIBLE);
                mTvEmpty.setVisibility(View.GONE);
            }
            else
            {
                mList.setVisibility(View.GONE);
                mTvEmpty.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            // The null checks matter here because onDestroyView may already have cleared the view
            // fields when the exception occurs.
            if (mList != null)
                mList.setVisibility(View.GONE);

            if (mTvEmpty != null)
                mTvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Releases the adapter's hold on the loader-owned cursor without closing it.
        if (mAdapter != null)
            mAdapter.swapCursor(null);
    }

    /**
     * Shows the search-specific empty text only when the activity's query is non-empty. Visibility
     * applies to tv_empty_all, found through the activity. Returns early when the activity is gone
     * or finishing.
     */
    public void setMessagesAvailable(boolean available)
    {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (((MainActivity) getActivity()).getQuery().isEmpty())
        {
            mTvEmpty.setText(getString(R.string.ac_messages_no_messages));
        }
        else
        {
            mTvEmpty.setText(getString(R.string.ac_messages_no_messages_search));
        }
        getActivity().findViewById(R.id.tv_empty_all).setVisibility(available ? View.GONE : View.VISIBLE);
    }
}
