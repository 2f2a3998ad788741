/*
 * Shows the active card ideas (isActive=1, baseCardId=0) from Config.ALL_CARD_IDEAS_URI through a
 * loader, sorted by name without regard to case. If the result is empty, or the listUpdated
 * preference is false, it asks CardService_ once to refresh and re-queries when the service's
 * broadcast arrives. The receiver is registered only between onResume and onPause. A second cursor
 * feeds the search suggestions, with a synthetic "add" row first. A tapped list item or suggestion
 * is read into a CardIdea and handed to startCardRegistrationOrApplication. The add row, a
 * submitted query or the other button opens WizardNameActivity_ with id -1. A busy flag hides the
 * refresh action.
 */
package com.dalmevik.pasnl.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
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

import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;

public class CardIdeasActivity extends AbstractWizardActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener
{
	protected CardIdeaCursorAdapter mAdapter;
	protected SimpleCursorAdapter mSimpleAdapter;
	protected ListView mList;
	protected TextView tvEmptyList;
	private CheckBox cbDontShowAgain;

	private boolean mSearchIsOpen = false;
	private boolean mBusy = false;

	/**
	 * Holds the idea most recently read from a cursor row, set just before it is passed on.
	 */
	private CardIdea mItem;

	/**
	 * Allows one automatic API refresh per activity instance; after it is used, an empty or stale
	 * result shows the empty-list text instead of asking again.
	 */
	private boolean mTryOnce = true;
	private IntentFilter mServiceIntentFilter;
	private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Re-running the query makes onLoadFinished fire again, which also clears the busy
			// state set by refreshContentFromApi.
			getSupportLoaderManager().restartLoader(R.id.loader_all_cards, null, CardIdeasActivity.this);
		}
	};

	/**
	 * Sends the same -1 id that selectSuggestion uses, but without a name extra.
	 */
	protected void bt_other()
	{
		Intent intent = new Intent(this, WizardNameActivity_.class);
		intent.putExtra("id", -1L);
		startNextActivity(intent);
	}

	protected void lv_cardideas(int position)
	{
		Cursor cursor = mAdapter.getCursor();

		// Cupboard reads whatever row the cursor currently points at, so the move must succeed
		// first; an out-of-range position does nothing.
		if(cursor.moveToPosition(position))
		{
			mItem = CupboardFactory.cupboard().withCursor(mAdapter.getCursor()).get(CardIdea.class);
			startCardRegistrationOrApplication(mItem);
		}
	}

	/**
	 * Reports zero wizard steps and no header or footer; next() is empty because this screen moves
	 * on only through list taps, suggestions and the other button.
	 */
	@Override
	protected int getMaxStep()
	{
		return 0;
	}

	@Override
	protected int getStep()
	{
		return 0;
	}

	@Override
	protected boolean hasHeader()
	{
		return false;
	}

	@Override
	protected boolean hasFooter()
	{
		return false;
	}

	@Override
	protected void next()
	{
	}

	@Override
	protected void onAfterViews()
	{
		super.onAfterViews();

		// Create the filter for the service broadcast
		if(mServiceIntentFilter == null)
		{
			// Listen for allCardsUpdated
			mServiceIntentFilter = new IntentFilter(getString(R.string.broadcast_all_cards_updated));
		}

		// The adapter starts without a cursor; onLoadFinished supplies one once the loader
		// delivers rows.
		mAdapter = new CardIdeaCursorAdapter(this, null, 0);
		mList.setAdapter(mAdapter);

		if(mPrefs.showTermsAndConditions().get())
		{
			showTermsReminder();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registering here and unregistering in onPause keeps broadcasts from reaching a paused
		// screen; the restart re-queries on every resume.
		registerReceiver(mServiceReceiver, mServiceIntentFilter);

		getSupportLoaderManager().restartLoader(R.id.loader_all_cards, null, this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(mServiceReceiver);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String where = "isActive=? AND baseCardId=0";

		String[] whereArgs = new String[]{"1"};

		// isActive is bound as the string "1" through the selection argument.
		return new CursorLoader(this, Config.ALL_CARD_IDEAS_URI, null, where, whereArgs, "name COLLATE NOCASE ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		setBusy(false);

		Log.d("pasnl", "CardIdea loader finished (" + (cursor==null?"null":cursor.getCount())+")");

		// Three outcomes follow. If there are rows and the list is marked updated, they are shown.
		// The first time that does not hold, a refresh is requested. Any later time, the empty
		// text appears. For example, 0 rows on first load triggers the refresh, and 0 rows again
		// after the broadcast shows the empty text.
		if(cursor != null && cursor.getCount() > 0
				&& mPrefs.listUpdated().get())
		{
			mAdapter.swapCursor(cursor);
			mList.setVisibility(View.VISIBLE);
			tvEmptyList.setVisibility(View.GONE);
		}
		else if(mTryOnce)
		{
			mTryOnce = false;
			// INVISIBLE rather than GONE keeps the list's space in the layout while the refresh
			// runs.
			mList.setVisibility(View.INVISIBLE);
			tvEmptyList.setVisibility(View.GONE);
			refreshContentFromApi(false);
		}
		else
		{
			mList.setVisibility(View.GONE);
			tvEmptyList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		if(mAdapter != null)
		{
			// Releases the adapter's hold on the cursor before the loader closes it.
			mAdapter.swapCursor(null);
		}
	}

	@Override
	public void setBusy(boolean busy)
	{
		// Kept so onPrepareOptionsMenu can hide refresh while a request is running.
		mBusy = busy;
		super.setBusy(busy);

		// Don't invalidate the options menu when the search is open
		if(!mSearchIsOpen)
		{
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if(id == R.id.action_refresh)
		{
			refreshContentFromApi(false);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Stops a second refresh from being requested while one is in progress.
		menu.findItem(R.id.action_refresh).setVisible(!mBusy);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.cardidea, menu);

		MenuItem item = menu.findItem(R.id.menu_search);

		SearchView searchView =
				(SearchView) MenuItemCompat.getActionView(item);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		if(null != searchView)
		{
			searchView.setSearchableInfo(
					searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);
		}

		MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener()
		{
			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				// Invalidating the menu re-runs onCreateOptionsMenu and rebuilds the search view,
				// so setBusy checks this flag to leave an open search alone.
				mSearchIsOpen = true;

				if(getSupportActionBar() != null)
				{
					getSupportActionBar().setIcon(R.drawable.ic_actionbar);
				}

				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				//Just re-apply the busy state to the app
				setBusy(mBusy);

				mSearchIsOpen = false;

				if(getSupportActionBar() != null)
				{
					getSupportActionBar().setIcon(R.drawable.ic_actionbar);
				}

				return true;
			}
		};

		MenuItemCompat.setOnActionExpandListener(item, expandListener);

		if(mSimpleAdapter != null)
		{
			// changeCursor closes the previous suggestion cursor; each menu rebuild creates a new
			// adapter and query.
			mSimpleAdapter.changeCursor(null);
		}

		// The first suggestion cursor is unfiltered and is a plain cursor, not a MergeCursor, so
		// it has no add row.
		Cursor mCardIdeaCursor = CupboardFactory.cupboard().withContext(this).query(Config.ALL_CARD_IDEAS_URI, CardIdea.class).withSelection("isActive=1 AND baseCardId=0").getCursor();

		mSimpleAdapter = new SimpleCursorAdapter(this, R.layout.list_item_simple, mCardIdeaCursor, new String[]{"name"}, new int[]{R.id.tv_title});

		mSimpleAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
		{
			@Override
			public CharSequence convertToString(Cursor cursor)
			{
				return cursor.getString(cursor.getColumnIndexOrThrow("name"));
			}
		});

		mSimpleAdapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			@Override
			public Cursor runQuery(CharSequence constraint)
			{
				if(constraint == null)
				{
					constraint = "";
				}

				// Removing % stops typed text from adding wildcards; "Gym%" becomes the pattern
				// "%gym%", matched against LOWER(name).
				String filterString = ((String) constraint).toLowerCase(Locale.getDefault()).replaceAll("%", "");

				String s = "%"+filterString+"%";

				Cursor ideaCursor = CupboardFactory.cupboard().withContext(CardIdeasActivity.this).query(Config.ALL_CARD_IDEAS_URI, CardIdea.class)
						.withSelection("isActive=1 AND baseCardId=0 AND LOWER(name) LIKE ? ", s).getCursor();

				// The extra row reuses the idea columns so MergeCursor presents one column set.
				// Only _id (-1) and name (the add label) are filled; the rest stay null. Typing
				// "gym" yields the add row at position 0, followed by the matching ideas.
				MatrixCursor addNewCursor = new MatrixCursor(ideaCursor.getColumnNames());

				Object[] newRow = new Object[ideaCursor.getColumnCount()];
				newRow[ideaCursor.getColumnIndex("_id")] = -1;
				newRow[ideaCursor.getColumnIndex("name")] = getString(R.string.suggestion_add, constraint);

				addNewCursor.addRow(newRow);

				return new MergeCursor(new Cursor[] { addNewCursor, ideaCursor });
			}
		});

		searchView.setSuggestionsAdapter(mSimpleAdapter);
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener()
		{
			@Override
			public boolean onSuggestionClick(int position)
			{
				Cursor cursor = mSimpleAdapter.getCursor();

				if(cursor.moveToPosition(position))
				{
					//Add new
					if(cursor instanceof MergeCursor && position == 0)
					{
						// Passes the typed query rather than the row's label text.
						selectSuggestion(searchView.getQuery().toString());
					}
					else
					{
						mItem = CupboardFactory.cupboard().withCursor(cursor).get(CardIdea.class);

						startCardRegistrationOrApplication(mItem);
					}
				}

				return true;
			}

			@Override
			public boolean onSuggestionSelect(int position)
			{
				// Returning false leaves selection handling to the search view's default.
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// The Filter runs runQuery off the main thread and then swaps the adapter's cursor with
		// the result.
		mSimpleAdapter.getFilter().filter(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		mSimpleAdapter.getFilter().filter(query);
		// Submitting skips the suggestion list and goes straight to the new-card path with the raw
		// query text.
		selectSuggestion(query);
		return true;
	}

	private void refreshContentFromApi(boolean silent)
	{
		// A silent refresh leaves the busy state and refresh action untouched; the list is
		// reloaded by the broadcast either way.
		if(!silent) setBusy(true);

		Intent intent = new Intent(this, CardService_.class);
		intent.setAction("all_cards");
		startService(intent);
	}

	private void showTermsReminder()
	{
		View v = LayoutInflater.from(this).inflate(R.layout.popup_dont_show_again, null);

		cbDontShowAgain = (CheckBox) v.findViewById(R.id.cb_skip);

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setView(v);
		dlg.setTitle(getString(R.string.option_watch_out));
		dlg.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The preference is turned off only when the box is checked and Ok is pressed;
				// dismissing the dialog any other way shows it again next time.
				if(cbDontShowAgain.isChecked())
				{
					mPrefs.showTermsAndConditions().put(false);
				}
			}
		});

		dlg.create().show();
	}

	protected void selectSuggestion(String name)
	{
		Intent intent = new Intent(this, WizardNameActivity_.class);
		intent.putExtra("id", -1L);
		// The name extra pre-fills the next screen with the typed text.
		intent.putExtra("name", name);
		startNextActivity(intent);
	}
}
