/*
 * Builds the navigation drawer list for an AdapterView. loadItems rebuilds the whole list from
 * string resources, the saved account id and three favourites queries. The order is fixed:
 * navigation, account, favourites, then settings and about. getView binds each DrawerItem into a
 * recycled or newly built DrawerView. context and mPrefs must be set before initAdapter or refresh
 * runs loadItems.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.api.Message;

import java.util.ArrayList;

import nl.qbusict.cupboard.CupboardFactory;

public class DrawerAdapter extends BaseAdapter {

    Context context;

    protected Prefs_ mPrefs;

    private ArrayList<DrawerItem> mItems;

    /**
     * Fills the list without notifying observers; refresh does both.
     */
    void initAdapter() {
        loadItems();
    }

    public void refresh() {
        loadItems();
        notifyDataSetChanged();
    }

    // private methods
    private void loadItems() {
        // A new list replaces the old one each time, so repeated loads never duplicate entries.
        mItems = new ArrayList<DrawerItem>();

        // The drawer_items array must hold at least 13 strings, since indexes 0 to 12 are read.
        // Index 7 labels the coupons entry.
        String[] drawer_items = context.getResources().getStringArray(R.array.drawer_items);

        mItems.add(new DrawerItem(R.id.drawer_add_card, drawer_items[0], R.drawable.ic_action_new));

        mItems.add(new DrawerItem(R.id.drawer_all_cards, drawer_items[1], R.drawable.ic_drawer_card));

        mItems.add(new DrawerItem(R.id.drawer_all_messages, drawer_items[2], R.drawable.ic_drawer_message));

        mItems.add(new DrawerItem(R.id.drawer_all_ads, drawer_items[3], R.drawable.ic_drawer_ad));

        mItems.add(new DrawerItem(R.id.drawer_all_coupons, drawer_items[7], R.drawable.ic_drawer_coupon));

        // An empty stored account id gives the create and connect entries; otherwise the manage
        // account and drawer_my_pasnl entries appear. The first of each pair carries the account
        // header.
        if (TextUtils.isEmpty(mPrefs.accountid().get())) {
            mItems.add(new DrawerItem(R.id.drawer_create_account, drawer_items[4], R.drawable.ic_action_account_create).setHeader(context.getString(R.string.drawer_account)));
            mItems.add(new DrawerItem(R.id.drawer_connect_account, drawer_items[5], R.drawable.ic_action_connect));
        }
        else {
            mItems.add(new DrawerItem(R.id.drawer_manage_account, drawer_items[6], R.drawable.ic_action_account_manage).setHeader(context.getString(R.string.drawer_account)));
            mItems.add(new DrawerItem(R.id.drawer_my_pasnl, drawer_items[12], R.drawable.ic_card_website));
        }

        // Shared by the card, message and coupon loops, so only the very first favourite of all
        // three gets the favourites header, whichever group it comes from.
        boolean header = true;

        //add cards
        String where = "isFav=1 AND isActive=1";

        // Only cards flagged favourite and active, sorted by category name ignoring case.
        for(Card c : CupboardFactory.cupboard().withContext(context).query(Config.USER_CARDS_URI, Card.class).withSelection(where).orderBy("categoryName COLLATE NOCASE ASC").query()) {
            DrawerItem item = new DrawerItem(R.id.drawer_card, c.getTitle(), R.drawable.ic_drawer_card).setCardId(c.getId());

            if(header) {
                item.setHeader(context.getString(R.string.drawer_favorites));
                header = false;
            }

            mItems.add(item);
        }

        //add messages & coupons
        where = "isFav=1 AND isActive=1";

        for(Message m : CupboardFactory.cupboard().withContext(context).query(Config.ALL_MESSAGES_URI, Message.class).withSelection(where).orderBy("title COLLATE NOCASE ASC").query()) {
            // Favourite messages store their id through setCouponId, so isCoupon() is true for
            // them too.
            DrawerItem item = new DrawerItem(R.id.drawer_message, m.getTitle(), R.drawable.ic_drawer_message).setCouponId(m.getId());

            if(header) {
                item.setHeader(context.getString(R.string.drawer_favorites));
                header = false;
            }

            mItems.add(item);
        }

        where = "isFav=1 AND isActive=1";

        for(Coupon c : CupboardFactory.cupboard().withContext(context).query(Config.ALL_COUPONS_URI, Coupon.class).withSelection(where).orderBy("title COLLATE NOCASE ASC").query()) {
            DrawerItem item = new DrawerItem(R.id.drawer_coupon, c.getTitle(), R.drawable.ic_drawer_coupon).setCouponId(c.getId());

            if(header) {
                item.setHeader(context.getString(R.string.drawer_favorites));
                header = false;
            }

            mItems.add(item);
        }

        // The settings header starts the fixed tail of the list.
        mItems.add(new DrawerItem(R.id.drawer_help, drawer_items[8], R.drawable.ic_action_help).setHeader(context.getString(R.string.drawer_settings)));

        mItems.add(new DrawerItem(R.id.drawer_instructions, drawer_items[9], R.drawable.ic_action_demo));

        mItems.add(new DrawerItem(R.id.drawer_disclaimer, drawer_items[10], R.drawable.ic_action_warning));

        // If the package info lookup throws, the about item is left out and the stack trace is
        // logged.
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            // The footer string is formatted with versionName, then versionCode.
            mItems.add(new DrawerItem(R.id.drawer_about, drawer_items[11], R.drawable.ic_action_about).setFooter(context.getString(R.string.drawer_version, versionName, versionCode)));
        }
        catch(Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
        }
    }

    // Adapter methods
    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public DrawerItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the resource id, so every favourite card shares drawer_card. Rows of one kind
        // differ only by position or stored ids.
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is cast to DrawerView, so convertView must come from this adapter.
        DrawerView dv = (convertView == null ? DrawerView_.build(context) : (DrawerView) convertView);

        dv.bind(getItem(position));

        return dv;
    }
}
