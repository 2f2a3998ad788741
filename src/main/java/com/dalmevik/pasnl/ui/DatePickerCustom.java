/*
 * A date picker dialog whose title stays fixed. setPermanentTitle stores the text, and
 * onDateChanged reapplies it after the superclass handles each change, replacing any title that
 * change set.
 */
package com.dalmevik.pasnl.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class DatePickerCustom extends DatePickerDialog {

    private CharSequence title;

    public DatePickerCustom(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }

    public void setPermanentTitle(CharSequence title) {
        this.title = title;
        setTitle(title);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
        setTitle(title);
    }
}
