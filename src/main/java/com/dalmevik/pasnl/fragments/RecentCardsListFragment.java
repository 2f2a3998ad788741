/*
 * Lists recently opened cards in the launcher's tab. onCreateView builds the views, the adapter
 * and the broadcast filter. onResume then registers the receiver and reruns the cursor query, and
 * onPause unregisters the receiver. Each matching broadcast restarts the same loader, and
 * onLoadFinished swaps the new cursor into the adapter and switches between the list and the empty
 * button. onCreateView has to run before onResume, because the filter it builds is what onResume
 * registers.
 */
package com.dalmevik.pasnl.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.activities.MainActivity;
import com.dalmevik.pasnl.db.CardCursorAdapter;

/**
 * Lists the active, non-dirty user cards that have been opened, the most recently used first.
 * Same rows and buttons as AllCardsListFragment, on a loader id of its own so the two tabs don't
 * replace each other's loader.
 */
public class RecentCardsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    protected CardCursorAdapter mAdapter;
    protected Button mBtEmpty;
    protected ListView mList;
    private IntentFilter mServiceIntentFilter;
    /**
     * Any of the six actions in mServiceIntentFilter reruns the query. getActivity() is null once
     * the fragment is detached, and then the restart is skipped.
     */
    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            FragmentActivity parent = getActivity();
            if (parent != null) {
                parent.getSupportLoaderManager().restartLoader(R.id.loader_recent_cards, null, RecentCardsListFragment.this);
            }
        }
    };

    public static RecentCardsListFragment newInstance() {
        return new RecentCardsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The all-cards layout and its view ids are reused as they are.
        View view = inflater.inflate(R.layout.fragment_all_cards_list, container, false);
        mBtEmpty = view.findViewById(R.id.bt_empty_all);
        mList = view.findViewById(R.id.lv_list_all);

        // The empty-list button and the add button share this listener. The cast means the
        // fragment only works inside MainActivity; any other host throws a ClassCastException on
        // click.
        View.OnClickListener addCard = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).addCardIfConnected();
            }
        };
        mBtEmpty.setOnClickListener(addCard);
        view.findViewById(R.id.add_button).setOnClickListener(addCard);

        // Built here rather than in onResume, so onResume depends on onCreateView having run
        // first.
        mServiceIntentFilter = new IntentFilter(getString(R.string.broadcast_cards_updated));
        mServiceIntentFilter.addAction(getString(R.string.broadcast_all_cards_updated));
        mServiceIntentFilter.addAction(getString(R.string.broadcast_messages_updated));
        mServiceIntentFilter.addAction(getString(R.string.broadcast_coupons_updated));
        mServiceIntentFilter.addAction(getString(R.string.broadcast_fav_updated));
        mServiceIntentFilter.addAction(getString(R.string.broadcast_cardbalance_updated));

        // The adapter starts without a cursor; onLoadFinished supplies one.
        mAdapter = new CardCursorAdapter(getActivity(), null, 0);
        mList.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts refresh the list only while the
        // fragment is resumed.
        getActivity().registerReceiver(mServiceReceiver, mServiceIntentFilter);
        MainActivity.mCurrentFragment = MainFragment.TAG;
        // restartLoader rather than initLoader, so every resume reruns the query instead of
        // reusing the last cursor.
        getActivity().getSupportLoaderManager().restartLoader(R.id.loader_recent_cards, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mServiceReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Cards get last_used when opened; never opened cards keep 0.
        return new CursorLoader(getActivity(), Config.USER_CARDS_URI, null, "isActive=1 AND isDirty=0 AND last_used>0", null,
                "last_used DESC");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // A null cursor counts as empty. With a count of 0 the list becomes GONE and the empty
        // button VISIBLE.
        boolean hasCards = cursor != null && cursor.getCount() > 0;
        mAdapter.swapCursor(cursor);
        mList.setVisibility(hasCards ? View.VISIBLE : View.GONE);
        mBtEmpty.setVisibility(hasCards ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Releases the adapter's cursor before the loader closes it.
        mAdapter.swapCursor(null);
    }
}
