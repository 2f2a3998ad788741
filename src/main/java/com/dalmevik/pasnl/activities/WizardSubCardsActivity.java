/*
 * Wizard step that lists the active sub-card ideas belonging to the current card idea and lets the
 * user pick one, search for one, or go on with a new name. A CursorLoader reads the ideas from the
 * content provider each time the screen resumes. An empty or not-yet-updated list starts one
 * refresh through CardService_, whose broadcast restarts the loader. The options menu holds a
 * refresh action that is hidden while busy and a SearchView whose filtered suggestions begin with
 * an "add" row. Choosing an existing idea calls startCardRegistrationOrApplication; choosing a new
 * name opens WizardNameActivity_ with id -1.
 */
package com.dalmevik.pasnl.activities;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.db.CardIdeaCursorAdapter;
import com.dalmevik.pasnl.services.CardService_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

import java.util.Locale;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class WizardSubCardsActivity
        extends AbstractWizardActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

    @ViewById(R.id.lv_cardideas)
    protected ListView mList;

    @ViewById(R.id.tv_empty_list)
    protected TextView tvEmptyList;

    protected SimpleCursorAdapter mSimpleAdapter;
    protected CardIdeaCursorAdapter mAdapter;
    private CardIdea mCardIdea;

    /**
     * Set while the search action view is expanded; while it is true, setBusy does not rebuild the
     * menu.
     */
    private boolean mSearchIsOpen = false;
    /**
     * Busy state as last given to setBusy; onPrepareOptionsMenu reads it to hide the refresh
     * action.
     */
    private boolean mBusy = false;
    /**
     * Allows only one automatic API refresh per activity instance when the loaded list is empty or
     * not marked updated.
     */
    private boolean mTryOnce = true;
    private IntentFilter mServiceIntentFilter;

    /**
     * Restarts the loader on each broadcast from the service so the list rereads the provider. It
     * only receives between onResume and onPause.
     */
    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getSupportLoaderManager().restartLoader(R.id.loader_all_cards, null, WizardSubCardsActivity.this);
        }
    };

    @Click(R.id.bt_other)
    protected void bt_other() {
        final Intent i = new Intent(this, WizardNameActivity_.class);
        i.putExtra("id", -1l);
        startNextActivity(i);
    }

    @ItemClick(R.id.lv_cardideas)
    protected void lv_cardideas(int position) {
        // Nothing happens if the position is not in the cursor; otherwise the row at that position
        // is mapped to a CardIdea by cupboard.
        if (mAdapter.getCursor().moveToPosition(position)) {
            mCardIdea = cupboard().withCursor(mAdapter.getCursor()).get(CardIdea.class);
            startCardRegistrationOrApplication(mCardIdea);
        }
    }

    @AfterViews
    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        // Created once, so repeated onAfterViews calls reuse the same filter.
        if (mServiceIntentFilter == null) {
            mServiceIntentFilter = new IntentFilter(getString(R.string.broadcast_subcards_updated));
        }

        // Create Adapter
        mAdapter = new CardIdeaCursorAdapter(this, null, 0);
        // The adapter starts with no cursor; onLoadFinished swaps one in.
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register broadcast receiver with the service
        registerReceiver(mServiceReceiver, mServiceIntentFilter);

        // Start loading data
        getSupportLoaderManager().restartLoader(R.id.loader_all_cards, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister broadcast receiver with the service
        unregisterReceiver(mServiceReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Active ideas whose baseCardId is the current idea's id, sorted by name ignoring case;
        // for an id of 12 the arguments are {"1", "12"}.
        return new CursorLoader(
                this,
                Config.ALL_CARD_IDEAS_URI,
                null,
                "isActive=? AND baseCardId=?",
                new String[]{"1", "" + getCardIdea().getId()},
                "name COLLATE NOCASE ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The busy state is cleared whatever the load returns, which also ends the busy state set
        // by refreshContentFromApi.
        setBusy(false);
        Log.d("pasnl",
                "CardIdea loader finished (" +
                        (cursor == null ? "null" : cursor.getCount())
                + ")");
        // Example: the first load returns 0 rows, so mTryOnce is true, the list turns invisible
        // and a refresh starts. The service broadcast reloads; if the list is still empty,
        // mTryOnce is now false and the empty text shows. Rows with listUpdated false also take
        // the refresh branch.
        if (cursor != null && cursor.getCount() > 0 && mPrefs.listUpdated().get()) { // data's there, so fill 'er up
            mAdapter.swapCursor(cursor);
            mList.setVisibility(ListView.VISIBLE);
            tvEmptyList.setVisibility(TextView.GONE);
        } else if(mTryOnce){
            mTryOnce = false;
            mList.setVisibility(ListView.INVISIBLE);
            tvEmptyList.setVisibility(TextView.GONE);
            refreshContentFromApi(false);
        } else {
            mList.setVisibility(ListView.GONE);
            tvEmptyList.setVisibility(TextView.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Guards the case where the loader resets before onAfterViews has created the adapter.
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void setBusy(boolean busy) {
        // Stored before the menu is invalidated so onPrepareOptionsMenu sees the new value.
        mBusy = busy;
        super.setBusy(busy);
        if (!mSearchIsOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            refreshContentFromApi(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hiding refresh while busy stops a second refresh from being started from the menu.
        menu.findItem(R.id.action_refresh).setVisible(!mBusy);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cardidea, menu);

        // Get the SearchView and set the searchable configuration
        final MenuItem item = menu.findItem(R.id.menu_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default
        }

        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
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
                setBusy(mBusy);
                mSearchIsOpen = false;
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setIcon(R.drawable.ic_actionbar);

                }
                return true;
            }
        });

        // changeCursor closes the old suggestion cursor when the menu is rebuilt.
        if (mSimpleAdapter != null) {
            mSimpleAdapter.changeCursor(null);
        }
        // Initial suggestions use the same filter as the loader but are queried directly, with no
        // name constraint.
        final Cursor c = cupboard()
                .withContext(this)
                .query(Config.ALL_CARD_IDEAS_URI, CardIdea.class)
                .withSelection("isActive=1 AND baseCardId=?", "" + getCardIdea().getId())
                .getCursor();

        mSimpleAdapter = new SimpleCursorAdapter(
                this,
                R.layout.list_item_simple,
                c,
                new String[]{"name"},
                new int[]{R.id.tv_title}
        );

        // Supplies the text the SearchView puts in its query box when a suggestion is chosen.
        mSimpleAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter(){
            @Override
            public String convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndexOrThrow("name"));
            }
        });

        mSimpleAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint becomes empty, so the LIKE pattern is "%%" and every active
                // sub-idea matches.
                if (constraint == null) {
                    constraint = "";
                }
                // Percent signs are removed, the text is lower-cased with the default locale and
                // wrapped in wildcards to match LOWER(name); "Ab%c" becomes "%abc%".
                String query = "%" + ((String) constraint).toLowerCase(Locale.getDefault()).replaceAll("%", "") + "%";

                final Cursor c = cupboard()
                        .withContext(WizardSubCardsActivity.this)
                        .query(Config.ALL_CARD_IDEAS_URI, CardIdea.class)
                        .withSelection("isActive=1 AND baseCardId=? AND LOWER(name) LIKE ?", "" + getCardIdea().getId(), query)
                        .getCursor();

                // Prepend an 'Add ...' row for the typed text
                MatrixCursor extras = new MatrixCursor(c.getColumnNames());
                // The extra row has the same columns as the query result, _id -1, a name built
                // from the typed text and null elsewhere; placed first, it is always position 0.
                Object[] row = new Object[c.getColumnCount()];
                row[c.getColumnIndex("_id")] = -1;
                row[c.getColumnIndex("name")] = getString(R.string.suggestion_add, constraint);
                extras.addRow(row);

                return new MergeCursor(new Cursor[] {extras, c});
            }
        });

        searchView.setSuggestionsAdapter(mSimpleAdapter);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false leaves selection handling to the SearchView.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                final Cursor c = mSimpleAdapter.getCursor();
                if(c.moveToPosition(position)){
                    // when the user selects a suggestion from the list
                    if(c instanceof MergeCursor){ // our custom one where the top row is used for adding new data
                        if(position == 0){
                            // the 'Add ...' row
                            selectSuggestion(searchView.getQuery().toString());
                            return true;
                        }
                    }

                    // normal row
                    mCardIdea = cupboard().withCursor(c).get(CardIdea.class);
                    startCardRegistrationOrApplication(mCardIdea);
                }
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // This is called when the user types a character into the query box
        mSimpleAdapter.getFilter().filter(s);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // This is called when the user clicks the search button
        mSimpleAdapter.getFilter().filter(s);
        // Submitting also advances right away, treating the typed text as a new card name.
        selectSuggestion(s);
        return true;
    }

    protected void selectSuggestion(String s){
        // Same id -1 as the "other" button, but it also carries the chosen name.
        final Intent i = new Intent(this, WizardNameActivity_.class);
        i.putExtra("id", -1l);
        i.putExtra("name", s);
        startNextActivity(i);
    }

    @Override
    protected int getStep() {
        // Step and maximum step are both 0, next does nothing and there is no footer, so the
        // screen only advances through list, search or button choices.
        return 0;
    }

    @Override
    protected int getMaxStep() {
        return 0;
    }

    @Override
    protected void next() { }

    @Override
    protected boolean hasFooter() {
        return false;
    }

    private void refreshContentFromApi(boolean mSilent){
        // Only a non-silent refresh shows the busy state; it is cleared when the service broadcast
        // reloads the list and onLoadFinished runs.
        if(!mSilent){
            setBusy(true);
        }
        Intent i = new Intent(this, CardService_.class);
        // Asks the service for the sub cards of the current idea, identified by its id in the
        // "card_id" extra.
        i.setAction("sub_cards");
        i.putExtra("card_id", getCardIdea().getId());
        startService(i);
    }

}
