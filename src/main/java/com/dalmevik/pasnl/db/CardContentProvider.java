/*
 * Exposes locally stored cards, coupons, card ideas, help pages, card transactions, messages, ads
 * and ad images through a content provider whose authority is the package name plus ".provider".
 * onCreate builds a shared URI matcher once and creates the Cupboard-backed database helper.
 * insert, delete and query then map each matched URI code to an entity class and pass the work to
 * Cupboard. All three hold the same static lock, so their database work never overlaps, even
 * across provider instances. In these three methods an item URI (ending in a number) and its
 * collection URI select the same entity class, and any unmatched URI raises
 * IllegalArgumentException.
 */
package com.dalmevik.pasnl.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalmevik.pasnl.api.Ad;
import com.dalmevik.pasnl.api.AdImage;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.api.CardTransaction;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.api.HelpResponse;
import com.dalmevik.pasnl.api.Message;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class CardContentProvider extends ContentProvider {

    /**
     * Match codes returned by sMatcher. Each item/collection pair shares one case group in insert,
     * delete and query, so the values only need to differ from each other and from
     * UriMatcher.NO_MATCH (-1).
     */
    private static final int CARD = 0;
    private static final int CARDS = 1;
    private static final int COUPON = 2;
    private static final int COUPONS = 3;
    private static final int CARD_IDEA = 4;
    private static final int CARD_IDEAS = 5;
    private static final int HELP_PAGES = 6;
    private static final int CARD_TRANSACTION = 7;
    private static final int CARD_TRANSACTIONS = 8;
    private static final int MESSAGE = 9;
    private static final int MESSAGES = 10;
    private static final int AD = 11;
    private static final int ADS = 12;
    private static final int ADIMAGE = 13;
    private static final int ADIMAGES = 14;

    /**
     * Built by the first onCreate that finds it null and then shared by every instance. The
     * authority next to it is set in the same block, so both stay null until that first call.
     */
    private static UriMatcher sMatcher;
    /**
     * Authority string; a package named "pkg" gives "pkg.provider". insert also uses it as the
     * host of the URIs it returns.
     */
    private static String mContentProviderAuth;

    /**
     * Static rather than per instance, so insert, delete, query and update all synchronize on one
     * monitor for every provider instance in the process.
     */
    private static final Object LOCK = new Object();

    /**
     * Created in onCreate. insert and delete use its writable database and query uses its readable
     * one.
     */
    private CupboardSQLiteOpenHelper mDatabaseHelper;

    /**
     * Registers the URI patterns only while sMatcher is still null, so later instances reuse the
     * first table. It always creates a new database helper and reports success.
     */
    @Override
    public boolean onCreate() {
        if (sMatcher == null) {
            sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            mContentProviderAuth = getContext().getPackageName()+ ".provider";
            // "#" matches a single numeric path segment, so "cards/12" yields CARD while
            // "cards/abc" yields NO_MATCH and ends in the default branch of each method.
            sMatcher.addURI(mContentProviderAuth, "cards/#", CARD);
            sMatcher.addURI(mContentProviderAuth, "cards", CARDS);
            sMatcher.addURI(mContentProviderAuth, "coupons/#", COUPON);
            sMatcher.addURI(mContentProviderAuth, "coupons", COUPONS);
            sMatcher.addURI(mContentProviderAuth, "cardideas/#", CARD_IDEA);
            sMatcher.addURI(mContentProviderAuth, "cardideas", CARD_IDEAS);
            // Both help-page patterns map to HELP_PAGES, so an id in the path does not change
            // which case handles the call.
            sMatcher.addURI(mContentProviderAuth, "helppages/#", HELP_PAGES);
            sMatcher.addURI(mContentProviderAuth, "helppages", HELP_PAGES);
            // Both transaction patterns map to CARD_TRANSACTION. The CARD_TRANSACTIONS labels
            // share that case group, so each method gives the same outcome for either path.
            sMatcher.addURI(mContentProviderAuth, "cardtransactions/#", CARD_TRANSACTION);
            sMatcher.addURI(mContentProviderAuth, "cardtransactions", CARD_TRANSACTION);
            sMatcher.addURI(mContentProviderAuth, "messages/#", MESSAGE);
            sMatcher.addURI(mContentProviderAuth, "messages", MESSAGES);
            sMatcher.addURI(mContentProviderAuth, "ads/#", AD);
            sMatcher.addURI(mContentProviderAuth, "ads", ADS);
            sMatcher.addURI(mContentProviderAuth, "adimages/#", ADIMAGE);
            sMatcher.addURI(mContentProviderAuth, "adimages", ADIMAGES);
        }
        // The database itself is only requested later, through getWritableDatabase or
        // getReadableDatabase inside the locked methods.
        mDatabaseHelper = new CupboardSQLiteOpenHelper(getContext());
        return true;

    }

    /**
     * Writes one row and returns a URI of the form content:// + authority + path + row id. Whether it inserts
     * or updates depends only on _id below.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        // The choice between put and update and the write itself both run under the shared lock,
        // so no delete or query can run in between.
        synchronized (LOCK) {
            Uri result;
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            Long _id = Long.getLong(uri.getLastPathSegment(), 0);
            // Item and collection codes fall into the same case, so the match only picks the
            // entity class and the path prefix of the returned URI. Any other code, including
            // NO_MATCH, reaches default and throws before anything is written.
            switch (sMatcher.match(uri)) {
                case CARD:
                case CARDS:
                    if (_id == 0) {
                        // Cupboard put stores the values as a new row of the Card table and
                        // returns its row id, which becomes the last segment of the result URI.
                        id = cupboard().withDatabase(db).put(Card.class, values);
                    } else {
                        id = cupboard().withDatabase(db).update(Card.class, values);
                    }
                    // Example: id 5 gives "content://<package>.provider/cards/5".
                    result = Uri.parse("content://" + mContentProviderAuth + "/cards/"+id);
                    break;
                case COUPON:
                case COUPONS:
                    if (_id == 0) {
                        id = cupboard().withDatabase(db).put(Coupon.class, values);
                    } else {
                        id = cupboard().withDatabase(db).update(Coupon.class, values);
                    }
                    result = Uri.parse("content://" + mContentProviderAuth + "/coupons/"+id);
                    break;
                case CARD_IDEA:
                case CARD_IDEAS:
                    if (_id == 0) {
                        id = cupboard().withDatabase(db).put(CardIdea.class, values);
                    } else {
                        id = cupboard().withDatabase(db).update(CardIdea.class, values);
                    }
                    result = Uri.parse("content://" + mContentProviderAuth + "/cardideas/"+id);
                    break;
                // Help pages are stored as HelpResponse.HelpPage rows, and their returned URIs use
                // the "helppages" prefix.
                case HELP_PAGES:
                    if (_id == 0) {
                        id = cupboard().withDatabase(db).put(HelpResponse.HelpPage.class, values);
                    } else {
                        id = cupboard().withDatabase(db).update(HelpResponse.HelpPage.class, values);
                    }
                    result = Uri.parse("content://" + mContentProviderAuth + "/helppages/"+id);
                    break;
                case CARD_TRANSACTION:
                case CARD_TRANSACTIONS:
                    if (_id == 0) {
                        id = cupboard().withDatabase(db).put(CardTransaction.class, values);
                    } else {
                        id = cupboard().withDatabase(db).update(CardTransaction.class, values);
                    }
                    result = Uri.parse("content://" + mContentProviderAuth + "/cardtransactions/"+id);
                    break;
                case MESSAGE:
                case MESSAGES:
                    if (_id == 0) {
                        id = cupboard().withDatabase(db).put(Message.class, values);
                    } else {
                        id = cupboard().withDatabase(db).update(Message.class, values);
                    }
                    result = Uri.parse("content://" + mContentProviderAuth + "/messages/"+id);
                    break;
                case AD:
                case ADS:
                    if (_id == 0) {
                        id = cupboard().withDatabase(db).put(Ad.class, values);
                    } else {
                        id = cupboard().withDatabase(db).update(Ad.class, values);
                    }
                    result = Uri.parse("content://" + mContentProviderAuth + "/ads/"+id);
                    break;
                case ADIMAGE:
                case ADIMAGES:
                    if (_id == 0) {
                        id = cupboard().withDatabase(db).put(AdImage.class, values);
                    } else {
                        id = cupboard().withDatabase(db).update(AdImage.class, values);
                    }
                    result = Uri.parse("content://" + mContentProviderAuth + "/adimages/"+id);
                    break;
                // Unknown URIs throw while the lock is still held; leaving the synchronized block
                // releases it.
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            return result;
        }
    }


    /**
     * Removes rows of the matched entity table that satisfy selection and selectionArgs and
     * returns Cupboard's count of deleted rows. The numeric id in an item URI is not added to the
     * selection, so "cards/5" and "cards" delete the same rows for the same selection.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        synchronized (LOCK) {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

            int match = sMatcher.match(uri);
            switch (match) {
                case CARD:
                case CARDS:
                    count = cupboard().withDatabase(db).delete(Card.class, selection, selectionArgs);
                    break;
                case COUPON:
                case COUPONS:
                    count = cupboard().withDatabase(db).delete(Coupon.class, selection, selectionArgs);
                    break;
                case CARD_IDEA:
                case CARD_IDEAS:
                    count = cupboard().withDatabase(db).delete(CardIdea.class, selection, selectionArgs);
                    break;
                case HELP_PAGES:
                    count = cupboard().withDatabase(db).delete(HelpResponse.HelpPage.class, selection, selectionArgs);
                    break;
                case CARD_TRANSACTION:
                case CARD_TRANSACTIONS:
                    count = cupboard().withDatabase(db).delete(CardTransaction.class, selection, selectionArgs);
                    break;
                case MESSAGE:
                case MESSAGES:
                    count = cupboard().withDatabase(db).delete(Message.class, selection, selectionArgs);
                    break;
                case AD:
                case ADS:
                    count = cupboard().withDatabase(db).delete(Ad.class, selection, selectionArgs);
                    break;
                case ADIMAGE:
                case ADIMAGES:
                    count = cupboard().withDatabase(db).delete(AdImage.class, selection, selectionArgs);
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);

            }
        }
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        synchronized (LOCK) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Builds a Cupboard query on the matched entity class and passes projection, selection with
     * its arguments, and sort order through unchanged. It returns the open cursor, which the
     * caller must close. As in delete, an id in the path does not narrow the rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        synchronized (LOCK) {
            // Reads use the readable database, but the shared lock still keeps them from running
            // at the same time as insert or delete.
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            int match = sMatcher.match(uri);
            Cursor cursor;

            switch (match) {
                case CARD:
                case CARDS:
                    cursor = cupboard().withDatabase(db).query(Card.class)
                            .withProjection(projection)
                            .withSelection(selection, selectionArgs)
                            .orderBy(sortOrder)
                            .getCursor();
                    break;
                case COUPON:
                case COUPONS:
                    cursor = cupboard().withDatabase(db).query(Coupon.class)
                            .withProjection(projection)
                            .withSelection(selection, selectionArgs)
                            .orderBy(sortOrder)
                            .getCursor();
                    break;
                case CARD_IDEA:
                case CARD_IDEAS:
                    cursor = cupboard().withDatabase(db).query(CardIdea.class)
                            .withProjection(projection)
                            .withSelection(selection, selectionArgs)
                            .orderBy(sortOrder)
                            .getCursor();
                    break;
                case HELP_PAGES:
                    cursor = cupboard().withDatabase(db).query(HelpResponse.HelpPage.class)
                            .withProjection(projection)
                            .withSelection(selection, selectionArgs)
                            .orderBy(sortOrder)
                            .getCursor();
                    break;
                case CARD_TRANSACTION:
                case CARD_TRANSACTIONS:
                    cursor = cupboard().withDatabase(db).query(CardTransaction.class)
                            .withProjection(projection)
                            .withSelection(selection, selectionArgs)
                            .orderBy(sortOrder)
                            .getCursor();
                    break;
                case MESSAGE:
                case MESSAGES:
                    cursor = cupboard().withDatabase(db).query(Message.class)
                            .withProjection(projection)
                            .withSelection(selection, selectionArgs)
                            .orderBy(sortOrder)
                            .getCursor();
                    break;
                case AD:
                case ADS:
                    cursor = cupboard().withDatabase(db).query(Ad.class)
                            .withProjection(projection)
                            .withSelection(selection, selectionArgs)
                            .orderBy(sortOrder)
                            .getCursor();
                    break;
                case ADIMAGE:
                case ADIMAGES:
                    cursor = cupboard().withDatabase(db).query(AdImage.class)
                            .withProjection(projection)
                            .withSelection(selection, selectionArgs)
                            .orderBy(sortOrder)
                            .getCursor();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            return cursor;
        }
    }
}
