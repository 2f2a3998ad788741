/*
 * Lists the user's active cards and can put cards for nearby venues ahead of the rest. A
 * CursorLoader reads the active, non-dirty cards, and onLoadFinished hands the cursor to
 * swapCursor. When a nearby id list is held, swapCursor queries the nearby cards separately and
 * merges them in front. A receiver registered from onResume to onPause restarts the loader on
 * card, message, coupon, favourite, balance and nearby updates; on nearby updates it first stores
 * the new ids. mNearbyIds and mNearbyCursor are shared state guarded by the fragment's monitor.
 */
package com.dalmevik.pasnl.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.activities.CardIdeasActivity_;
import com.dalmevik.pasnl.activities.MainActivity;
import com.dalmevik.pasnl.activities.MainActivity_;
import com.dalmevik.pasnl.api.ApiClient;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.db.CardCursorAdapter;

import nl.qbusict.cupboard.CupboardFactory;

public class AllCardsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    protected CardCursorAdapter mAdapter;
    protected Button mBtEmpty;
    protected ListView mList;
    protected Prefs_ mPrefs;
    protected ApiClient mApi;
    private String mNearbyIds;
    private Cursor mNearbyCursor;
    private IntentFilter mServiceIntentFilter;
    /**
     * getActivity returns null once the fragment is detached, and the broadcast is then ignored.
     */
    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            FragmentActivity parent = getActivity();
            if (parent != null) {
                if (intent.getAction().equals(parent.getString(R.string.broadcast_nearby_updated))) {
                    updateNearby(intent);
                    // Makes the next swapCursor that has nearby ids call notifyDataSetChanged
                    // once, after which the flag is cleared.
                    refreshNearby = true;
                }
                parent.getSupportLoaderManager().restartLoader(R.id.loader_user_cards, null, AllCardsListFragment.this);
            }
        }
    };

    private boolean refreshNearby;

    public void add_button() {
        MainActivity parent = (MainActivity) getActivity();
        parent.addCardIfConnected();
    }

    /**
     * Checks run in order. An outdated app version shows the update dialog, and a missing
     * connection shows the connection dialog. Only otherwise is CardIdeasActivity_ opened, with
     * request code 1.
     */
    protected void bt_empty_all() {
        if (mPrefs.versionNotUpToDate().get()) {
            ((MainActivity_) (getActivity())).showUpdateDialog(R.string.update_title_action,
                    R.string.update_message_action, R.string.cancel);
        } else {
            if (PasNL.hasConnection(getActivity(), true)) {
                Intent inte = new Intent(getActivity(), CardIdeasActivity_.class);
                startActivityForResult(inte, 1);
            } else {
                ((MainActivity_) getActivity())
                        .showConnectionDialog(R.string.dialog_not_connected_title, R.string.dialog_add_not_connected);
            }
        }
    }

    protected void onAfterView() {

        // The filter is built once, lists seven actions and is reused when the view is recreated.
        if (mServiceIntentFilter == null) {

            mServiceIntentFilter = new IntentFilter(getActivity().getString(R.string.broadcast_cards_updated));
            mServiceIntentFilter.addAction(getActivity().getString(R.string.broadcast_all_cards_updated));
            mServiceIntentFilter.addAction(getActivity().getString(R.string.broadcast_messages_updated));
            mServiceIntentFilter.addAction(getActivity().getString(R.string.broadcast_coupons_updated));
            mServiceIntentFilter.addAction(getActivity().getString(R.string.broadcast_fav_updated));
            mServiceIntentFilter.addAction(getActivity().getString(R.string.broadcast_nearby_updated));
            mServiceIntentFilter.addAction(getActivity().getString(R.string.broadcast_cardbalance_updated));
        }

        mAdapter = new CardCursorAdapter(getActivity(), null, 0);

        mList.setAdapter(mAdapter);

        // setupMaterialDesign uses outline APIs that exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            setupMaterialDesign();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A registration failure is logged rather than thrown. onPause likewise logs the
        // IllegalArgumentException raised when unregistering a receiver that is not registered.
        try {
            getActivity().registerReceiver(mServiceReceiver, mServiceIntentFilter);
        }catch(Exception e){
            Log.e("pasnl-cards", "onResume: receiver leaked?");
        }

        MainActivity.mCurrentFragment = MainFragment.TAG;
        getActivity().getSupportLoaderManager().restartLoader(R.id.loader_user_cards, null, AllCardsListFragment.this);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            getActivity().unregisterReceiver(mServiceReceiver);
        }catch (IllegalArgumentException e){
            Log.e("pasnl-cards", "onPause: receiver not registered");
        }

    }

    public static AllCardsListFragment newInstance() {
        return new AllCardsListFragment_();
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Favourites come first (isFav DESC), then cards by category name, ignoring case.
        return new CursorLoader(getActivity(), Config.USER_CARDS_URI, null, "isActive=1 AND isDirty=0", null,
                "isFav DESC, categoryName COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // A null or empty result keeps whatever cursor the adapter had and only swaps the list for
        // the empty button.
        if (cursor != null && cursor.getCount() > 0) {
            swapCursor(cursor);
            if (mList != null) {
                mList.setVisibility(View.VISIBLE);
            }
            if (mBtEmpty != null) {
                mBtEmpty.setVisibility(View.GONE);
            }

        } else {

            if (mList != null) {
                mList.setVisibility(View.GONE);
            }
            if (mBtEmpty != null) {
                mBtEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Uses the same monitor as the synchronized methods, so a reset cannot interleave with
            // swapCursor. The nearby cursor is closed here because the loader manages only its own
            // cursor.
            synchronized (this) {
                mAdapter.swapCursor(null);
                if (mNearbyCursor != null) {
                    mNearbyCursor.close();
                    mNearbyCursor = null;
                }
            }
        }
    }

    private void setupMaterialDesign() {
        View fb = getActivity().findViewById(R.id.add_button);
        // The outline is a circle float_diameter pixels wide from the top left, and clipToOutline
        // cuts the button to that circle.
        fb.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int diameter = getResources().getDimensionPixelSize(R.dimen.float_diameter);
                outline.setOval(0, 0, diameter, diameter);
            }
        });
        fb.setClipToOutline(true);



    }

    /**
     * A missing "venues" extra clears the ids. Synchronized with swapCursor, which reads them. The
     * broadcast's "venues_count" is not used: the nearby count is the rows the ids match.
     */
    protected synchronized void updateNearby(final Intent intent) {
        mNearbyIds = intent.hasExtra("venues") ? intent.getStringExtra("venues") : null;
    }

    /**
     * The adapter gets either the loader cursor alone or, when nearby ids are held, the nearby
     * query merged ahead of it. The previous nearby cursor is closed only after the adapter has
     * switched, so it is never closed while still shown.
     */
    protected synchronized void swapCursor(final Cursor cursor) {
        Cursor oldNearbyCursor = mNearbyCursor;
        mNearbyCursor = null;
        if (mNearbyIds == null || mNearbyIds.length() == 0) {
            mAdapter.swapCursor(cursor);
        } else {
            // nearby cards first, followed by all cards
            String[] nearbyIds = mNearbyIds.split(",");
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < nearbyIds.length; i++) {
                nearbyIds[i] = nearbyIds[i].trim();
                if (i > 0) {
                    placeholders.append(',');
                }
                placeholders.append('?');
            }
            Cursor nearbyCursor = CupboardFactory.cupboard().withContext(getActivity()).query(Config.USER_CARDS_URI, Card.class)
                    .withSelection("isActive=1 AND isDirty=0 AND categoryId IN (" + placeholders + ")", nearbyIds)
                    .orderBy("categoryName COLLATE NOCASE ASC").getCursor();
            // The nearby count comes from nearbyCursor.getCount(), matching the rows merged in front.
            mAdapter.setNearbyCount(nearbyCursor.getCount());
            mNearbyCursor = nearbyCursor;
            // With no matching nearby rows the loader cursor is shown as is. The nearby cursor is
            // still kept in mNearbyCursor so that it is closed on the next swap.
            mAdapter.swapCursor(nearbyCursor.getCount() == 0 ? cursor : new MergeCursor(new Cursor[]{nearbyCursor, cursor}));
            if (refreshNearby) {
                mAdapter.notifyDataSetChanged();
                refreshNearby = false;
            }
        }
        if (oldNearbyCursor != null) {
            oldNearbyCursor.close();
        }
    }
}
