/*
 * Implements the last wizard step, reporting step 3 of 3. It shows a form built from the card
 * idea's validation fields and submits the entered values. addFormFields adds a styled caption
 * label and an EditText to vgForm for each field, and keeps both in parallel lists. Date fields
 * show no keyboard and are filled through a date picker that moves focus on to the next field.
 * Pressing save runs validate, which marks empty fields red and stops if any is empty. Otherwise
 * it reformats dates for the API, stores names and values as extras on the activity's intent, and
 * calls submit(false).
 */
package com.dalmevik.pasnl.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.api.Field;
import com.dalmevik.pasnl.ui.DatePickerCustom;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WizardFormValidationActivity extends AbstractWizardActivity {

    protected final static int REQUEST_SCAN = 1;

    protected Button btSave;

    protected TextView tvInfoCardValidation;
    protected ViewGroup vgForm;
    /**
     * Parallel to textViews. The label at index x belongs to the field at index x, and validate
     * relies on this when it colours labels.
     */
    ArrayList<EditText> editTexts;
    ArrayList<TextView> textViews;

    @Override
    protected boolean hasFooter() {
        return true;
    }

    @Override
    protected void next() {
    }

    protected void bt_save() {
        validate();
    }

    /**
     * Set when the picker has moved focus to the next field. It tells the dismiss listener to
     * leave the keyboard alone, and each dismiss resets it.
     */
    private boolean mSetBtnSelected;

    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        tvInfoCardValidation.setText(getCardIdea().getDescriptionForWizard(this));
        // An existing form is not rebuilt. Because addField adds a label and then a field each
        // time, child 1 is the first input and the last child is the last input.
        if(vgForm.getChildCount() == 0) {
            addFormFields();
        } else {
            View v = vgForm.getChildAt(vgForm.getChildCount() - 1);
            if (v instanceof EditText) {
                setIsLastFormField((EditText) v);
            }
            reallyRequestFocus(vgForm.getChildAt(1));
        }
    }

    @Override
    protected int getStep() {
        return 3;
    }

    @Override
    protected int getMaxStep() {
        return 3;
    }

    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);
        // Disabling save while busy keeps a second tap from starting another submit while one is
        // still running.
        btSave.setEnabled(!busy);
    }

    private void addFormFields() {
        editTexts = new ArrayList<EditText>();
        textViews = new ArrayList<TextView>();
        CardIdea cardIdea = getCardIdea();
        Field[] fields = cardIdea.getValidationFields();
        for (Field field : fields) {
            addField(cardIdea, field);
        }
        // With no fields there is nothing to mark as last or to focus. editTexts.get(0) below
        // would throw here.
        if(editTexts.size() == 0)
            return;
        TextView lastEt = editTexts.get(editTexts.size() - 1);
        //Check if we need to show the keyboard
        if (lastEt.getInputType() == InputType.TYPE_NULL || lastEt.getTag().toString().startsWith("date")) {
            btSave.setFocusable(true);
        } else {
            TextView et = editTexts.get(editTexts.size() - 1);
            if(et instanceof EditText) {
                setIsLastFormField((EditText) et);
            }
        }
        // Focus on the first field. If it is a date field, its focus listener opens the picker
        // right away.
        reallyRequestFocus(editTexts.get(0));
    }

    private void addField(CardIdea cardIdea, Field field) {
        int type = field.getInputType();
        EditText et = createField(field.name, field.caption);
        if(field.inputTypeIsEmail()) {
            // Email fields are filled in from the stored email only when an account is connected.
            // The user can still edit the value.
            if (getPasNL().accountIsConnected())
                et.setText(mPrefs.email().get());
        }
        // The field's own input type chooses date handling, and validate recognises dates by the
        // field name. The two checks can disagree.
        if (type == InputType.TYPE_DATETIME_VARIATION_DATE) {
            //Date fields are filled through a date picker dialog
            et.setInputType(InputType.TYPE_NULL);//Remove the keyboard
            // Together with TYPE_NULL, this stops typing into the date field, so the picker is the
            // only way to set it.
            et.setKeyListener(null);
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        showDatePicker((TextView) v);
                    }
                }
            });
            // The click listener is needed as well, because tapping a field that already has focus
            // causes no focus change.
            et.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker((TextView) v);
                }
            });
        } else {
            et.setInputType(type);
        }
        // Each label gets the FormLabel style through a themed context. The label is added just
        // before its field, so labels and fields alternate in vgForm.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.FormLabel);
        TextView tv = new TextView(wrapper);
        tv.setText(field.caption + ":");
        textViews.add(tv);
        vgForm.addView(tv);
        vgForm.addView(et);
        editTexts.add(et);
    }

    public EditText createField(String name, String hint) {
        EditText et = new EditText(this);
        et.setTag(name);
        et.setHint(hint);
        et.setLines(1);
        et.setMaxLines(1);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        // The keyboard's Next action moves focus to the following field.
        et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        et.setFocusableInTouchMode(true);
        return et;
    }

    protected void validate() {
        // y works as a pass flag. It starts at 0 for an empty list, so a form with no fields never
        // submits. Example: with three fields and the second one empty, label 2 turns red, labels
        // 1 and 3 turn black, y becomes 0 and the method returns.
        int y = editTexts.size() == 0 ? 0 : 1;
        int x = 0;
        for (; x < editTexts.size(); x++) {
            int color = editTexts.get(x).getText().toString().length() == 0 ? Color.RED : Color.BLACK;
            if (editTexts.get(x).getText().toString().length() == 0) {
                y = 0;
            }
            textViews.get(x).setTextColor(color);
        }
        if (y == 0) return;
        String[] _fields = new String[editTexts.size()];
        String[] _field_values = new String[editTexts.size()];
        int h = 0;
        for (EditText e : editTexts) {
            _fields[h] = (String) e.getTag();
            _field_values[h] = e.getText().toString().trim();
            // A date is parsed from its displayed form and rewritten in the API format. If parsing
            // fails, the text is sent unchanged.
            if (_fields[h].startsWith("date")) {
                Date date = PasNL.parsePrettyDate(_field_values[h]);
                if (date != null)
                    _field_values[h] = PasNL.formatForApi(date);
            }
            h++;
        }
        if(!PasNL.hasConnection(this, false))
            return;
        // Field names and values go onto this activity's own intent as parallel arrays that share
        // the same index.
        getIntent().putExtra("fields", _fields);
        getIntent().putExtra("field_values", _field_values);
        setBusy(true);
        // In WizardFormActivity_ this runs on a background thread, so validate returns while the
        // request is still in progress.
        submit(false);
    }

    public void showDatePicker(final TextView textView) {
        final Calendar cal = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker's month starts at 0. For example, choosing 5 March gives month 2, and
                // 3 is written.
                textView.setText(getString(R.string.date, dayOfMonth, month + 1, year));
                //Was last field
                if (textView == editTexts.get(editTexts.size() - 1)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    mSetBtnSelected = true;
                    btSave.setFocusable(true);
                    View next = textView.focusSearch(View.FOCUS_DOWN);
                    if (next != null)
                        next.requestFocus();
                }
            }
        };
        // Runs when the dialog closes, which also happens on cancel. At that point the keyboard is
        // hidden unless the date callback has just moved focus on.
        DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //If we didn't set the next field
                if (!mSetBtnSelected) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                mSetBtnSelected = false;
            }
        };
        // Opens the picker on the date already in the field if it can be parsed, and on today
        // otherwise.
        if(textView.getText().length() > 0) {
            Date date = PasNL.parsePrettyDate(textView.getText().toString());
            if(date != null)
                cal.setTime(date);
        }
        DatePickerCustom dialog = new DatePickerCustom(this, listener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // The field's hint, which is the field caption, becomes the picker's title.
        dialog.setPermanentTitle(textView.getHint());
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }
}
