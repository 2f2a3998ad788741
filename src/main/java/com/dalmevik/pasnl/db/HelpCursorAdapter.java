/*
 * Shows help pages from a cursor as a list of titles and opens a detail screen when a row is
 * tapped. newView inflates the row layout, and bindView reads the current cursor row into a
 * HelpResponse.HelpPage with Cupboard, shows its title and attaches a click handler. That handler
 * passes the title and a detail address ending in the page id to HelpDetailActivity_.
 */
package com.dalmevik.pasnl.db;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.activities.HelpDetailActivity_;
import com.dalmevik.pasnl.api.HelpResponse;

import nl.qbusict.cupboard.CupboardFactory;

public class HelpCursorAdapter extends CursorAdapter {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    public HelpCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.list_item_simple_2, parent, false);
    }

    @Override
    public void bindView(View v, final Context context, Cursor cursor) {
        // Cupboard maps the row the cursor currently points at, so the adapter must have moved the
        // cursor to this view's position before calling bindView.
        final HelpResponse.HelpPage n = CupboardFactory.cupboard().withCursor(cursor).get(HelpResponse.HelpPage.class);

        TextView headlineTV = v.findViewById(android.R.id.text1);
        headlineTV.setText(n.title);

        // The listener is set again on every bind because row views are recycled; it captures n
        // from this bind, so a reused view opens its current page rather than an earlier one.
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(context, HelpDetailActivity_.class);
                intent.putExtra("title",n.title);
                // The id fills the %s, so a page with id 12 gives an address whose query ends in
                // id=12.
                intent.putExtra("url", String.format("https://api.service.example/api/v2/page/helpdetail/?id=%s",n.id));

                context.startActivity(intent);
            }
        });

    }
}
