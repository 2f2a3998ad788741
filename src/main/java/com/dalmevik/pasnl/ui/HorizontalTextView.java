package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The counterpart of VerticalTextView that draws its text the ordinary, horizontal way.
 */
public class HorizontalTextView extends AppCompatTextView {

    public HorizontalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
