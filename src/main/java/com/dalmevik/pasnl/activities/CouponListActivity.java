/*
 * Shows the coupons of one card, chosen by the "_idCard" intent extra, in a list backed by a
 * cursor. While search is closed, coupons come from a CursorLoader over Config.ALL_COUPONS_URI.
 * While the search view is open, they come straight from a CouponFilterQueryProvider run on the
 * current query text. A menu refresh asks the card to fetch its coupons. A coupons-updated
 * broadcast, received only between onResume and onPause, restarts the loader and clears the busy
 * state. The fields mBusy, mSearchIsOpen and mQuery are shared by the menu, loader and lifecycle
 * callbacks, and they decide which path fills the list.
 */
package com.dalmevik.pasnl.activities;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.db.CouponCursorAdapter;
import com.dalmevik.pasnl.db.CouponFilterQueryProvider;

public class CouponListActivity extends PasNLActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public final static String TAG = "CouponListActivity";

    /**
     * Made in onAfterViews for the current card. The loader swaps cursors into it, and the search
     * box filters through it.
     */
    protected CouponCursorAdapter mAdapter;

    protected ListView mList;
    protected TextView mTvEmpty;

    /**
     * Loaded lazily by getCard, which keeps any value already set, so onResume clears it first to
     * force a fresh read.
     */
    protected Card mCard;
    /**
     * Latest search box text, with empty meaning no search. onResume reruns it while search is
     * open, and setCouponsAvailable uses it to choose the empty-list message.
     */
    protected String mQuery = "";
    /**
     * True only while the search action view is expanded. It is set and cleared by the expand and
     * collapse listeners.
     */
    private boolean mSearchIsOpen = false;
    /**
     * Copy of the busy state, read by onPrepareOptionsMenu to hide the refresh item while a fetch
     * runs.
     */
    private boolean mBusy = false;

    /**
     * Built once in onAfterViews and reused by every registration in onResume.
     */
    private IntentFilter mServiceIntentFilter;

    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("DEBUG", intent.getAction());
            // Only the coupons-updated action reloads the stored coupons and ends the busy state
            // that refreshContentFromApi started.
            if (intent.getAction().equals(getString(R.string.broadcast_coupons_updated))) {
                getSupportLoaderManager().restartLoader(R.id.loader_coupons, null, CouponListActivity.this);
                setBusy(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        // mCard must be loaded first, because both the adapter and the filter provider take it.
        getCard();

        if (mServiceIntentFilter == null) {
            mServiceIntentFilter = new IntentFilter(getString(R.string.broadcast_coupons_updated));
        }

        mAdapter = new CouponCursorAdapter(this, mCard);
        mList.setAdapter(mAdapter);

        // With no card, no filter provider is set, and getCard has already called finish.
        if (mCard != null) {
            mAdapter.setFilterQueryProvider(new CouponFilterQueryProvider(this, mCard.getCategoryId(), mCard.getBarcode().getCode()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing mCard makes getCard read the card again, so changes made while paused are
        // shown.
        mCard = null;
        getCard();

        setTitle(R.string.card_coupons);

        // Pairs with the unregister in onPause. Broadcasts sent while paused are not received, but
        // this method reloads anyway.
        registerReceiver(mServiceReceiver, mServiceIntentFilter);

        // With search closed, the loader gives the full list. With search open, the provider is
        // run on mQuery directly, so a typed filter such as "abc" is reapplied after a pause
        // instead of every coupon reappearing.
        if (!isSearching() && mCard != null) {
            getSupportLoaderManager().restartLoader(R.id.loader_coupons, null, this);
        } else {
            if (mCard != null) {
                mAdapter.changeCursor(new CouponFilterQueryProvider(this, mCard.getCategoryId(), mCard.getBarcode().getCode()).runQuery(mQuery));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mServiceReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects active coupons of the card's category, excluding the "stampcard" redeem method,
        // whose barcode is null, empty or equal to this card's barcode. Favourites sort first,
        // then the most recently modified. mCard must be set before the loader starts.
        return new CursorLoader(this,
                Config.ALL_COUPONS_URI,
                null,
                "isActive=1 AND categoryId=? AND redeemMethod != ? AND (barcode IS NULL or barcode = ? or barcode = '')",
                new String[]{mCard.getCategoryIdAsString(), "stampcard", mCard.getBarcode().getCode()},
                "isFav DESC, modifiedDateTime DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        setBusy(false);

        // A cursor the search filter closed is left alone: onResume's restart or re-query brings a
        // fresh one.
        if (data != null && data.isClosed()) {
            return;
        }

        if (data != null && data.getCount() > 0) {
            // swapCursor does not close the previous cursor; the loader that delivered it owns and
            // closes it.
            mAdapter.swapCursor(data);
            mList.setVisibility(View.VISIBLE);
            mTvEmpty.setVisibility(View.GONE);
        } else {
            mList.setVisibility(View.GONE);
            mTvEmpty.setText(getString(R.string.ac_coupons_no_coupons));
            mTvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Drops the adapter's reference to the loader's cursor before the loader closes it.
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (mCard != null) {
            // Hidden while busy so a second fetch can't be started. It reappears when
            // setBusy(false) invalidates the menu.
            menu.findItem(R.id.action_refresh).setVisible(!mBusy);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // The refresh runs only when hasConnection reports a connection. Every item still
            // falls through to the superclass.
            if (PasNL.hasConnection(this, false))
                refreshContentFromApi(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setBusy(boolean busy) {
        // mBusy is set before the menu is invalidated, so onPrepareOptionsMenu reads the new
        // value.
        mBusy = busy;
        super.setBusy(busy);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getCard();

        getMenuInflater().inflate(R.menu.gift_list, menu);

        MenuItem gift = menu.findItem(R.id.menu_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(gift);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchView != null) {
            // Ties the view to this activity's searchable configuration. Not iconifying it shows
            // the text field as soon as the item expands.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);
        }

        MenuItemCompat.setOnActionExpandListener(gift, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mSearchIsOpen = true;
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setIcon(R.drawable.ic_actionbar);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                setBusy(mBusy); // Refreshes the options menu
                mSearchIsOpen = false;
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setIcon(R.drawable.ic_actionbar);
                }
                return true;
            }
        });

        // Capture close search events
        ImageView searchClose = searchView.findViewById(R.id.search_close_btn);

        // Clearing resets the text field, the SearchView query, mQuery and the list's filter text,
        // so all coupons show again.
        searchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.search_src_text)).setText("");
                searchView.setQuery("", true);
                mQuery = "";
                mList.setFilterText(mQuery);
            }
        });

        // Capture search events

        SearchView.SearchAutoComplete searchBox = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

        // Each keystroke filters the adapter through its query provider and stores the text in
        // mQuery for onResume and setCouponsAvailable.
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((CouponCursorAdapter) mList.getAdapter()).getFilter().filter(s);
                mQuery = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Requires the "_idCard" extra. An id with no matching card shows a toast and finishes the
     * activity.
     */
    private void getCard() {
        PasNL.assertTrue(getIntent().hasExtra("_idCard"));

        long cardId = getIntent().getLongExtra("_idCard", 0);
        if (mCard == null) {
            mCard = Card.getCard(this, cardId);
        }

        if (mCard == null) {
            Log.e("pasnl", "Card with id " + cardId + " not found");
            Toast.makeText(this, "Unable to load this card", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private boolean isSearching() {
        return mSearchIsOpen;
    }

    private void refreshContentFromApi(boolean background) {
        // A foreground refresh marks the activity busy until the coupons-updated broadcast or a
        // loader result calls setBusy(false).
        if (!background)
            setBusy(true);

        getCard();
        mCard.refreshCardCoupons(this);
    }

    /**
     * The empty text depends on whether a search is active. It is shown only when isAvailable is
     * false, and nothing is done once the activity is finishing.
     */
    public void setCouponsAvailable(boolean isAvailable) {
        if (!isFinishing()) {
            if (mQuery.isEmpty()) {
                mTvEmpty.setText(getString(R.string.ac_coupons_no_coupons));
            } else {
                mTvEmpty.setText(getString(R.string.ac_coupons_no_coupons_search));
            }
            findViewById(R.id.tv_empty_all).setVisibility(isAvailable ? View.GONE : View.VISIBLE);
        }
    }
}
