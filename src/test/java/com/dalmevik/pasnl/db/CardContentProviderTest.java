/*
 * Tests the content provider behind the app's URIs through the application's ContentResolver
 * alone: each path inserts, filters, sorts, deletes and updates rows, two tables apply their own
 * rule when a unique column repeats, and a database file of an older version keeps its rows after
 * being opened. Rows are written from alternating column and value strings by one helper and read
 * back by another, which joins one column's values. The upgrade test creates a version-44 file
 * under the helper's database name before any resolver call touches that path.
 */
package com.dalmevik.pasnl.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalmevik.pasnl.Config;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CardContentProvider serves the app's own database, as CupboardSQLiteOpenHelper creates or
 * upgrades it, to the ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class CardContentProviderTest {

    /** Each path with a column of its table. */
    private static final Object[][] PATHS = {
            {Config.USER_CARDS_URI, "membership"},
            {Config.ALL_COUPONS_URI, "couponId"},
            {Config.ALL_CARD_IDEAS_URI, "name"},
            {Config.HELP_URI, "id"},
            {Config.ALL_CARD_TRANSACTIONS_URI, "amount"},
            {Config.ALL_MESSAGES_URI, "messageId"},
            {Config.ALL_ADS_URI, "title"},
            {Config.ALL_ADIMAGES_URI, "image_index"},
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void insertsQueriesAndDeletesOnEachPath() {
        for (Object[] path : PATHS) {
            Uri uri = (Uri) path[0];
            String column = (String) path[1];
            // The values go in as 2, 1, 3, so the expected "3,2" and "2,1" come from the
            // descending sort, not from insertion order.
            for (String value : new String[]{"2", "1", "3"}) {
                Uri row = insert(uri, column, value);
                assertTrue(row.toString(), Long.parseLong(row.getLastPathSegment()) > 0);
            }

            // Worked through: rows 2, 1 and 3 exist; "> 1" keeps 2 and 3; descending order gives
            // "3,2". Deleting the row whose value is 3 then leaves "2,1".
            assertEquals(uri + " " + column, "3,2", values(uri, column, column + " > ?", "1"));
            assertEquals(1, resolver.delete(uri, column + " = ?", new String[]{"3"}));
            assertEquals("2,1", values(uri, column, null));
            // An update with no values and no selection is expected to change no row on any path.
            assertEquals(0, resolver.update(uri, new ContentValues(), null, null));
        }
    }

    @Test
    public void uniqueColumnsReplaceOrIgnoreConflictingInserts() {
        // A card with a stored membership replaces the stored card.
        insert(Config.USER_CARDS_URI, "membership", "123", "categoryName", "Oud");
        // The Card table replaces on a repeated membership, so only the second row, "Nieuw",
        // remains.
        insert(Config.USER_CARDS_URI, "membership", "123", "categoryName", "Nieuw");
        assertEquals("Nieuw", values(Config.USER_CARDS_URI, "categoryName", null));

        // A coupon with a stored couponId is dropped.
        insert(Config.ALL_COUPONS_URI, "couponId", "5", "title", "Eerste");
        // The Coupon table ignores a repeated couponId, so the first row, "Eerste", stays and the
        // second is not stored.
        insert(Config.ALL_COUPONS_URI, "couponId", "5", "title", "Tweede");
        assertEquals("Eerste", values(Config.ALL_COUPONS_URI, "title", null));
    }

    @Test
    public void upgradesAnOlderDatabaseKeepingItsRows() {
        // The file must sit where the app keeps its databases, under the helper's name, so that
        // the resolver's later calls open this file.
        File file = app.getDatabasePath(CupboardSQLiteOpenHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Card (_id integer primary key autoincrement, categoryId INTEGER, membership TEXT,"
                + " UNIQUE (membership) ON CONFLICT REPLACE)");
        old.execSQL("CREATE TABLE Coupon (_id integer primary key autoincrement, couponId INTEGER)");
        old.execSQL("INSERT INTO Card (categoryId, membership) VALUES (7, '123')");
        // Version 44 marks the file as older; the card row inserted above is what the assertions
        // below expect to survive.
        old.setVersion(44);
        old.close();

        // Columns added since then can be selected on, and the old card is still there.
        assertEquals("123", values(Config.USER_CARDS_URI, "membership", "redeemMethod IS NULL AND categoryId = ?", "7"));
        // Tables added since then, and the rebuilt Coupon table, take rows with their rules.
        for (Object[] path : PATHS) {
            // One row with value 9 on every path, including couponId 9 in the rebuilt Coupon
            // table.
            insert((Uri) path[0], (String) path[1], "9");
        }
        // A repeated couponId 9 is dropped by the rebuilt table's rule, so exactly one "9" comes
        // back below.
        insert(Config.ALL_COUPONS_URI, "couponId", "9");
        assertEquals("9", values(Config.ALL_COUPONS_URI, "couponId", null));
    }

    private Uri insert(Uri uri, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return resolver.insert(uri, values);
    }

    /** The column's values of the selected rows, in descending order of that column. */
    private String values(Uri uri, String column, String selection, String... args) {
        StringBuilder result = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, null, selection, args, column + " DESC")) {
            while (cursor.moveToNext()) {
                // A comma goes only between values, so an empty cursor yields "" and one row
                // yields its value alone.
                result.append(result.length() == 0 ? "" : ",").append(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return result.toString();
    }
}
