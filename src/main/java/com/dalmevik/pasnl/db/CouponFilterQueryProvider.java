/*
 * Builds the filtered, sorted coupon cursor for a search string and reports to its owning screen
 * whether any coupon matched. When a category id is set, the query also matches that category and
 * a barcode; otherwise it searches all coupons.
 */
package com.dalmevik.pasnl.db;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.activities.CouponListActivity;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.fragments.CouponListFragment;

import java.util.Calendar;
import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;

public class CouponFilterQueryProvider implements FilterQueryProvider {

	/**
	 * Each constructor sets only one of these; runQuery uses mActivity when mCategoryId is not -1
	 * and mFragment otherwise.
	 */
	private CouponListActivity mActivity;
	private CouponListFragment mFragment;

	private int mCategoryId;
	private String mBarcode;

	public CouponFilterQueryProvider(CouponListActivity activity, int categoryId, String barcode) {
		this.mCategoryId = categoryId;
		this.mBarcode = barcode;
		this.mActivity = activity;
	}

	public CouponFilterQueryProvider(CouponListFragment fragment, int categoryId) {
		this.mCategoryId = categoryId;
		this.mFragment = fragment;
	}


	@Override
	public Cursor runQuery(CharSequence constraint) {

		Cursor c;

		// The text is lowercased to match the LOWER() columns and stripped of % so that typed
		// wildcards count for nothing. It is then wrapped for a substring match, so 'Pizza%'
		// becomes '%pizza%'.
		String queryParameter = (String) constraint;
		queryParameter = queryParameter.toLowerCase(Locale.getDefault());
		queryParameter = queryParameter.replaceAll("%", "");
		queryParameter = '%' + queryParameter + '%';


		final Calendar compareDateC = Calendar.getInstance();
		// The cutoff is one day before now, so coupons that ended within the last 24 hours still
		// show.
		compareDateC.add(Calendar.DAY_OF_YEAR, -1);
		final long compareDate = compareDateC.getTimeInMillis();

		if (mCategoryId != -1)
		{
			// The barcode clause matches coupons with no barcode, an empty one, or one equal to
			// mBarcode; favorites sort first, then the most recently modified.
			c = CupboardFactory.cupboard().withContext(PasNL.getContext())
					.query(Config.ALL_COUPONS_URI, Coupon.class)
					.withSelection(
							"isActive=1 AND endDateTime > ? AND (LOWER(title) LIKE ? OR LOWER(descriptionHtml) LIKE ?) AND categoryId = ? AND (barcode IS NULL or barcode = ? or barcode = '')",
							String.valueOf(compareDate), queryParameter, queryParameter, "" + mCategoryId, mBarcode)
					.orderBy("isFav DESC, modifiedDateTime DESC").getCursor();
			mActivity.setCouponsAvailable(c.getCount() > 0);
		} else {
			c = CupboardFactory.cupboard().withContext(PasNL.getContext())
					.query(Config.ALL_COUPONS_URI, Coupon.class)
					.withSelection(
							"isActive=1 AND endDateTime > ? AND (LOWER(title) LIKE ? OR LOWER(descriptionHtml) LIKE ?)",
							String.valueOf(compareDate), queryParameter, queryParameter)
					.orderBy("isFav DESC, modifiedDateTime DESC").getCursor();
			mFragment.setCouponsAvailable(c.getCount() > 0);
		}

		return c;
	}
}
