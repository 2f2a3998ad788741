/*
 * Supplies the ad list's cursor from the all-ads URI, ordered by priority then title, and tells
 * its owner whether any rows came back. A category id of -1 lists every ad not marked card-only
 * and reports to the fragment; any other id lists that category and reports to the activity.
 */
package com.dalmevik.pasnl.db;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.activities.AdListActivity;
import com.dalmevik.pasnl.api.Ad;
import com.dalmevik.pasnl.fragments.AdListFragment;

import java.util.Calendar;
import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;

public class AdFilterQueryProvider implements FilterQueryProvider {
    /**
     * Each constructor sets only one of mFragment and mActivity.
     */
    private int mCategoryId;
    private AdListFragment mFragment;
    private AdListActivity mActivity;

    public AdFilterQueryProvider(AdListActivity activity, int categoryId) {
        mCategoryId=categoryId;
        mActivity=activity;
    }

    public AdFilterQueryProvider(AdListFragment fragment, int categoryId) {
        mCategoryId=categoryId;
        mFragment=fragment;
    }

    public Cursor runQuery(CharSequence constraint){

        String filter = ((String) constraint).toLowerCase(Locale.getDefault()).replaceAll("%","");

        Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_YEAR, -1);
        long publishTimeLowerBoundary = now.getTimeInMillis();


        Cursor retCursor;

        if (mCategoryId!=-1) {

                 // "NOT priority IS NULL DESC" puts ads with a priority first, then by priority,
                 // then by title ignoring case; e.g. priorities 2, null, 1 come out as 1, 2, null.
                 retCursor = CupboardFactory.cupboard().withContext(PasNL.getContext()).query(Config.ALL_ADS_URI, Ad.class)
                 .withSelection("categoryId = ?", mCategoryId + "")
                 .orderBy("NOT priority IS NULL DESC, priority ASC, title COLLATE NOCASE ASC").getCursor();

                // True when the category has at least one ad.
                boolean adsAvailable = retCursor.getCount() > 0;
                this.mActivity.setAdsAvailable(adsAvailable);

        }else
        {
                retCursor = CupboardFactory.cupboard().withContext(PasNL.getContext()).query(Config.ALL_ADS_URI, Ad.class)
                .withSelection("showAtCardOnly=0")
                .orderBy("NOT priority IS NULL DESC, priority ASC, title COLLATE NOCASE ASC").getCursor();
                 boolean adsAvailable = retCursor.getCount() > 0;
                mFragment.setAdsAvailable(adsAvailable);

        }



        return retCursor;
    }
}
