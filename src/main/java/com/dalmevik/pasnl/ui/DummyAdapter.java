/*
 * Lists help pages by title, reusing a recycled row when one is given and inflating
 * list_item_simple otherwise.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.HelpResponse;

import java.util.List;

public class DummyAdapter extends ArrayAdapter<HelpResponse.HelpPage> {

    private final Context context;

    public DummyAdapter(final Context context, final List<HelpResponse.HelpPage> items) {
        super(context, R.layout.list_item_simple_2, items);

        this.context = context;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View view = convertView;

        if(view == null) {
            final LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the layout's root layout_ attributes are not
            // applied.
            view = inflater.inflate(R.layout.list_item_simple, null);
        }

        final HelpResponse.HelpPage p = getItem(position);

        // A null page, or a row without tv_title, returns the view unchanged, so a recycled row
        // keeps its earlier text.
        if(p != null) {
            TextView tv = (TextView) view.findViewById(R.id.tv_title);
            if(tv != null) tv.setText(p.title);
        }

        return view;
    }
}
