/*
 * A one-step wizard screen that builds a card pre-registration form from the fields the API
 * returns for the current card idea. It validates the entries and the terms checkbox, then hands
 * the field values and an optional label to cardApply. onAfterViews starts the form build:
 * setupApplyForm fetches the fields, then adds a caption and an input per field through addField.
 * If an account id exists, addLabelField appends a label input, and finishForm then sets up focus
 * and clears the busy state. textViewArray, inputArray and mFields are walked by the same index in
 * validate, so their insertion order matters. Date fields replace the keyboard with
 * showDatePicker.
 */
package com.dalmevik.pasnl.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.Validator;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.api.Field;
import com.dalmevik.pasnl.ui.DatePickerCustom;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WizardPreRegisterActivity
		extends AbstractWizardActivity
{
	/**
	 * Fixed ids given to the two gender radio buttons; validate maps them to "m" and "f".
	 */
	private final static int RADIOBUTTON_MALE = 1001;
	private final static int RADIOBUTTON_FEMALE = 1002;

	protected ViewGroup vgForm;

	protected Button btSave;

	protected TextView tvTerms;
	protected CheckBox cbTerms;
	protected RelativeLayout rlTerms;
	protected TextView tvInfoCardValidation;

	protected ViewGroup vgFoot;

	private   Field[]			mFields;
	/**
	 * Holds one caption per input, in the same order as inputArray. This lets validate colour the
	 * caption at index i-1 for the input it just read.
	 */
	private   ArrayList<TextView>	textViewArray;
	/**
	 * Holds the input views in form order. The optional label input is always last and has no
	 * matching entry in mFields.
	 */
	private   ArrayList<View>		inputArray;
	/**
	 * Set when a date is picked on a field that is not the last one. It tells the picker's dismiss
	 * listener not to hide the keyboard, because focus has just moved on.
	 */
	private   boolean			mSetBtnSelected;

	protected void onTermsClicked() {
		Intent intent = new Intent(this, TermsAndConditionsActivity_.class);
		// Passes the card idea's terms URL only when it has one.
		if (getCardIdea().getTermsAndConditionsUrl() != null) {
			intent.putExtra(TermsAndConditionsActivity.FIRST_URL, getCardIdea().getTermsAndConditionsUrl());
		}
		startActivity(intent);
	}

	/**
	 * Saving only validates; validate itself decides whether to call cardApply.
	 */
	protected void bt_save() {
		validate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onAfterViews() {
		super.onAfterViews();

		// hide footer
		vgFoot.setVisibility(View.GONE);

		btSave.setText(getString(R.string.btn_card_apply));

		// An empty form means the fields still need fetching. Otherwise the existing views are
		// reused: the last child is marked as the last field, and focus goes to child 1, the first
		// input, because children alternate caption then input.
		if (vgForm.getChildCount() == 0) {
            // Kept invisible until addField shows it, so a form with no fields shows no save
            // button.
            btSave.setVisibility(View.INVISIBLE);
			rlTerms.setVisibility(View.VISIBLE);
			addFormFields();
		} else {
			View vg = vgForm.getChildAt(vgForm.getChildCount() - 1);
			if (vg instanceof EditText) {
				setIsLastFormField((EditText)vg);
			}
			reallyRequestFocus(vgForm.getChildAt(1));
		}

		// The terms text contains HTML markup, which is rendered here.
		tvTerms.setText(Html.fromHtml(getString(R.string.account_terms_and_conditions)));

		tvInfoCardValidation.setText(getCardIdea().getDescriptionForWizard(this));
    }

	/**
	 * Left empty because this screen is the wizard's only step (see getMaxStep and getStep).
	 */
	@Override
	protected void next() {

	}

	@Override
	protected boolean hasFooter() {
		return false;
	}

	@Override
	protected int getMaxStep() {
		return 1;
	}

	@Override
	protected int getStep() {
		return 1;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Unchecked on every resume, so after returning from the terms page the user has to tick
		// it again.
		cbTerms.setChecked(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { }

	@Override
	public void setBusy(boolean busy) {
		super.setBusy(busy);

		btSave.setEnabled(!busy);
	}

	@Override
	protected void editFinished() {
		finish();
	}

	private void addFormFields() {
		// Fresh lists for each build, so the indexes in validate start at zero.
		textViewArray = new ArrayList<>();
		inputArray = new ArrayList<>();

		// The busy state stays on until finishForm, or a failed fetch of the fields, clears it.
		setBusy(true);
		setupApplyForm();
	}

	public void finishForm() {
		// With no captions added it returns at once and does not clear the busy state.
		if(textViewArray.size() == 0)
			return;

		View v = inputArray.get(inputArray.size() - 1);
		// The save button becomes focusable when the last input is not a TextView, has input type
		// 0 (as date fields get), or has a tag starting with "date". Otherwise the last EditText
		// is marked as the last form field.
		if (!(v instanceof TextView) || ((TextView) v).getInputType() == 0 || v.getTag().toString().startsWith("date")) {
			btSave.setFocusable(true);
		}
		else {
            if(v instanceof EditText)
                setIsLastFormField((EditText)v);
		}

		reallyRequestFocus(inputArray.get(0));

		setBusy(false);
	}

	public void setupApplyForm() {
		try {

			CardIdea cardIdea = getCardIdea();
			// Counts as having an account only when the account id is non-null and non-empty; this
			// also decides whether a label field is added.
			boolean hasAccount = mPrefs.accountid().get() != null && !mPrefs.accountid().getOr("").isEmpty();

			if(cardIdea != null) {

				// Get card fields
				mFields = mApi.cardPreRegistration(Integer.parseInt("" + cardIdea.getId())).formFields;

				for (int i = 0; i < mFields.length; i++) {
					// Example: for fields [name, birth date (type 16), email] with no account,
					// name gets false because a date follows, birth date gets true, and email gets
					// false as the last field. With an account, all three get true because a label
					// input follows.
					boolean focusIMEnext = (i != mFields.length - 1);
					// 16 marks a date field
					if(focusIMEnext && (mFields[i+1].getInputType() == 16
							|| mFields[i+1].isGender() || mFields[i+1].isSingleSelect()))
						focusIMEnext = false;

					addField(mFields[i], hasAccount || focusIMEnext);
				}

				if (hasAccount)
					addLabelField();

				finishForm();
			}

		} catch (Exception e) {
			// A failure is recorded and printed; the form keeps whatever fields were already added,
			// and the busy state that finishForm would clear ends here.
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
			setBusy(false);
		}

	}

	public void addLabelField() {
		// Captions use the FormLabel style through a themed context.
		TextView tv = new TextView(new ContextThemeWrapper(this, R.style.FormLabel));
		tv.setText("Label");
		textViewArray.add(tv);
		vgForm.addView(tv);

		// The "label" tag is what validate checks to pick up newLabel.
		TextView etName = createEditText("label", "Label", false);
        // The intent's default label is only used outside edit mode.
        if(!isInEditMode() && getIntent().getStringExtra("defaultlabel") != null)
            etName.setText(getIntent().getStringExtra("defaultlabel"));
        vgForm.addView(etName);
		inputArray.add(etName);
	}

	public void addField(Field pField, boolean focusIMEnext) {
		btSave.setVisibility(View.VISIBLE);

		TextView tv = new TextView(new ContextThemeWrapper(this, R.style.FormLabel));
		tv.setText(pField.caption + ":");
		textViewArray.add(tv);
		vgForm.addView(tv);

        int iType = pField.getInputType();
        // Gender fields become a radio group and single-select fields a spinner. Every other field
        // is an EditText whose behaviour follows its input type.
        if(pField.isGender()){
            final RadioGroup rb = createRadioGroup(pField.name);
            vgForm.addView(rb);
            inputArray.add(rb);
        }
        else if(pField.isSingleSelect()){
            Spinner s = createSpinner(pField.name, pField);
            vgForm.addView(s);
            inputArray.add(s);
        }
        else
        {
			final EditText et = createEditText(pField.name, pField.caption, focusIMEnext);

            // date fields open a picker instead of the keyboard
            if (iType == 16) {
                // TYPE_NULL and a null key listener keep the keyboard away, so gaining focus or a
                // click opens the date picker instead.
                et.setInputType(InputType.TYPE_NULL);
                et.setKeyListener(null);
                et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (b)
                            showDatePicker((TextView) view);
                    }
                });
                et.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDatePicker((TextView) view);
                    }
                });
            } else {
                // The email field is prefilled with the stored email only while the account is
                // connected.
                if (pField.isEmail() && getPasNL().accountIsConnected())
                    et.setText(mPrefs.email().get());

                et.setInputType(iType);
            }

            vgForm.addView(et);
			inputArray.add(et);
        }
	}

	/**
	 * Walks inputArray in form order and reads each EditText, RadioGroup and Spinner into parallel
	 * tags and values arrays. It checks required fields against mFields, then checks the terms,
	 * and submits only if everything passed and a connection is available.
	 */
	protected void validate() {
		int size = inputArray.size();
		String[] tags = new String[size];
		String[] values = new String[inputArray.size()];
		boolean requiredField = false;
		boolean mistakeEmail = false;
		boolean validated = true;
		int i = 0;

		for(View v : inputArray) {
			if (v instanceof EditText) {
                EditText et = ((EditText)v);
				tags[i] = (String) et.getTag();
				values[i] = et.getText().toString().trim();

				// Dates typed in the display format are converted to API format. Text that does
				// not parse is left as entered.
				if(tags[i].startsWith("date")) {
					Date date = PasNL.parsePrettyDate(values[i]);
					if (date != null)
						values[i] = PasNL.formatForApi(date);
				}
				
				i++;
			}
			else if (v instanceof RadioGroup) {
				RadioGroup rb = ((RadioGroup)v);
				tags[i] = (String) rb.getTag();
                int id = rb.getCheckedRadioButtonId();
                // -1 means no radio button is checked, which counts as an empty value.
                if (id == -1){
                    values[i] = "";
                }
                else{
    				if (id == RADIOBUTTON_MALE) {
    				    values[i] = "m";
                    } else if (id == RADIOBUTTON_FEMALE) {
    				    values[i] = "f";
                    }
				}
                i++;
			}
			else if (v instanceof Spinner) {
				Spinner s = ((Spinner)v);
				tags[i] = (String) v.getTag();
				values[i] = (String) s.getSelectedItem();
                i++;
			}

			// i-1 is the index of the input just read. The trailing label input lies beyond
			// mFields and so is not validated.
			if(i-1 < mFields.length) {
				Field field = mFields[i-1];
				if(field.required) {
					// The email check only runs while nothing has failed yet, so an empty field
					// before the email field suppresses the email message.
					if(validated && field.isEmail()) {
						if (!Validator.emailIsValid(values[i - 1])) {
							requiredField = true;
							mistakeEmail = true;
							validated = false;
						}
					}

					// An empty required field turns its caption red (0xFFFF0000, equal to
					// Color.RED) and clears validated. A filled one is reset to black.
					int textColor = (values[i-1].length() == 0) ? 0xFFFF0000 : 0xFF000000;
					validated = validated && values[i-1].length() != 0;
					textViewArray.get(i-1).setTextColor(textColor);

					// The first empty field sets requiredField and clears mistakeEmail. If an
					// invalid email came first, requiredField is already set and the email message
					// wins.
					if (textColor == Color.RED && !requiredField) {
						requiredField = true;
						mistakeEmail = false;
					}
				}
			}
		}

		// read the label field, if present
		String newLabel = tags[size-1].equals("label") ? values[tags.length-1] : null;

        if (requiredField) {
			if (mistakeEmail)
		        showNeutralDialog(R.string.dialog_title_pasnl, R.string.account_email_invalid);
			else
                showNeutralDialog(R.string.dialog_title_pasnl, R.string.wizard_each_field);
		}

		if (validated) {
			if (!cbTerms.isChecked()) {
				new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.account_terms_and_conditions_not_agreed).setNeutralButton(android.R.string.ok, null).show();
				validated = false;
			}
		}
		// Values are stored in the intent extras and copied into mFields by case-insensitive name
		// match before cardApply runs. The busy state is turned on first.
		if (PasNL.hasConnection(this, false) && validated) {
			getIntent().putExtra("fields", tags);
			getIntent().putExtra("field_values", values);

			setBusy(true);
			for(int j =0; j<size;j++){
				for(Field f : mFields){
					if(tags[j].equalsIgnoreCase(f.name)){
						f.value = values[j];
						break;
					}
				}
			}

			cardApply(mFields, newLabel);
		}
	}

	
	public void showDatePicker(final TextView input) {

		Calendar newDate = Calendar.getInstance();
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

				// monthOfYear counts from zero. Picking 5 March 2020 arrives as (2020, 2, 5) and
				// is formatted with day 5, month 3, year 2020.
				input.setText(getString(R.string.date, dayOfMonth, monthOfYear + 1, year));

				// On the last input the keyboard is hidden. Otherwise focus moves down to the next
				// view, and mSetBtnSelected tells the dismiss listener to leave the keyboard
				// alone.
				if(input == inputArray.get(inputArray.size()-1)) {
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					mSetBtnSelected = true;
					btSave.setFocusable(true);
					View v = input.focusSearch(View.FOCUS_DOWN);
					if (v != null) {
						v.requestFocus();
					}
				}
			}
		};

		DialogInterface.OnDismissListener listenerDismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Hides the keyboard unless a date was just set on a field that is not the last
				// one, then resets the flag for the next picker.
				if(!mSetBtnSelected) {
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				mSetBtnSelected = false;
			}
		};

		// The picker opens on the field's current date when it parses; otherwise it opens on
		// today.
		if(input.getText().length() > 0) {
			Date date = PasNL.parsePrettyDate(input.getText().toString());
			if (date != null)
				newDate.setTime(date);
		}

		DatePickerCustom datePickerDialog = new DatePickerCustom(this, listener, newDate.get(Calendar.YEAR),
				newDate.get(Calendar.MONTH), newDate.get(Calendar.DAY_OF_MONTH));
		// The field's hint serves as the picker title.
		datePickerDialog.setPermanentTitle(input.getHint());
		datePickerDialog.setOnDismissListener(listenerDismissListener);
		datePickerDialog.show();
	}

    private Spinner createSpinner(String tag, Field field) {
        Spinner spinner = new Spinner(this);
        spinner.setTag(tag);
        spinner.setFocusable(true);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, field.options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    public RadioGroup createRadioGroup(String tag) {
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setTag(tag);
        RadioButton raB_option1 = new RadioButton(this);
        // Uses the fixed ids that validate compares against when mapping the choice to "m" or "f".
        raB_option1.setId(RADIOBUTTON_MALE);

        raB_option1.setText(PasNL.getPasNL().getString(R.string.finish_profile_male));
        raB_option1.setSelected(true);
        radioGroup.addView(raB_option1);

        RadioButton raB_option2 = new RadioButton(this);
        raB_option2.setId(RADIOBUTTON_FEMALE);
        raB_option2.setText(PasNL.getPasNL().getString(R.string.finish_profile_female));

        radioGroup.addView(raB_option2);
        return radioGroup;
    }

	public EditText createEditText(String tag, String hint, boolean focusIMEnext) {
		final EditText et = new EditText(this);
		// The tag holds the field name (or "label"), which validate uses to match each value back
		// to its Field.
		et.setTag(tag);
		et.setHint(hint);
		et.setLines(1);
		et.setMaxLines(1);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		
		// The IME "next" action is set only when setupApplyForm asked for it. Other fields keep
		// the default action.
		if(focusIMEnext)
			et.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		et.setFocusableInTouchMode(true);
		
		return et;
	}
	
}
