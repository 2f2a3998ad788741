/*
 * Lists ads from Config.ALL_ADS_URI through a CursorLoader into AdCursorAdapter. It shows either
 * the ads in the category of the card named by the "_idCard" extra, or all ads that aren't limited
 * to a card. btnOffers_Click switches between the two modes and asks the card to refresh its ads
 * from the API. A broadcast_ads_updated broadcast then restarts the loader and clears the busy
 * state. setBusy ties the refresh menu item and the adapter timer to that state, and the receiver
 * is registered in onResume and removed in onPause.
 */
package com.dalmevik.pasnl.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.db.AdCursorAdapter;

public class AdListActivity
        extends PasNLActivity
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    public static final String TAG = "AdListActivity";

    protected ListView mList;
    protected TextView mTvEmpty;

    protected Button btnOffers;

    protected AdCursorAdapter mAdapter;
    protected Card mCard;
    protected String mQuery = "";

    /**
     * Read by onPrepareOptionsMenu to hide the refresh item while a refresh is running.
     */
    private boolean mBusy = false;
    /**
     * true selects every ad. getCard sets it to false each time it loads the card.
     */
    private boolean showAllCards = true;

    private IntentFilter mServiceIntentFilter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        // Runs before mAdapter exists. If the card is missing, getCard calls finish here, which is
        // why finish checks the adapter for null.
        getCard();

         if (mServiceIntentFilter == null) {
             mServiceIntentFilter = new IntentFilter(getString(R.string.broadcast_ads_updated));
         }

        mAdapter = new AdCursorAdapter(this, false);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mList.getLayoutParams();

        mList.setAdapter(mAdapter);
        if (mCard != null) {
            // Converts 50 dp to pixels with the system display metrics, so a density of 2.0 gives
            // 100 px. The margin is set only when a card exists, and btnOffers stays visible only
            // then.
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, Resources.getSystem().getDisplayMetrics());
        } else {
            btnOffers.setVisibility(View.GONE);
            params.topMargin = 0;
        }
        mAdapter.notifyDataSetChanged();

        mList.setLayoutParams(params);

    }

    public void btnOffers_Click(){
        mAdapter.stopTimer();

        // The label is set to the mode the next tap switches to, and the statistic names the mode
        // being entered.
        if (showAllCards) {
            PasNL.getPasNL().sendStatistic("CardDetail", "CardOffers", mCard);
            btnOffers.setText("Alle aanbiedingen");
        } else {
            PasNL.getPasNL().sendStatistic("CardDetail", "AllOffers", mCard);
            btnOffers.setText("Aanbiedingen bij deze kaart");
        }

        showAllCards = !showAllCards;

        // Empties the list at once. The new selection is applied only when the loader restarts on
        // the ads-updated broadcast or in onResume.
        mAdapter.swapCursor(null);
        refreshContentFromApi(false);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing mCard makes getCard reload the card, which also sets showAllCards back to false
        // on every resume.
        mCard = null;

        getCard();

        setTitle(R.string.activity_ads);
        registerReceiver(mServiceReceiver, mServiceIntentFilter);

        // restartLoader, not initLoader, so onCreateLoader reads the current showAllCards.
        getSupportLoaderManager().restartLoader(R.id.loader_ads, null, this);

        mAdapter.startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(mServiceReceiver);

        mAdapter.stopTimer();
    }

    @Override
    public void finish() {
        super.finish();

        if (mAdapter != null)
            mAdapter.stopTimer();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Card mode also filters by the card's category id. In both modes showAtCardOnly rows are
        // excluded, and rows with a priority come first, then lower priorities, then titles
        // ignoring case. For example, priorities 2, null and 1 sort as 1, 2, null.
        if (!showAllCards)
            return new CursorLoader(this, Config.ALL_ADS_URI,
                    null, "categoryId=? AND showAtCardOnly=0",
                    new String[]{mCard.getCategoryIdAsString()}, "NOT priority IS NULL DESC, priority ASC, title COLLATE NOCASE ASC");
        else
            return new CursorLoader(this, Config.ALL_ADS_URI,
                    null, "showAtCardOnly=0",
                    null, "NOT priority IS NULL DESC, priority ASC, title COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // A finished load clears the busy state, which also restarts the adapter timer.
        setBusy(false);

        // A null cursor and an empty cursor both show the no-ads text in place of the list.
        if (c != null && c.getCount() > 0) {
            mAdapter.swapCursor(c);

            mList.setVisibility(View.VISIBLE);
            mTvEmpty.setVisibility(View.GONE);
        } else {
            mList.setVisibility(View.GONE);

            mTvEmpty.setText(getString(R.string.ac_ads_no_ads));
            mTvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null)
            mAdapter.swapCursor(null);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The refresh item exists only with a card, and it is hidden while busy so refreshes don't
        // overlap.
        if (mCard != null) {
            MenuItem refreshItem = menu.findItem(R.id.action_refresh);
            refreshItem.setVisible(!mBusy);
        }

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null) {
            searchItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_refresh:
                // Refreshes only when PasNL.hasConnection reports a connection, and the tap then
                // falls through to the base handler.
                if (PasNL.hasConnection(this, false))
                    refreshContentFromApi(false);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setBusy(boolean busy) {
        mBusy = busy;
        super.setBusy(busy);

        supportInvalidateOptionsMenu();

        // The adapter timer is paused during a refresh and restarted once the activity is no
        // longer busy.
        if (busy)
            mAdapter.stopTimer();
        else
            mAdapter.startTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getCard();

        getMenuInflater().inflate(R.menu.ad_list, menu);

        return super.onCreateOptionsMenu(menu);
    }

    private void getCard() {
        PasNL.assertTrue(getIntent().hasExtra("_idCard"));

        // The extra is asserted first, so the default of 0 is only a fallback.
        long cardId = getIntent().getLongExtra("_idCard", 0);
        // Loads the card only once per null mCard, so repeated calls reuse it and keep the current
        // mode.
        if (mCard == null) {
            mCard = Card.getCard(this, cardId);
            showAllCards = false;
        }
        // A missing card is logged, shown in a toast and followed by finish, but callers still go
        // on after this returns.
        if (mCard == null) {
            Log.e("pasnl", "Card with id " + cardId + " not found");
            Toast.makeText(this, "Unable to load this card", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void refreshContentFromApi(boolean masked) {
        if (!masked) setBusy(true);
        getCard();
        mCard.refreshCardAds(this);
    }

    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("DEBUG", intent.getAction());

            // Reloads the list with the current selection and ends the busy state that
            // refreshContentFromApi started.
            if (intent.getAction().equals(getString(R.string.broadcast_ads_updated)))
            {
                getSupportLoaderManager().restartLoader(R.id.loader_ads, null, AdListActivity.this);
                setBusy(false);
            }
        }
    };

    /**
     * The empty text depends on whether a search query is set. The extra empty view shows only
     * when there are no ads.
     */
    public void setAdsAvailable(boolean available) {
        // Skipped while finishing, so the views are left alone once the activity is closing.
        if (!isFinishing()) {
            if (mQuery.isEmpty())
                mTvEmpty.setText(getString(R.string.ac_coupons_no_coupons));
            else
                mTvEmpty.setText(getString(R.string.ac_coupons_no_coupons_search));
            findViewById(R.id.tv_empty_all).setVisibility(available ? View.GONE : View.VISIBLE);
        }
    }
}
