/*
 * Shows the messages of one card, loaded from the local database through a CursorLoader and
 * narrowed by a search box in the action bar. getCard reads the card id from the launching intent
 * and finishes the screen when no card is found; onAfterViews then builds the cursor adapter and
 * its filter provider. Each onResume reloads the card, registers a receiver for the
 * messages-updated broadcast, and either restarts the loader or re-runs the current search.
 * onPause unregisters that receiver. Refreshing from the menu marks the screen busy, which hides
 * the refresh item until the broadcast or a finished load clears it.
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
import com.dalmevik.pasnl.db.MessageCursorAdapter;
import com.dalmevik.pasnl.db.MessageFilterQueryProvider;

public class MessageListActivity
        extends PasNLActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "MessageListActivity";

    protected ListView mList;
    protected TextView mTvEmpty;
    protected MessageCursorAdapter mAdapter;
    protected Card mCard;
    /**
     * Holds the last busy state so that onPrepareOptionsMenu can hide the refresh item and search
     * collapse can re-apply it.
     */
    private boolean mBusy = false;
    /**
     * Latest search text. Empty means no search, which chooses the plain empty-list message;
     * otherwise onResume re-runs it as a query.
     */
    private String mQuery = "";


    // used for refreshing the list content
    private final BroadcastReceiver mServiceReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Restarting the loader reads the message table again, and clearing busy brings
                // the refresh item back.
                if (intent.getAction()
                    .equals(getString(R.string.broadcast_messages_updated))) {
                    getSupportLoaderManager()
                        .restartLoader(R.id.loader_messages, null, MessageListActivity.this);
                    setBusy(false);
                }
            }
        };
    /**
     * Built in onAfterViews from the same string resource the receiver compares actions against.
     */
    private IntentFilter mServiceIntentFilter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onAfterViews() {
        getCard();
        // getCard has already called finish when the card is missing, so setup stops here rather
        // than use a null card.
        if (mCard == null) {
            return;
        }
        // Put text in TextView for when there are no messages
        mTvEmpty.setText(getString(R.string.ac_messages_no_messages));

        // make sure we have the proper IntentFilter
        if (mServiceIntentFilter == null) {
            mServiceIntentFilter = new IntentFilter(
                getString(R.string.broadcast_messages_updated));
        }
        // initialize ListView components
        mAdapter = new MessageCursorAdapter(this, mCard);
        mList.setAdapter(mAdapter);
        // Filter the list by the search text
        mAdapter.setFilterQueryProvider(new MessageFilterQueryProvider(mCard.getCategoryId(), this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // force the card to be reloaded, make sure if card has changed, it has the new info/state.
        mCard = null;
        getCard();
        setTitle(R.string.card_messages);

        // initialize broadcast receiver
        registerReceiver(mServiceReceiver, mServiceIntentFilter);
        if (mCard == null) {
            return;
        }

        // populate list with data from local db
        if(!isSearching()) {
            // When no search is open, restart the loader. When one is open, restarting would drop
            // the filter, so the saved search text is run again and changeCursor swaps in its
            // result.
            getSupportLoaderManager()
                .restartLoader(R.id.loader_messages, null, this);
        }else{
            mAdapter.changeCursor(new MessageFilterQueryProvider(mCard.getCategoryId(), this).runQuery(mQuery));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mServiceReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Active messages of this card and its linked cards, favourites first
        return new CursorLoader(this, Config.ALL_MESSAGES_URI, null,
            "isActive=1 AND categoryId IN " +
                "(SELECT categoryId FROM Card WHERE categoryId=? OR baseCardId=?)",
            new String[]{mCard.getCategoryId() + "", mCard.getCategoryId() + ""},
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
        // A null or empty cursor shows the empty text and hides the list. The adapter keeps its
        // previous cursor.
        if (data != null && data.getCount() > 0) {
            mAdapter.swapCursor(data);
            mList.setVisibility(View.VISIBLE);
            mTvEmpty.setVisibility(View.GONE);
        } else {
            mList.setVisibility(View.GONE);
            mTvEmpty.setText(getString(R.string.ac_messages_no_messages));
            mTvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Drops the adapter's reference to the loader's cursor before the loader closes it.
            // The null check covers the case where onAfterViews returned early and no adapter was
            // built.
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Loads the card if it is not already set, finishing the screen when it is missing.
        getCard();
        getMenuInflater().inflate(R.menu.gift_list, menu);
        //Action Bar
        final MenuItem item = menu.findItem(R.id.menu_search);
        final SearchView searchView = ((SearchView)MenuItemCompat.getActionView(item));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (null!=searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);
        }
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Read by isSearching in onResume to choose between restarting the loader and
                // re-running the search.
                mSearchIsOpen=true;
                if (getSupportActionBar()!=null){
                    getSupportActionBar().setIcon(R.drawable.ic_actionbar);
                }
                return true;  // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Re-applying the stored busy state also invalidates the menu, so refresh
                // visibility is worked out again after the search view closes.
                setBusy(mBusy);
                mSearchIsOpen=false;
                if (getSupportActionBar()!=null){
                    getSupportActionBar().setIcon(R.drawable.ic_actionbar);
                }
                return true;  // Return true to collapse action view
            }
        });

        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text, submitting an empty query, and resetting mQuery and the list
                // filter together bring the list back to its unfiltered state.
                EditText et = (EditText) findViewById(R.id.search_src_text);
                et.setText("");
                searchView.setQuery("",true);
                mQuery = "";
                mList.setFilterText(mQuery);
            }
        });

        SearchView.SearchAutoComplete theTextArea=(SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
        theTextArea.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                ((MessageCursorAdapter) mList.getAdapter()).getFilter().filter(s);
                mQuery = s.toString();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mCard != null) {
            // The refresh item is hidden while busy. setBusy invalidates the menu, so this runs
            // again after each change.
            menu.findItem(R.id.action_refresh).setVisible(!mBusy);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh starts only when PasNL.hasConnection reports a connection.
        if (item.getItemId() == R.id.action_refresh &&
                PasNL.hasConnection(this, false)) {
            refreshContentFromApi(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setBusy(boolean busy) {
        // Stored before the menu is invalidated, so onPrepareOptionsMenu reads the new value.
        mBusy = busy;
        super.setBusy(busy);
        supportInvalidateOptionsMenu();
    }

    private void getCard() {
        // The launching intent must carry "_idCard"; the card is looked up by that long id.
        PasNL.assertTrue(getIntent().hasExtra("_idCard"));
        long id = getIntent().getLongExtra("_idCard", 0);
        // An already loaded card is kept. onResume clears mCard first to force a fresh load.
        if (mCard == null) {
            mCard = Card.getCard(this, id);
        }
        if (mCard == null) {

            Log.e("pasnl", "Card with id " + id + " not found");
            Toast.makeText(this, "Unable to load this card", Toast.LENGTH_SHORT).show();
            // finish does not stop the caller's code, so callers check mCard for null afterwards.
            finish();
        }
    }
    private void refreshContentFromApi(boolean initial) {
        // An initial refresh leaves the busy state and the refresh item alone.
        if (!initial) {
            setBusy(true);
        }
        getCard();
        mCard.refreshCardMessages(this);
    }

    public boolean mSearchIsOpen = false;
    private boolean isSearching(){
        return mSearchIsOpen;
    }

    public void setMessagesAvailable(boolean availableGifts){
        // Skipped once the activity is finishing, so a late update does not touch views of a
        // closing screen.
        if (!this.isFinishing()) {
            if (mQuery.isEmpty()){
                mTvEmpty.setText(getString(R.string.ac_messages_no_messages));
            }else{
                mTvEmpty.setText(getString(R.string.ac_messages_no_messages_search));
            }
            // tv_empty_all is the same view bound to mTvEmpty. It shows only when no messages are
            // available, and its text depends on whether a search is active.
            findViewById(R.id.tv_empty_all).setVisibility(availableGifts ? View.GONE : View.VISIBLE);
        }
    }

}
