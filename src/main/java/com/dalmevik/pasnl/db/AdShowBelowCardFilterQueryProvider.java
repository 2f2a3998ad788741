/*
 * Supplies a cursor of the ads in one category flagged to show below the card, ordered like the
 * main ad list: prioritized ads first by priority, then by title ignoring case.
 */
package com.dalmevik.pasnl.db;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.api.Ad;

import nl.qbusict.cupboard.CupboardFactory;

public class AdShowBelowCardFilterQueryProvider implements FilterQueryProvider {
    private int mCategoryId;

    public AdShowBelowCardFilterQueryProvider(int categoryId) {
        mCategoryId=categoryId;
    }

    public Cursor runQuery(CharSequence constraint){

        Cursor retCursor;
        // The constraint is not used; the result depends only on the category id.
        retCursor = CupboardFactory.cupboard().withContext(PasNL.getContext()).query(Config.ALL_ADS_URI, Ad.class)
                .withSelection("categoryId = ? AND showBelowCard=1", mCategoryId + "")
                .orderBy("NOT priority IS NULL DESC, priority ASC, title COLLATE NOCASE ASC").getCursor();


        return retCursor;
    }
}
