/*
 * Shows the active coupons in a ListView through a cursor adapter, with rows loaded by the support
 * LoaderManager from Config.ALL_COUPONS_URI. onAfterView runs once the subclass has bound mTvEmpty
 * and mList, and it builds the adapter and the broadcast filter. onResume then registers the
 * receiver and either restarts the loader or, while the activity's search is open, re-runs the
 * filter query with the current search text. A coupons-updated broadcast restarts the same loader,
 * so onLoadFinished swaps in fresh rows or shows the empty text.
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
import com.dalmevik.pasnl.db.CouponCursorAdapter;
import com.dalmevik.pasnl.db.CouponFilterQueryProvider;

import java.util.Calendar;

public class CouponListFragment extends PasNLFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    public final static String TAG = CouponListFragment.class.getSimpleName();

    protected CouponCursorAdapter mAdapter;

    protected TextView mTvEmpty;

    public ListView mList;

    private IntentFilter mServiceIntentFilter;

    /**
     * Returns the CouponListFragment_ subclass because only that subclass binds mTvEmpty and mList
     * and calls onAfterView; a plain instance would leave both null.
     */
    public static CouponListFragment newInstance()
    {
        return new CouponListFragment_();
    }

    /**
     * Registered only between onResume and onPause, so getActivity() is attached whenever this
     * runs; restarting with this fragment as callbacks sends the new rows to onLoadFinished.
     */
    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            getActivity().getSupportLoaderManager().restartLoader(R.id.loader_coupons, null, CouponListFragment.this);
            getActivity().invalidateOptionsMenu();
            getPasNL().updateBadges();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so it overrides the base class, which switches the options
        // menu on.
        setHasOptionsMenu(false);
    }

    protected void onAfterView()
    {
        mTvEmpty.setText(getString(R.string.ac_coupons_no_coupons));

        // The filter is built only once because onAfterView runs again each time the view is
        // recreated.
        if (mServiceIntentFilter == null)
            mServiceIntentFilter = new IntentFilter(getString(R.string.broadcast_coupons_updated));

        // The adapter starts without a cursor; rows arrive later through swapCursor in
        // onLoadFinished or changeCursor in onResume.
        mAdapter = new CouponCursorAdapter(getActivity(), null);
        mAdapter.setFilterQueryProvider(new CouponFilterQueryProvider(this, -1));
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getActivity().setTitle(R.string.activity_all_coupons);

        // Must stay paired with unregisterReceiver in onPause; broadcasts that arrive while paused
        // are not seen, and the restart below catches up.
        getActivity().registerReceiver(mServiceReceiver, mServiceIntentFilter);

        // Recorded before the reload so the activity already knows which list is in front while
        // badges update.
        MainActivity.mCurrentFragment = TAG;
        getPasNL().updateBadges();

        if (!isSearching())
        {
            getActivity().getSupportLoaderManager().restartLoader(R.id.loader_coupons, null, this);
            getActivity().invalidateOptionsMenu();
        }
        else
        {
            // While searching, the filtered query replaces the loader result; changeCursor also
            // closes the adapter's previous cursor.
            mAdapter.changeCursor(new CouponFilterQueryProvider(this, -1).runQuery(((MainActivity)getActivity()).getQuery()));
        }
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
        String selection;
        String[] whereClause;

        // Example: if now is 1,700,086,400,000 ms, yesterday is 1,700,000,000,000, and a coupon
        // ending at 1,699,999,999,999 is dropped by the strict greater-than.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        long yesterday = calendar.getTimeInMillis();

        // active coupons that ended no earlier than a day ago, stamp cards excluded
        selection = "isActive = 1 AND endDateTime > ? AND redeemMethod != ?";
        whereClause = new String[] {String.valueOf(yesterday), "stampcard"};

        // Favourites (isFav DESC) come first, and within each group the most recently modified
        // rows lead.
        return new CursorLoader(getActivity(), Config.ALL_COUPONS_URI, null, selection, whereClause, "isFav DESC, modifiedDateTime DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // Cleared before the early return so the busy indicator never stays on for a discarded
        // cursor.
        setBusy(false);

        // A cursor the search filter closed is left alone: onResume's restart or re-query brings a
        // fresh one.
        if ((cursor != null) && cursor.isClosed())
        {
            return;
        }

        // A null or empty cursor leaves the adapter's previous cursor in place and only switches
        // to the empty text.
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

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        if (mAdapter != null)
        {
            // Drops the adapter's reference without closing it, because the loader owns and closes
            // the cursor it delivered.
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Picks the plain or the search-specific empty text depending on whether the activity's query
     * is empty. Visibility is set on tv_empty_all, found through the activity rather than through
     * mTvEmpty. A detached or finishing activity makes it a no-op.
     */
    public void setCouponsAvailable(boolean available)
    {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (((MainActivity) getActivity()).getQuery().isEmpty())
        {
            mTvEmpty.setText(getString(R.string.ac_coupons_no_coupons));
        }
        else
        {
            mTvEmpty.setText(getString(R.string.ac_coupons_no_coupons_search));
        }
        getActivity().findViewById(R.id.tv_empty_all).setVisibility(available ? View.GONE : View.VISIBLE);
    }




}
