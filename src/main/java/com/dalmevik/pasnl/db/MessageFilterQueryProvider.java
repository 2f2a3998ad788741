/*
 * Builds the cursor for a searched message list. It returns only active messages whose end time is
 * after this moment one day earlier and whose title or description contains the search text,
 * ignoring case, with favourites first and then the most recently modified. A category id of -1
 * searches every category and reports to the fragment. Any other id limits results to categories
 * of cards matching that id or having it as base card, and reports to the activity. Each query
 * tells its owner whether any rows matched.
 */
package com.dalmevik.pasnl.db;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.activities.MessageListActivity;
import com.dalmevik.pasnl.api.Message;
import com.dalmevik.pasnl.fragments.MessageListFragment;

import java.util.Calendar;
import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;

public class MessageFilterQueryProvider implements FilterQueryProvider {

    /**
     * The activity constructor serves a single category, and the fragment constructor serves -1
     * for all categories.
     */
    private int mCategoryId;
    private MessageListActivity mActivity;
    private MessageListFragment mFragment;

    public MessageFilterQueryProvider(int categoryId, MessageListActivity activity) {
        mCategoryId = categoryId;
        mActivity = activity;
    }

    public MessageFilterQueryProvider(int categoryId, MessageListFragment fragment) {
        mCategoryId = categoryId;
        mFragment = fragment;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        String search = (String) constraint;
        // Lowercasing matches LOWER(...) in the SQL, and stripping % stops input from adding its
        // own wildcard; wrapping then matches anywhere, so "Bus" becomes "%bus%".
        search = search.toLowerCase(Locale.getDefault()).replaceAll("%","");
        search = "%" + search +"%";

        Calendar calendar = Calendar.getInstance();
        // One day back, so a message that ended twelve hours ago is still listed.
        calendar.add(Calendar.DAY_OF_YEAR,-1);
        long yesterday = calendar.getTimeInMillis();
        Cursor cursor;

        // -1 means all categories
        if(mCategoryId != -1) {
            cursor = CupboardFactory.cupboard().withContext(PasNL.getContext())
                    .query(Config.ALL_MESSAGES_URI, Message.class)
                    .withSelection("isActive=1 AND endDateTime > ? AND (LOWER(title) LIKE ? OR LOWER(descriptionHtml) LIKE ?) AND " +
                                    "categoryId IN (SELECT categoryId FROM Card WHERE categoryId=? OR baseCardId=?)",
                            String.valueOf(yesterday), search, search, ""+mCategoryId, ""+mCategoryId)
                    .orderBy("isFav DESC, modifiedDateTime DESC").getCursor();

            // getCount runs the query here, so the screen learns at once whether to show an empty
            // state.
            mActivity.setMessagesAvailable(cursor.getCount() > 0);
        } else {
            cursor = CupboardFactory.cupboard().withContext(PasNL.getContext())
                    .query(Config.ALL_MESSAGES_URI, Message.class)
                    .withSelection("isActive=1 AND endDateTime > ? AND (LOWER(title) LIKE ? OR LOWER(descriptionHtml) LIKE ?)",
                            String.valueOf(yesterday), search, search)
                    .orderBy("isFav DESC, modifiedDateTime DESC").getCursor();

            mFragment.setMessagesAvailable(cursor.getCount() > 0);
        }

        return cursor;
    }
}
