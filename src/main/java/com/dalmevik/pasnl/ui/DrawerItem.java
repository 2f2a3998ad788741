/*
 * Holds one drawer row: a resource id, a title, an icon, and an optional header, footer and card
 * or coupon id. Setters return this so DrawerAdapter can chain them.
 */
package com.dalmevik.pasnl.ui;

import com.dalmevik.pasnl.R;

public class DrawerItem {

    int id;
    String title;
    int iconRes;

    /**
     * A null header or footer means the row shows none.
     */
    String header = null;
    String showFooter;

    /**
     * -1 means no card or coupon is attached; isCard and isCoupon test against it.
     */
    long cardId = -1;
    long couponId = -1;


    public DrawerItem(int id, String title, int iconRes) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;

        showFooter = null;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean hasHeader() {
        return header != null;
    }

    public String getHeader() {
        return header;
    }

    public DrawerItem setHeader(String header) {
        this.header = header;
        return this;
    }

    public DrawerItem setFooter(String footer) {
        showFooter = footer;
        return this;
    }

    public String getFooter() {
        return showFooter;
    }

    public boolean hasFooter() {
        return showFooter != null;
    }

    public boolean isCard() {
        return cardId != -1;
    }

    public boolean isCoupon() {
        return couponId != -1;
    }

    public long getCardId() {
        return cardId;
    }

    public long getCouponId() {
        return couponId;
    }

    public DrawerItem setCardId(long id) {
        cardId = id;
        return this;
    }

    public DrawerItem setCouponId(long id) {
        couponId = id;
        return this;
    }

    public int getIcon() {
        return iconRes;
    }

    /**
     * Decided by icon alone, so favourite message rows match too; DrawerView adds !isCoupon() to
     * single out the all-messages row. isAllCoupons works the same way with the coupon icon.
     */
    public boolean isAllMessages() {
        return iconRes == R.drawable.ic_drawer_message;
    }

    public boolean isAllCoupons() {
        return iconRes == R.drawable.ic_drawer_coupon;
    }
}
