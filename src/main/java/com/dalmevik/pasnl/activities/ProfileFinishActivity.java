/*
 * Builds a profile form at run time from a JSON array of Field objects passed in the
 * PROFILE_FIELDS extra, checks the user's input and the terms checkbox, and sends the values to
 * the API to finish a card's registration. addFormFields turns each field into a caption view plus
 * an input: an edit text, a date-picking edit text, a male/female radio group, or the caption
 * itself for a label field. It records these in lists whose index matches mFields, and validate
 * walks them by that index. On success validate hands tag/value pairs to finishRegistration, which
 * runs off the UI thread, updates and stores the card from the response and ends the activity with
 * RESULT_OK. mValidating is raised when save is tapped and lowered when validation fails, the
 * device is offline or the request ends; while it is raised the terms link does nothing.
 */
package com.dalmevik.pasnl.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.Validator;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardBalanceResponse;
import com.dalmevik.pasnl.api.Field;
import com.dalmevik.pasnl.api.FormFieldValue;
import com.dalmevik.pasnl.api.ProfileUpdateRequest;
import com.dalmevik.pasnl.ui.DatePickerCustom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

@EActivity
@SuppressLint("Registered")
public class ProfileFinishActivity extends AbstractWizardActivity {

	public static final String PROFILE_FIELDS="PROFILE_FIELDS";
	/**
	 * View ids given to the two radio buttons; validate maps the checked id back to "m" or "f", so
	 * the two must stay distinct.
	 */
	private static final int RADIOBUTTON_MALE = 1001;
	private static final int RADIOBUTTON_FEMALE = 1002;
	private Card mCard;
	/**
	 * Read by the date dialog's dismiss listener: while false, dismissing hides the soft keyboard,
	 * and the listener sets it back to false after each dismissal.
	 */
	private boolean mSetBtnSelected;

	@ViewById(R.id.bt_save)
	protected Button btSave;
	@ViewById(R.id.vg_form)
	protected ViewGroup vgForm;

	@ViewById(R.id.cb_terms)
	protected CheckBox cbTerms;
	@ViewById(R.id.tv_terms)
	protected TextView tvTerms;
    @Click(R.id.tv_terms)
    protected void onTermsClicked()
    {
        // Ignored while a save is being validated or sent; the card's own terms URL is passed
        // along only when it has one.
        if(!mValidating)
        {
            Intent intent=new Intent(this, TermsAndConditionsActivity_.class);
            if(mCard.getTermsAndConditionsUrl()!=null) {
                intent.putExtra(TermsAndConditionsActivity.FIRST_URL,mCard.getTermsAndConditionsUrl());
            }
            startActivity(intent);
        }
    }

	/**
	 * True from the save tap until validation fails, the device is offline, or the profile request
	 * ends.
	 */
	private boolean mValidating=false;
	@Click(R.id.bt_save)
	protected void bt_save() {
		mValidating=true;
		validate();
	}

	/**
	 * Parallel lists: for field index i, mFields[i] is the parsed field, mInputArray.get(i) its
	 * input view (or its own caption for a label field) and mTextViewArray.get(i) its caption
	 * view; validate relies on this alignment to pair values with fields and to recolor captions.
	 */
	private Field[] mFields;
	private ArrayList<View> mInputArray;
	private ArrayList<TextView> mTextViewArray;


	@AfterViews
	@Override
	protected void onAfterViews() {
		// An empty form means the fields have not been built yet; otherwise only the last existing
		// edit text is marked as the last form field.
		if (vgForm.getChildCount()==0) {
			addFormFields();
		}else{
			View child=vgForm.getChildAt(vgForm.getChildCount()-1);
			if (child instanceof EditText) {
				setIsLastFormField((EditText)child);
			}
		}
		tvTerms.setText(Html.fromHtml(getString(R.string.account_terms_and_conditions)));
	}

	@Override
	protected void next() {
	}


	@Override
	public void onResume() {
		super.onResume();
		mCard=getCard();
		setTitle(mCard.getProfileTypeTextId(this));
		// Unchecked on every resume, including the return from the terms screen, so the box must
		// be ticked again before saving.
		cbTerms.setChecked(false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void editFinished() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void setBusy(boolean isBusy) {
		super.setBusy(isBusy);
		btSave.setEnabled(!isBusy);
	}

	@Override
	protected int getStep() {
		// The unclassified check comes first, so such a card reports step 4 even when its card
		// idea has a barcode.
		if(isUnclassified() ) return 4;
		if(getCardIdea().hasBarcode()) return 3;
		return 1;
	}

	@Override
	protected int getMaxStep() {
		if(isUnclassified()) return 4;
		return 1;
	}

	@Override
	protected boolean hasFooter() {
		return !isInEditMode();
	}
	private void addFormFields() {

		mInputArray=new ArrayList<>();
		mTextViewArray=new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();
		try {
			// Parse failures are printed and not rethrown.
			mFields = mapper.readValue(getIntent().getStringExtra(PROFILE_FIELDS), Field[].class);

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		for (Field field : mFields) {
            // Every parsed field is forced active, so addField adds exactly one caption and one
            // input entry for each, which keeps both lists aligned with mFields.
            field.isActive=true;
            addField(mCard, field);
		}

		// With no inputs there is nothing to mark or focus.
		if (mInputArray.size()==0){
			return;
		}
		View lastView=mInputArray.get(mInputArray.size()-1);
		try{
			// non-text inputs (date pickers, labels, radio groups) leave the focus to the save button
			if (((TextView) lastView).getInputType()==InputType.TYPE_NULL || ((TextView) lastView).getInputType()==Integer.MAX_VALUE || lastView.getTag().toString().startsWith("date") ){
				btSave.setFocusable(true);
			} else
			{
				if (mInputArray.get(mInputArray.size()-1) instanceof EditText){
					setIsLastFormField((EditText)mInputArray.get(mInputArray.size()-1));
				}
			}
		}catch (Exception ex){
		}

        // Focus starts on the first input in the list.
        reallyRequestFocus(mInputArray.get(0));
	}

    private void addField(Card card, Field field){

        if (field.isActive) {
            // Label fields get a medium-text caption without a colon, and that caption also stands
            // as the field's input entry; other fields get "caption:" above their input.
            TextView label = new TextView(new ContextThemeWrapper(this, R.style.FormLabel));
            if (field.isLabel()){
                label.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                label.setText(field.caption);
                mInputArray.add(label);
            }else{
                String caption=field.caption;
                label.setText(caption + ":");
            }
            mTextViewArray.add(label);
            vgForm.addView(label);

            //Fill right control
            final int inputType = field.getInputType();
            if (field.isGender()){
                //radiogroup male female
                RadioGroup rg = createRadioGroup(field.name);
                vgForm.addView(rg);
                mInputArray.add(rg);

            } else if (!field.isLabel()) {

                EditText et = createEditText(field.name, field.caption);

                //Date picker
                if (inputType == InputType.TYPE_DATETIME_VARIATION_DATE) {
                    et.setInputType(InputType.TYPE_NULL); //disable soft Keyboard
                    et.setKeyListener(null);
                    et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                showDatePicker((TextView) v);
                            }
                        }
                    });
                    et.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDatePicker((TextView) v);
                        }
                    });
                } else {

                    // Email fields are pre-filled from stored preferences only when the account is
                    // connected; the text stays editable.
                    if (field.isEmail() && getPasNL().accountIsConnected()){
                        et.setText(mPrefs.email().get());
                    }
                    //fill in right input type for EditText
                    et.setInputType(inputType);
                }
                vgForm.addView(et);
                mInputArray.add(et);
            }
        }
    }

	/**
	 * Single-line input whose tag is the field name, which validate reads back as the API key and
	 * checks for a "date" prefix, and whose hint is the caption, later used as the date picker's
	 * title. The IME Next action moves on to the following input.
	 */
	public EditText createEditText(String tag, String hint) {
		EditText e=new EditText(this);
		e.setTag(tag);
		e.setHint(hint);
		e.setLines(1);
		e.setMaxLines(1);
		e.setInputType(InputType.TYPE_CLASS_TEXT);
		e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		e.setFocusableInTouchMode(true);
		return e;
	}

	/**
	 * Two-button group tagged with the field name; the buttons use the fixed ids so validate can
	 * turn the checked one into a gender code.
	 */
	public RadioGroup createRadioGroup(String tag) {

		RadioGroup rg=new RadioGroup(this);
		rg.setTag(tag);

		RadioButton rb = new RadioButton(this); // create a new RadioButton
		rb.setId(RADIOBUTTON_MALE);
		rb.setText(PasNL.getPasNL().getString(R.string.finish_profile_male));
		rb.setSelected(true);
		rg.addView(rb); // the RadioButtons are added to the radioGroup instead of the layout

		rb = new RadioButton(this); // create a new RadioButton
		rb.setId(RADIOBUTTON_FEMALE);
		rb.setText(PasNL.getPasNL().getString(R.string.finish_profile_female));
		rg.addView(rb); // the RadioButtons are added to the radioGroup instead of the layout
		return rg;
	}

    /**
     * Reads each input in list order into tags and values, colors required captions red when empty
     * and black otherwise, and checks a required email's format only while all earlier fields were
     * valid. Example: with three fields where the second is required and empty, its caption turns
     * red and valid becomes false, so a required email in third place is not format-checked. Only
     * a fully valid form with the terms box ticked and a connection is sent.
     */
    protected void validate() {

        FormFieldValue[] formDetails;
        int size=mInputArray.size();
        String[] tags=new String[size];
        String[] values = new String[mInputArray.size()];
        int i=0;

		boolean valid=true;
		boolean emailInvalid=false;
        for (View v: mInputArray) {
			Field field= mFields[i];
			// Label fields are sent with their name and an empty value so the array keeps one
			// entry per field.
			if (field.isLabel()){
				tags[i]= mFields[i].name;
				values[i]="";//value irrelevant and not needed
			}
            if(v instanceof EditText) {
                EditText et=(EditText)v;
                tags[i]=(String) et.getTag();
                values[i] = et.getText().toString().trim();

                // Date inputs are recognised by a tag starting with "date"; text in the displayed
                // date format is converted to the API format, and text that cannot be parsed is
                // sent unchanged.
                if(tags[i].startsWith("date")) {
                    Date date= PasNL.parsePrettyDate(values[i]);
                    if(date!=null) {
                        values[i]= PasNL.formatForApi(date);
                    }
                }

            } else if(v instanceof RadioGroup) {
                RadioGroup rg=(RadioGroup)v;
                tags[i]=(String) rg.getTag();
                int rgbId=rg.getCheckedRadioButtonId();
                // -1 means no button is checked; setSelected on the male button does not check it,
                // so an untouched group gives an empty value.
                if(rgbId==-1)
                {
                    values[i]="";
                }else{
                    if(rgbId==RADIOBUTTON_MALE){
                        values[i]="m";
                    }else if(rgbId==RADIOBUTTON_FEMALE){
					values[i]="f";
                    }
                }
            }
			
			if (field.required) {
				int txtColor = Color.BLACK;
				if (values[i].length() == 0) {
					txtColor = Color.RED;
					valid = false;
				}
				mTextViewArray.get(i).setTextColor(txtColor);
				if (valid && field.isEmail()){
					if (!Validator.emailIsValid(values[i])){
						valid = false;
						emailInvalid = true;
					}
				}
			}
            i++;
        }
		// The terms prompt appears only when every field passed; an invalid email shows its own
		// dialog instead and no terms prompt.
		if (valid){
			if (!cbTerms.isChecked()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.account_terms_and_conditions_not_agreed)
						.setNeutralButton(android.R.string.ok, null);
				builder.show();
				valid=false;
			}
		}
		
		if (emailInvalid){
			showNeutralDialog(R.string.dialog_title_pasnl, R.string.account_email_invalid);
		}
		
		if (valid) {
			// Without a connection nothing is sent and mValidating is cleared so save can be
			// tapped again.
			if(PasNL.hasConnection(this, false))  {
				formDetails=new FormFieldValue[size];

				for (int j = 0; j < size; j++) {
					formDetails[j]=new FormFieldValue(tags[j],values[j]);
				}
				finishRegistration(formDetails,mCard);
			} else {
				mValidating=false;
			}
		}
        if (!valid){
        	mValidating=false;
        }

    }


	/**
	 * Opens a date dialog starting at the date already in target, or at today when it is empty or
	 * unparsable, titled with the target's hint.
	 */
	public void showDatePicker(final TextView target){
        final Calendar now = Calendar.getInstance();

		DatePickerDialog.OnDateSetListener d=new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are 0-based, so 1 is added: a picked month index of 2 is
				// written as 3.
				target.setText(getString(R.string.date, dayOfMonth, monthOfYear+1, year));

				// After the last input the keyboard is hidden; otherwise focus moves to the next
				// view below, which for another date field opens its picker in turn.
				if (target== mInputArray.get(mInputArray.size()-1)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(target.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					View nextInput = target.focusSearch(View.FOCUS_DOWN);
					if (nextInput != null) {
						nextInput.requestFocus();
					}
				}
			}
		};

        DialogInterface.OnDismissListener dismiss =new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(!mSetBtnSelected){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(target.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

                }
                mSetBtnSelected=false;
            }
        };

		if (target.getText().length()>0){
            Date date=PasNL.parsePrettyDate(target.getText().toString());
            if (date!=null) {
                now.setTime(date);
            }
		}
		DatePickerCustom dpd = new DatePickerCustom(this, d, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		dpd.setPermanentTitle(target.getHint());
		dpd.setOnDismissListener(dismiss);
		dpd.show();
	}

	/**
	 * Runs on a background thread; the UI calls it makes (setBusy, showNeutralDialog,
	 * editFinished) are posted to the UI thread by the subclass.
	 */
	@Background
	public void finishRegistration(FormFieldValue[] formFieldValues, Card card) {
		setBusy(true);

        String token=mCard.getToken(this);
        String deviceId= PasNL.getPasNL().getDeviceUuid();
        // The token comes from mCard while category and barcode come from the card argument;
        // validate passes mCard for both.
        ProfileUpdateRequest req=new ProfileUpdateRequest(deviceId,card.getCategoryIdAsString(),token,card.getBarcode().getCode(),formFieldValues);

		CardBalanceResponse resp=null;
		try {
			resp=mApi.updateProfile(req);
		}catch(Exception ex){
			ex.printStackTrace();
		}
			
        // A null response means the call threw or returned nothing, and it is reported as a
        // missing connection.
        if (resp==null){
            setBusy(false);
            mValidating=false;
            showNeutralDialog(R.string.dialog_title_pasnl, R.string.dialog_not_connected);
        }else if (resp.shouldRefreshToken()){
            // After a successful token refresh the same request is retried; on a
            // ProfileFinishActivity_ instance this call goes through its override and is queued as
            // a new background task.
            if (card.refreshApiToken(mApi)){
                finishRegistration(formFieldValues, card);
            }else{
                setBusy(false);
                mValidating=false;
                Log.e("DEBUG", "Token ophalen ging verkeerd");
            }
        }else {
            if (resp.getErrorMessage()!=null && !resp.getErrorMessage().isEmpty()){
                setBusy(false);
                mValidating=false;
                showNeutralDialog(R.string.app_name, resp.getErrorMessage());
            }else{

				setBusy(false);
                // The creation time is set only when the card has none; the partial flag is the
                // inverse of the response's active state, and the balances are copied before the
                // card is stored and the activity finishes.
                if (card.getCreatedDateTime()==null){
                    card.setCreatedDatetime(resp.getCreatedDateTime());
                }
                card.setIsPartial(!resp.isActive());
                card.setCurrentBalance(resp.getCurrentBalance());
				card.setTotalBalance(resp.getBalanceTotal());
                card.setMaxBalance(resp.getMaxBalance());
                card.store(this);
                mValidating=false;
                editFinished();

			}
        }

    }

}
