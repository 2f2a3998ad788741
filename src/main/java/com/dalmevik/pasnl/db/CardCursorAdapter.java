package com.dalmevik.pasnl.db;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.activities.CardActivity_;
import com.dalmevik.pasnl.activities.MainActivity;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.api.Message;
import com.pixplicity.kandinsky.Kandinsky;

import java.io.File;

import nl.qbusict.cupboard.QueryResultIterable;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * Lists cards. Given a MergeCursor, rows before mNearbyCount form the "nearby" section and the
 * rest form "all cards", each with its own header.
 */
public class CardCursorAdapter extends CursorAdapter {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Index of the first row in the "all cards" section. Example: 3 nearby rows put headers at
     * rows 0 and 3. It must be set before binding a merged cursor. At 0 only the nearby header
     * shows, because the first branch wins at row 0.
     */
    private int mNearbyCount = 0;

    public CardCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * Falls back to the list position when the cursor cannot supply an id, so binding goes on.
     * Such ids are positions, not row ids.
     */
    @Override
    public long getItemId(int position) {
        try {
            return super.getItemId(position);
        } catch (Exception e) {
            e.printStackTrace();
            return position;
        }
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        // Views are recycled, so every branch sets the header visibility explicitly. A plain
        // cursor never shows a header.
        if (cursor.getPosition() <= 0 && cursor instanceof MergeCursor) {
            ((TextView) view.findViewById(R.id.tv_header)).setText(R.string.nearby_cards);
            view.findViewById(R.id.vg_header_wrap).setVisibility(View.VISIBLE);
        } else if (cursor instanceof MergeCursor && cursor.getPosition() == mNearbyCount) {
            ((TextView) view.findViewById(R.id.tv_header)).setText(R.string.all_cards);
            view.findViewById(R.id.vg_header_wrap).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.vg_header_wrap).setVisibility(View.GONE);
        }
        final Card card = cupboard().withCursor(cursor).get(Card.class);
        ((TextView) view.findViewById(R.id.tv_title)).setText(card.getTitle());
        ((TextView) view.findViewById(R.id.tv_label)).setText(card.getLabel());

        final ImageView logo = (ImageView) view.findViewById(R.id.iv_logo);
        if (card.isUnclassified()) {
            if (card.getLogoPath() == null) {
                // Binding writes to the database here: an unclassified card without a logo path is
                // given a cache file path and stored. Example: id 12 gives "<cache
                // dir>/ut_12.jpg".
                card.setLogoUri(Kandinsky.with(mContext).getCacheDirPath() + "/ut_" + card.getId() + ".jpg");
                card.store(mContext);
            }
            File cardLogoPath = card.getLogoPath();
            // When the stored file is gone, try the card's default logo path. If that does not
            // exist either, the placeholder is shown.
            if (cardLogoPath != null && !cardLogoPath.exists()){
                cardLogoPath =  Kandinsky.with(context).getCardLogoPath(card);
            }
            if (cardLogoPath!= null && cardLogoPath.exists()) {
                Kandinsky.with(context).load(cardLogoPath)
                        .resize(Config.getListItemCardWidth(context),Config.getListItemCardWidth(context))
                        .centerInside()
                        .noFade()
                        .into(logo);
            } else {
                Kandinsky.with(context)
                        .load(R.drawable.placeholder_logo)
                        .noFade()
                        .into(logo);
            }
            view.findViewById(R.id.iv_mask).setVisibility(View.INVISIBLE);
        } else {
            // In this branch the card is classified, so the mask is always VISIBLE.
            view.findViewById(R.id.iv_mask).setVisibility(card.isUnclassified() ? View.INVISIBLE : View.VISIBLE);
            Kandinsky.with(context)
                    .load(card)
                    .error(R.drawable.placeholder_logo)
                    .placeholder(R.drawable.placeholder_logo)
                    .noFade()
                    .into(logo);
        }

        final ImageView ivFav = view.findViewById(R.id.iv_fav);
        if (card.isFavorite()) {
            ivFav.setBackgroundResource(R.drawable.ic_menu_star);
        } else {
            ivFav.setBackgroundResource(R.drawable.ic_menu_star_off);
        }
        // The listener holds the card read at bind time. Each tap flips and stores its favorite
        // flag, then sends an ordered broadcast with no receiver permission.
        ivFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                card.setFavorite(!card.isFavorite()).store(mContext);
                if (card.isFavorite()) {
                    ivFav.setBackgroundResource(R.drawable.ic_menu_star);
                } else {
                    ivFav.setBackgroundResource(R.drawable.ic_menu_star_off);
                }
                Intent intent = new Intent(context.getString(R.string.broadcast_fav_updated));
                context.sendOrderedBroadcast(intent, null);
            }
        });


        final TextView tvUnread = (TextView) view.findViewById(R.id.tv_unread);
        final View ivRead = view.findViewById(R.id.iv_read);
        // Both indicators are reset first, because recycled views may still show the last card's
        // state. Unclassified cards keep both hidden.
        ivRead.setVisibility(View.GONE);
        tvUnread.setVisibility(View.GONE);

        if (!card.isUnclassified()) {
            // Check for unread messages
            int countMessages = 0;
            int countUnreadMessages = 0;
            // Counts both messages and coupons, totals and unread. Each iterable is closed once
            // its count is read.
            QueryResultIterable<Message> messages = Message.getAll(mContext, card.getCategoryIdAsString());
            for (Message message : messages) {
                if (!message.isRead()) countUnreadMessages++;
            }
            countMessages += messages.getCursor().getCount();
            messages.close();


            // A classified card is expected to have a barcode. A null one throws here.
            QueryResultIterable<Coupon> coupons = Coupon.getAll(mContext, card.getCategoryIdAsString(), card.getBarcode().getCode());
            for (Coupon coupon : coupons) {
                if (!coupon.isRead()) countUnreadMessages++;
            }
            countMessages += coupons.getCursor().getCount();
            coupons.close();


            // The read tick shows only when there is at least one item and none is unread.
            // Example: 2 items, 0 unread shows the tick. 0 items shows nothing. Any unread item
            // shows the badge instead.
            ivRead.setVisibility(countMessages == 0 || countUnreadMessages > 0 ? View.GONE : View.VISIBLE);
            tvUnread.setVisibility(countUnreadMessages > 0 ? View.VISIBLE : View.GONE);
            if (countUnreadMessages > 0) {
                tvUnread.setText(String.valueOf(countUnreadMessages));
            }
        }
        view.findViewById(R.id.iv_lock).setVisibility(View.GONE);

        view.setLongClickable(true);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CardActivity_.class);
                intent.putExtra("_idCard", card.getId());
                intent.putExtra("category_id", card.getCategoryId());

                if (card.isUnclassified()) {
                    PasNL.getPasNL().sendStatistic("CardList", "CardUnclassified", card);
                } else {
                    PasNL.getPasNL().sendStatistic("CardList", "Card", card);
                }
                context.startActivity(intent);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // PopupMenu needs API 14. Below that a long press does nothing.
                if (Build.VERSION.SDK_INT >= 14) {
                    PopupMenu popupMenu = new PopupMenu(mContext, view);
                    popupMenu.inflate(R.menu.delete_action);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (menuItem.getItemId() == R.id.action_remove) {
                                ((MainActivity) mContext).askForDelete(card);
                                return true;
                            }
                            return false;
                        }
                    });
                    popupMenu.show();
                }
                // Returns false even after showing the menu, so the long click is reported as not
                // consumed.
                return false;
            }
        });


    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.list_item_card, parent, false);
    }

    public void setNearbyCount(int nearbyCount) {
        this.mNearbyCount = nearbyCount;
    }

}
