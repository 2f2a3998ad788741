/*
 * Opens the app's SQLite database and keeps its schema in line with the Cupboard models. A static
 * block installs the Cupboard instance and registers the model classes when the class loads, and
 * onCreate builds all tables from those models. onUpgrade replays one fixed list of schema changes
 * on every version bump, whatever the old version was. Each change is guarded, so one that was
 * already applied only logs an error. The remaining methods wipe cards together with cached
 * images, or card ideas.
 */
package com.dalmevik.pasnl.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.api.Ad;
import com.dalmevik.pasnl.api.AdImage;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.api.CardTransaction;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.api.HelpResponse;
import com.dalmevik.pasnl.api.Message;
import com.pixplicity.kandinsky.Kandinsky;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.ForkCupboard;
import nl.qbusict.cupboard.QueryResultIterable;
import nl.qbusict.cupboard.convert.DefaultConverterFactory;

public class CupboardSQLiteOpenHelper extends SQLiteOpenHelper {

	private final Context mContext;
	
	public static final String DATABASE_NAME = "pasnl.db";

	/**
	 * Raising this number makes existing installs run onUpgrade the next time the database is
	 * opened.
	 */
	private static final int DATABASE_VERSION = 45;

	
	static {
		// register our models
	    CupboardFactory.setCupboard(new ForkCupboard(new DefaultConverterFactory(true)));

		// Only registered classes get tables from createTables and can be mapped from cursors, as
		// the coupon adapter and query provider do for Coupon.
		CupboardFactory.cupboard().register(Card.class);
		CupboardFactory.cupboard().register(CardIdea.class);
		CupboardFactory.cupboard().register(Message.class);
		CupboardFactory.cupboard().register(HelpResponse.HelpPage.class);
		CupboardFactory.cupboard().register(CardTransaction.class);
        CupboardFactory.cupboard().register(Coupon.class);
        CupboardFactory.cupboard().register(Ad.class);
        CupboardFactory.cupboard().register(AdImage.class);

	}
	
	public CupboardSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("pasnl", "Creating tables!");
		// Creates a table for each registered model, so a fresh install runs none of the upgrade
		// statements.
		CupboardFactory.cupboard().withDatabase(db).createTables();
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("pasnl", "Upgrading database from " + oldVersion + " to "
				+ newVersion);

		// oldVersion is never consulted: every statement runs on each upgrade, and one that fails
		// because its column already exists is caught and logged by executeQueryInTryCatch, so the
		// list can be rerun from any starting version.
		executeQueryInTryCatch(db, "ALTER TABLE Message ADD COLUMN shareOnderwerp TEXT;");
		executeQueryInTryCatch(db, "ALTER TABLE Message ADD COLUMN tekstTwitter TEXT;");
		executeQueryInTryCatch(db, "ALTER TABLE Message ADD COLUMN tekstFacebook TEXT;");
		executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN isDeleted INTEGER;");
		executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN backup_status INTEGER;");
		executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN imageUrl TEXT;");
        executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN overviewfieldsBA TEXT;");
        executeQueryInTryCatch(db, "ALTER TABLE Message ADD COLUMN subType TEXT;");
		executeQueryInTryCatch(db, "ALTER TABLE Message ADD COLUMN activationTimePeriod INTEGER;");
        executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN validationFieldsBA TEXT;");
        executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN descriptionPartial TEXT;");
        executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN validationsFieldsBA BYTE;");
        executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN registerProcessType TEXT;");
        executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN applyProcessType TEXT;");
        executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN hasTransactions TEXT;");
        executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN canAddNew TEXT;");
        executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN canAddExisting TEXT;");
        executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN hasTransactions TEXT;");

        executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN currentBalance TEXT");
        executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN balanceType TEXT");
        executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN status TEXT");
        executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN redeemMethod TEXT");

        // Creates CardTransaction for databases that lack it; IF NOT EXISTS leaves an existing
        // table untouched.
        executeQueryInTryCatch(db, "CREATE TABLE IF NOT EXISTS 'CardTransaction' (_id integer primary key autoincrement, 'amount' TEXT, 'barcode' TEXT, 'transactionType' TEXT, 'companyName' TEXT, 'date' INTEGER, 'id' TEXT, 'logo' TEXT, 'saving' TEXT, 'categoryId' INTEGER)");

		executeQueryInTryCatch(db, "ALTER TABLE Message ADD COLUMN subtitle TEXT");

		executeQueryInTryCatch(db, "ALTER TABLE Message ADD COLUMN podId TEXT");

		executeQueryInTryCatch(db, "ALTER TABLE Message ADD COLUMN activatedDateTime TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE Message ADD COLUMN isRedeemedAtTRX TEXT");

		executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN maxBalance TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN totalBalance TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN stampCardAppliedUrl TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN stampCardInactiveUrl TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN termsAndConditionsUrl TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN redeemMethod TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN baseCardId INTEGER");
		executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN cardType TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN rewardDescription TEXT");

		executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN stampCardAppliedUrl TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN stampCardInactiveUrl TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN termsAndConditionsUrl TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN redeemMethod TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN baseCardId INTEGER");
		executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN cardType TEXT");

		executeQueryInTryCatch(db, "ALTER TABLE CardTransaction ADD COLUMN transactionDescription TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE CardTransaction ADD COLUMN redeemMethod TEXT");

		executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN descriptionExisting TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN descriptionNew TEXT");
		executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN descriptionValidation TEXT");

        // When a Coupon table exists without a Message table, Coupon is dropped and rebuilt from
        // the registered model, and its rows are lost.
        if(doesTableExists("Coupon",db) && !doesTableExists("Message", db))
        {
            executeQueryInTryCatch(db, "DROP TABLE Coupon");
            // createTables adds the dropped table back, and upgradeTables then adds model columns
            // that are missing from existing tables.
            CupboardFactory.cupboard().withDatabase(db).createTables();
            CupboardFactory.cupboard().withDatabase(db).upgradeTables();
        }
        executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN createdDatetime TEXT");
        executeQueryInTryCatch(db, "ALTER TABLE CardTransaction ADD COLUMN description");

        executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN enrichProfileType TEXT");
        executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN enrichProfileType TEXT");

        executeQueryInTryCatch(db, "ALTER TABLE Card ADD COLUMN label TEXT");
        executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN label TEXT");

		executeQueryInTryCatch(db, "ALTER TABLE CardIdea DROP COLUMN label");
		executeQueryInTryCatch(db, "ALTER TABLE CardIdea ADD COLUMN defaultLabel TEXT");

        executeQueryInTryCatch(db, "ALTER TABLE Ad ADD COLUMN ShowAtCardOnly INTEGER");
		executeQueryInTryCatch(db, "ALTER TABLE Ad ADD COLUMN AdViewType INTEGER");
		executeQueryInTryCatch(db, "ALTER TABLE AdImage ADD COLUMN TileShape INTEGER");
        executeQueryInTryCatch(db, "ALTER TABLE Ad ADD COLUMN ShowBelowCard INTEGER");

        // Creates the table of any registered model that is still missing; ALTERs above on such a
        // table will have failed and been logged, and the new table is built from the current
        // model instead.
        CupboardFactory.cupboard().withDatabase(db).createTables();
	}

	/**
	 * Runs one statement; an SQLiteException, for example from a duplicate column, is printed and
	 * logged, and the caller carries on with its next statement.
	 */
	public void executeQueryInTryCatch(SQLiteDatabase db, String query)
	{
		try{
			db.execSQL(query);
		} catch (SQLiteException e) {
			e.printStackTrace();
			Log.e("pasnl", Log.getStackTraceString(e));
		}
	}

	public boolean doesTableExists(String table, SQLiteDatabase db)
	{
		// Parameterised lookup in sqlite_master; DISTINCT collapses the table's own row with those
		// of its indexes, which share its tbl_name. The cursor is closed on both the found and the
		// not-found path.
		String q = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
		Cursor c = db.rawQuery(q, new String[]{table});
		if (c!=null)
		{
			if (c.getCount()>0)
			{
				c.close();
				return true;
			}
			c.close();
		}
		return false;
	}
	
	
	public void deleteAllCardsAndCoupons() {
		// The image cache is cleared both before and after the cards are removed.
		Kandinsky.with(mContext).clearAll();
		QueryResultIterable<Card> itr = CupboardFactory.cupboard().withContext(mContext)
				.query(Config.USER_CARDS_URI, Card.class).query();
		// Each card removes itself through removeFromDatabase rather than through a bulk delete;
		// the iterable is closed after the loop to release its cursor.
		for (Card c : itr) {
			c.removeFromDatabase(mContext);
		}
		itr.close();
		Kandinsky.with(mContext).clearAll();
	}


	public void deleteAllCardIdeas() {
		// A null selection deletes every CardIdea row; close() then releases the helper's
		// database, which getWritableDatabase reopens on next use.
		CupboardFactory.cupboard().withDatabase(getWritableDatabase()).delete(CardIdea.class, null, null);
		close();
	}

	public void deleteAllSubCardIdeas(long baseCardId) {
		// Deletes only ideas whose baseCardId equals the argument; for example, 12 removes the
		// rows with baseCardId=12.
		CupboardFactory.cupboard().withDatabase(getWritableDatabase()).delete(CardIdea.class, "baseCardId=?", ""+baseCardId);
		close();
	}
}
