/*
 * Renders one DrawerItem as a drawer row. bind sets the title and icon and shows or hides the
 * header and footer text. For the all-messages and all-coupons rows, it also shows an unread count
 * found by querying the content provider. The TextView and ImageView fields must be set before
 * bind is called.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.api.Message;

import java.util.Calendar;

import nl.qbusict.cupboard.CupboardFactory;

public class DrawerView extends LinearLayout {

    protected TextView tv_header;

    protected ImageView img_icon;

    protected TextView tv_unread;

    protected TextView tv_title;

    protected TextView tv_foot;

    private Context mContext;


    public DrawerView(Context context) {
        super(context);

        mContext = context;
    }

    // public
    public void bind(final DrawerItem item) {

        tv_title.setText(item.getTitle());
        img_icon.setBackgroundResource(item.getIcon());

        // Hidden first because rows are recycled; only the count branches below show it again.
        tv_unread.setVisibility(View.GONE);

        // The extra checks skip favourite rows, which share the icon but carry a coupon or card
        // id.
        if(item.isAllMessages() && !item.isCoupon() && !item.isCard()) {
            // Counts unread, active messages whose endDateTime is later than this moment one day
            // ago, in milliseconds. The message's category must belong to a stored Card or be 0.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -1);
            long dayBefore = cal.getTimeInMillis();

            Cursor c =
                    CupboardFactory.cupboard().withContext(mContext).query(Config.ALL_MESSAGES_URI, Message.class)
                            .withSelection("endDateTime > ? AND isRead=0 AND isActive=1 AND (categoryId IN (SELECT categoryId FROM Card) OR categoryId = 0)", String.valueOf(dayBefore))
                            .getCursor();

            int amount = c.getCount();
            // Only the count is needed, so the cursor is closed right away.
            c.close();

            if (amount != 0) {
                tv_unread.setText(String.valueOf(amount));
                tv_unread.setVisibility(View.VISIBLE);
            }
        }

        // The same count for coupons, shown in the same badge.
        if(item.isAllCoupons() && !item.isCoupon() && !item.isCard()) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -1);
            long dayBefore = cal.getTimeInMillis();

            Cursor c =
                    CupboardFactory.cupboard().withContext(mContext).query(Config.ALL_COUPONS_URI, Coupon.class)
                            .withSelection("endDateTime > ? AND isRead=0 AND isActive=1 AND (categoryId IN (SELECT categoryId FROM Card) OR categoryId = 0)", String.valueOf(dayBefore))
                            .getCursor();

            int amount = c.getCount();
            c.close();

            if (amount != 0) {
                tv_unread.setText(String.valueOf(amount));
                tv_unread.setVisibility(View.VISIBLE);
            }
        }


        // Both branches set visibility, so a recycled row never keeps an earlier item's header or
        // footer.
        if(item.hasHeader()) {
            tv_header.setText(item.getHeader());
            tv_header.setVisibility(View.VISIBLE);
        }
        else {
            tv_header.setVisibility(View.GONE);
        }

        if(item.hasFooter()) {
            tv_foot.setText(item.getFooter());
            tv_foot.setVisibility(View.VISIBLE);
        }
        else {
            tv_foot.setVisibility(View.GONE);
        }
    }
}
