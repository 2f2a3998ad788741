/*
 * Binds card-idea rows from a cursor into list items inflated from list_item_card and shows a
 * letter header above the first item of each upper-cased initial. For each row it reads the
 * previous row to compare initials and loads the logo through PasNL.kandinsky. It also runs a
 * separate query on Config.USER_CARDS_URI that counts active, non-dirty messages whose categoryId
 * equals the idea's id.
 */
package com.dalmevik.pasnl.db;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.api.Message;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class CardIdeaCursorAdapter extends CursorAdapter {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    public CardIdeaCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        // Returning early on a closed cursor leaves the recycled view showing whatever it was last
        // bound to.
        if (cursor.isClosed()) return;

        final TextView tvHeader = ((TextView) view.findViewById(R.id.tv_header));

        // At the first row moveToPrevious fails and 0 is used, which equals no letter, so that row
        // always gets a header. Example: titles "apple", "Avocado", "banana" give the headers A,
        // none, B. After a failed move the cursor sits before the first row, so the moveToNext
        // below still lands on the bound row.
        char previousInitial = cursor.moveToPrevious() ? Character.toUpperCase(cupboard().withCursor(cursor).get(CardIdea.class).getTitle().charAt(0)) : 0;
        // Return to the row being bound
        cursor.moveToNext();
        final CardIdea cardIdea = cupboard().withCursor(cursor).get(CardIdea.class);
        char initial = Character.toUpperCase(cardIdea.getTitle().charAt(0));
        if (initial != previousInitial) {
            cardIdea.setHeader(true);
            tvHeader.setText(String.valueOf(initial));
            view.findViewById(R.id.vg_header_wrap).setVisibility(View.VISIBLE);
        } else {
            // The header is hidden explicitly because recycled views may still show one from an
            // earlier row.
            view.findViewById(R.id.vg_header_wrap).setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.tv_title)).setText(cardIdea.getTitle());


        view.findViewById(R.id.iv_lock).setVisibility(cardIdea.isProtected() ? View.VISIBLE : View.GONE);

        final ImageView logo = (ImageView) view.findViewById(R.id.iv_logo);
        // Without a logo URI only the placeholder is loaded. Otherwise the CardIdea itself is
        // passed to load, with the placeholder shown while loading and on error.
        if (cardIdea.getLogoUri() == null) {
            PasNL.kandinsky(context)
                    .load(R.drawable.placeholder_logo)
                    .noFade()
                    .into(logo);
        } else {

            PasNL.kandinsky(context)
                    .load(cardIdea)
                    .error(R.drawable.placeholder_logo)
                    .placeholder(R.drawable.placeholder_logo)
                    .noFade()
                    .into(logo);

        }

        // For the sole purpose of retrieving the number of offers on this card idea
        Cursor cur = cupboard().withContext(context)
                .query(Config.USER_CARDS_URI, Message.class)
                .withSelection("categoryId=? AND isActive=1 AND isDirty=0", String.valueOf(cardIdea.getId()))
                .getCursor();

        // Only the row count is needed, so the cursor is closed right after counting.
        int offerCount = cur.getCount();
        cur.close();

        final TextView tvCount = (TextView) view.findViewById(R.id.tv_count);
        // Three matching messages fill ac_add_card_count with 3 and show the view; a count of 0
        // hides it.
        if (offerCount > 0) {
            tvCount.setText(context.getString(R.string.ac_add_card_count, offerCount));
            tvCount.setVisibility(View.VISIBLE);
        } else {
            tvCount.setVisibility(View.GONE);
        }

        // The favourite icon is hidden for every row in this list.
        view.findViewById(R.id.iv_fav).setVisibility(View.GONE);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.list_item_card, parent, false);
    }
}
