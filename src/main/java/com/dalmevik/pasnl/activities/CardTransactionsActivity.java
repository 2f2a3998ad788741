/*
 * Shows the transaction list for one card, read through a CursorLoader that filters the
 * transactions provider by the card's category and barcode, newest first. onAfterViews loads the
 * card from the "_idCard" extra, attaches the adapter, fills the last-update line and asks the
 * card to refresh its transactions from the API. onResume registers one receiver for two
 * broadcasts and restarts the loader. A balance broadcast redraws the last-update line, and any
 * other broadcast reloads the list. A broadcast carrying GET_TOKEN_URL opens a token login screen
 * whose result triggers another refresh. The busy flag hides the refresh menu item while a request
 * is running.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.db.CardTransactionCursorAdapter;

public class CardTransactionsActivity extends PasNLActivity
        implements LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Request codes matched in onActivityResult to decide what to do when the started screen
     * returns.
     */
    private static final int FINISH_PROFILE = 4;
    private static final int TOKEN_LOGIN = 5;

	protected Button btFinishProfile;
 	protected TextView tvLastUpdate;
	protected ListView lvTransactions;
    protected TextView tvTransactionsEmpty;
    protected LinearLayout llTransactions;

    private IntentFilter mServiceIntentFilterTransactions;
 	private IntentFilter mServiceIntentFilterBalance;
 	/**
 	 * Mirrors the last setBusy value so onPrepareOptionsMenu can decide whether refresh is shown.
 	 */
 	private boolean mBusy = false;
 	/**
 	 * Allows one automatic API refresh when a load comes back empty; after that, an empty result
 	 * shows the empty text instead of refreshing again.
 	 */
 	private boolean mTryOnce = true;

    protected CardTransactionCursorAdapter mAdapter;
    protected Card mCard;

	protected void bt_finish_profile()
	{
        setBusy(true);
        tryToOpenProfileFinishActivity(mCard, FINISH_PROFILE);
	}

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        setTitle(getString(R.string.activity_card_transactions));

        // getCard finishes the activity when the card is missing, so setup stops here and mAdapter
        // stays null.
        if (!getCard())
            return;

        mServiceIntentFilterTransactions = new IntentFilter(getString(R.string.broadcast_transactions_updated));
        mServiceIntentFilterBalance = new IntentFilter(getString(R.string.broadcast_cardbalance_updated));

        mAdapter = new CardTransactionCursorAdapter(this, null, 0, mCard);
        lvTransactions.setAdapter(mAdapter);

        setTextViews();

        // A card that already has a token gets a periodic refresh, which passes false to setBusy,
        // so no busy state is shown; without a token the screen goes busy.
        refreshContentFromApi(mCard.getToken(this) != null);
    }

	@Override
	public void onResume()
	{
		super.onResume();

        boolean showFinishProfile = mCard.isPartial();
        btFinishProfile.setVisibility(showFinishProfile ? View.VISIBLE : View.GONE);
        btFinishProfile.setText(mCard.getProfileTypeTextId(this));

		// Both filters share one receiver, and the single unregisterReceiver in onPause removes it
		// for both; not exported, so only this app's broadcasts arrive.
		ContextCompat.registerReceiver(this, mServiceReceiver, mServiceIntentFilterTransactions,
				ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, mServiceReceiver, mServiceIntentFilterBalance,
				ContextCompat.RECEIVER_NOT_EXPORTED);

        // restartLoader re-runs the query on every resume, so rows written while paused are picked
        // up.
        getSupportLoaderManager().restartLoader(R.id.loader_transactions, null, this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(mServiceReceiver);
	}

	/**
	 * Keeps mBusy in step with the base class and rebuilds the menu so refresh visibility is
	 * re-evaluated.
	 */
	@Override
	public void setBusy(boolean busy) {
		mBusy = busy;
		super.setBusy(busy);
		supportInvalidateOptionsMenu();
	}

	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The category id is turned into a string by concatenation and the barcode code fills the
        // second placeholder, e.g. category 3 gives the selection args {"3", code}.
        return new CursorLoader(this, Config.ALL_CARD_TRANSACTIONS_URI,
                null, "categoryId=? AND barcode=?",
                new String[]{mCard.getCategoryId() + "", mCard.getBarcode().getCode()},
                "date DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        setBusy(false);

        Log.d("pasnl", "CardTransaction loader finished (" + (cursor == null ? "null" : cursor.getCount()) + ")");

        // An empty result does not swap the cursor, so the adapter keeps whatever cursor it
        // already held.
        if (cursor != null && cursor.getCount() > 0) {
            mAdapter.swapCursor(cursor);

            tvTransactionsEmpty.setVisibility(View.GONE);
            lvTransactions.setVisibility(View.VISIBLE);
        }
        else
        {
            // On the first empty load, one API refresh is started and the list is made INVISIBLE
            // so it keeps its space until the transactions broadcast restarts the loader; a second
            // empty load shows the empty text.
            if (mTryOnce)
            {
                mTryOnce = false;
                refreshContentFromApi(false);
                lvTransactions.setVisibility(View.INVISIBLE);
            }
            else
            {
                lvTransactions.setVisibility(View.GONE);
                tvTransactionsEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // mAdapter is null when onAfterViews returned early for a missing card.
        if (mAdapter != null)
            mAdapter.swapCursor(null);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.transactions, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.action_refresh);
		// Hidden while busy so the menu cannot start a second request on top of one in progress.
		item.setVisible(!mBusy);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Refresh only runs when hasConnection reports a connection; every item still falls
		// through to super.
		if (item.getItemId() == R.id.action_refresh
				&& PasNL.hasConnection(this, false))
		{
			setBusy(true);
			mCard.refreshCardTransactions(this);
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Refresh card data
        int oldBalance = (int)mCard.getCurrentBalanceAsFloat();
        mCard = null;
        getCard();

        boolean showFinishProfile = mCard.isPartial();
        btFinishProfile.setVisibility(showFinishProfile ? View.VISIBLE : View.GONE);

        if (requestCode == FINISH_PROFILE)
        {
            refreshContentFromApi(false);
            // A drop in balance after finishing the profile shows the card-full dialog, e.g. 10.7
            // becomes 10 and a new 2.0 becomes 2, and since 2 < 10 the dialog appears. usesStamps
            // picks the message.
            if ((int)mCard.getCurrentBalanceAsFloat() < oldBalance)
            {
                if (mCard.usesStamps())
                    showNeutralDialog(R.string.stamp_card_full_title, R.string.stamp_card_full_message);
                else
                    showNeutralDialog(R.string.stamp_card_full_title, R.string.stamp_card_full_manual_message);
            }
        }
        else if (requestCode == TOKEN_LOGIN && resultCode == Activity.RESULT_OK)
        {
            // Only a successful token login refreshes; other results just reload the card and
            // update the button.
            refreshContentFromApi(false);
        }
    }

    private boolean getCard()
    {
        // A card is loaded only while mCard is null, so callers that need fresh data must clear it
        // first.
        PasNL.assertTrue(getIntent().hasExtra("_idCard"));

        long id = getIntent().getLongExtra("_idCard", 0);
        if (mCard == null)
            mCard = Card.getCard(this, id);

        if (mCard == null)
        {
            Log.e("pasnl", "Card with id " + id + " not found");
            finish();
        }

        return mCard != null;
    }

    private void refreshContentFromApi(boolean periodicUpdate)
    {
        // A periodic update runs quietly with busy off, and a user or retry refresh shows busy.
        setBusy(!periodicUpdate);
        mCard.refreshCardTransactions(this);
    }

    private void setTextViews()
    {
        // With no balance known, the last-update line is hidden entirely.
        if (mCard.getCurrentBalance() == null)
        {
            tvLastUpdate.setVisibility(View.GONE);
        }
        else
        {
            String text = "";
            if (mCard.getLastTransactionUpdateString(this) != null)
            {
                // The stored string is split on spaces: the first token fills the date, and the
                // second fills the time only when there are exactly two tokens; otherwise the time
                // is empty.
                String[] date = mCard.getLastTransactionUpdateString(this).split(" ");
                text = getString(R.string.transaction_tv_last_update, date[0], date.length == 2 ? date[1] : "");
            }

            tvLastUpdate.setText(text);
            tvLastUpdate.setVisibility(View.VISIBLE);
        }
    }

 	private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() 
 	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any broadcast ends the busy state, whichever action it carries.
			setBusy(false);

            // The login screen's result comes back to onActivityResult as TOKEN_LOGIN; handling of
            // the broadcast's action continues below regardless.
            if (intent.hasExtra("GET_TOKEN_URL"))
            {
                Intent startIntent = new Intent(CardTransactionsActivity.this, TokenLoginActivity_.class);
                startIntent.putExtra("GET_TOKEN_URL", intent.getStringExtra("GET_TOKEN_URL"));
                startIntent.putExtra("_idCard", mCard.getId());
                startActivityForResult(startIntent, TOKEN_LOGIN);
            }

 			// A balance update only redraws text; the transactions broadcast restarts the loader
 			// and stamps a new last-update time before redrawing.
 			if (intent.getAction().equals(getString(R.string.broadcast_cardbalance_updated)))
			{
                getCard();
                setTextViews();
            }
			else
            {
                getSupportLoaderManager().restartLoader(R.id.loader_transactions, null, CardTransactionsActivity.this);
                mCard.setLastTransactionUpdateString(CardTransactionsActivity.this);
                setTextViews();
            }
        }
	};
}
