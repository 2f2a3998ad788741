/*
 * Shows the ads whose showAtCardOnly is 0 in a list fed by a CursorLoader. AdListFragment_ binds
 * the views and then calls onAfterView, which sets the empty text, the adapter and the broadcast
 * filter. While the fragment is resumed, a receiver for the ads-updated broadcast restarts the
 * loader. onLoadFinished either swaps the cursor in or shows the empty text. The adapter's timer
 * starts on resume and when busy ends, and stops on pause and when busy begins.
 */
package com.dalmevik.pasnl.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.activities.MainActivity;
import com.dalmevik.pasnl.db.AdCursorAdapter;
import com.dalmevik.pasnl.db.AdFilterQueryProvider;

public class AdListFragment extends PasNLFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = AdListFragment.class.getSimpleName();
    protected AdCursorAdapter mAdapter;
    protected TextView mTvEmpty;
    public ListView mList;
    protected Button btnOffers;

    private IntentFilter mServiceIntentFilter;
    /**
     * Each ads-updated broadcast reloads the list and rebuilds the options menu. The receiver is
     * registered only between onResume and onPause.
     */
    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            getActivity().getSupportLoaderManager().restartLoader(R.id.loader_ads, null, AdListFragment.this);
            getActivity().invalidateOptionsMenu();
        }

    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    /**
     * Called once the views are bound. The filter is built only on the first call and kept when
     * the view is recreated, while the adapter is replaced each time.
     */
    protected void onAfterView() {

        mTvEmpty.setText(getString(R.string.ac_ads_no_ads));

        if (mServiceIntentFilter == null) {

            mServiceIntentFilter = new IntentFilter(getString(R.string.broadcast_ads_updated));
        }

        mAdapter = new AdCursorAdapter(getActivity(), true);
        mAdapter.setFilterQueryProvider(new AdFilterQueryProvider(this, -1));

        mList.setAdapter(mAdapter);

        // the offers button is not shown in this list
        btnOffers.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.activity_all_ads);
        // The filter and mAdapter both come from onAfterView, so this relies on the view having
        // been created before resume.
        getActivity().registerReceiver(mServiceReceiver, mServiceIntentFilter);
        MainActivity.mCurrentFragment = AdListFragment.TAG;

        getPasNL().updateBadges();
        getActivity().getSupportLoaderManager().restartLoader(R.id.loader_ads, null, AdListFragment.this);
        getActivity().invalidateOptionsMenu();

        mAdapter.startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mServiceReceiver);

        mAdapter.stopTimer();
    }

    @Override
    public void setBusy(final boolean isBusy) {
        super.setBusy(isBusy);

        // The timer pauses while busy and resumes when loading ends, since onLoadFinished calls
        // setBusy(false).
        if (isBusy) {
            mAdapter.stopTimer();
        } else {
            mAdapter.startTimer();
        }
    }

    /**
     * Sort example: priorities 2, null and 1 come out as 1, 2, then the null row. "NOT priority IS
     * NULL" is 1 for rows with a priority, so those rows sort first. Equal priorities fall back to
     * title, ignoring case.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle bundle) {
        // custom loading, not from cupboard query
        return new CursorLoader(getActivity(), Config.ALL_ADS_URI, null,
                "showAtCardOnly=0", null,
                "NOT priority IS NULL DESC, priority ASC, title COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor cursor) {
        setBusy(false);

        // A null or empty cursor leaves the previous cursor in the adapter and only hides the
        // list.
        if (cursor != null && cursor.getCount() > 0) {
            mAdapter.swapCursor(cursor);

            if (mList != null) {
                mList.setVisibility(View.VISIBLE);
            }
            if (mTvEmpty != null) {
                mTvEmpty.setVisibility(View.GONE);
            }

        } else {
            mList.setVisibility(View.GONE);
            mTvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> cursorLoader) {
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    public void setAdsAvailable(final boolean available) {
        // Skipped when detached or finishing. The empty view is looked up in the activity by
        // tv_empty_all, not through mTvEmpty.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mTvEmpty.setText(getString(R.string.ac_ads_no_ads));
            getActivity().findViewById(R.id.tv_empty_all).setVisibility(
                    available ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns the subclass, because only it binds the views and calls onAfterView.
     */
    public static AdListFragment newInstance() {
        return new AdListFragment_();
    }
}
