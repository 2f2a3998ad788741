/*
 * Binds card-transaction rows from a cursor into views inflated from list_item_card_transaction,
 * reading each row into a CardTransaction with Cupboard. The Card passed to the constructor is
 * kept for the adapter's lifetime and is used to format every row's saving text.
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

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardTransaction;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class CardTransactionCursorAdapter extends CursorAdapter {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Fixed at construction, so every row formats its saving against this same card.
     */
    private final Card mCard;

    public CardTransactionCursorAdapter(Context context, Cursor cursor, int flags, Card card) {
        super(context, cursor, flags);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mCard = card;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        // Each bind reads a new CardTransaction from the cursor's current row; nothing is cached
        // between rows.
        final CardTransaction transaction = cupboard().withCursor(cursor).get(CardTransaction.class);
        final ImageView ivTrxLogo = (ImageView) view.findViewById(R.id.iv_trx_logo);
        // Without a logo the image view is hidden. This branch sets it back to visible.
        if (transaction.hasLogo()) {
            ivTrxLogo.setVisibility(View.VISIBLE);
            // The placeholder is shown while the logo loads and replaces it if loading fails.
            PasNL.kandinsky(context)
                    .load(transaction.getLogo())
                    .error(R.drawable.placeholder_logo)
                    .placeholder(R.drawable.placeholder_logo)
                    .noFade()
                    .into(ivTrxLogo);
        } else {
            ivTrxLogo.setVisibility(View.GONE);
        }
        final TextView tvTrxCompany = ((TextView) view.findViewById(R.id.tv_trx_company));
        tvTrxCompany.setVisibility(View.VISIBLE);
        // Falls back to the transaction description when hasCompanyName is false.
        tvTrxCompany.setText(transaction.hasCompanyName() ? transaction.getCompanyName() : transaction.getDescription());
        ((TextView) view.findViewById(R.id.tv_trx_date)).setText(PasNL.getDisplayDateTimeFormat().format(transaction.getDate()));
        ((TextView) view.findViewById(R.id.tv_trx_saving)).setText(transaction.getSavingString(mCard));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.list_item_card_transaction, parent, false);
    }
}
