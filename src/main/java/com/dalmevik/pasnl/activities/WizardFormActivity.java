/*
 * Builds an input form at runtime and sends what the user types. Unclassified cards get four fixed
 * fields; otherwise the active fields of the card idea are shown, filled from the card in edit
 * mode, plus a Label field when an account id is stored. Each input goes into vgForm and into
 * editText, whose order decides the first focus and the name-to-value pairing read by validate.
 * validate collects each tag with its trimmed text and converts date fields to API format. In edit
 * mode it copies the values into the card's fields and submits the card; otherwise it stores
 * arrays on the intent and calls submit(false).
 */
package com.dalmevik.pasnl.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.api.Field;

import org.androidannotations.annotations.Click;

import java.util.ArrayList;
import java.util.Date;

/**
 * General activity for all forms
 */
public class WizardFormActivity extends AbstractWizardActivity {
    /**
     * These two codes keep the scan result apart from the camera permission reply in the two
     * callbacks below.
     */
    protected final static int REQUEST_SCAN = 1;
    protected final static int REQUEST_CAMERA_PERMISSION = 2;

    private Button mScanButton;
    private boolean mSetBtnSelected;

    /**
     * Every tracked input in screen order, the scan button among them; each tag is read by
     * validate as the field name.
     */
    private ArrayList<TextView> editText;

    /* UI components */
    protected Button btSave;
    protected RelativeLayout rlTerms;
    protected ViewGroup vgForm;
    protected ViewGroup vgFoot;
    protected TextView tvInfoCardValidation;

    /**
     * Wired to the save button's click, which starts collection and submission.
     */
    @Click
    protected void bt_save() {
        validate();
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        // In edit mode the footer and validation hint are hidden and the save button is
        // relabelled.
        if (isInEditMode()) {
            vgFoot.setVisibility(View.INVISIBLE);

            btSave.setText(getString(R.string.activity_edit_card));
            tvInfoCardValidation.setVisibility(View.INVISIBLE);
        }

        // The form is built only once: when onAfterViews runs again with children already present,
        // editText from the first build is reused and only the last-field setup and focus are
        // redone.
        if ( this.vgForm.getChildCount() == 0 ) {
            addFormFields();
        } else {
            View v = this.vgForm.getChildAt( this.vgForm.getChildCount() - 1 );
            if ( v instanceof EditText)
                setIsLastFormField( (EditText) v );
            reallyRequestFocus (this.editText.get(0) );
        }

        if (getCardIdea() != null) {
            tvInfoCardValidation.setText(getCardIdea().getDescriptionForWizard(this));
        } else {
            tvInfoCardValidation.setText(getString(R.string.wizard_description_form));
        }
    }

    @Override
    protected void editFinished() {
        finish();
    }

    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);
        btSave.setEnabled(!busy);
    }

    @Override
    protected int getStep()
    {
        // Unclassified cards are step 4; a card idea needing only fields is step 1; all other
        // ideas are step 3. Without unclassified, getCardIdea must not be null here.
        if (isUnclassified())
        {
            return 4;

        } else {

            CardIdea cardIdea = getCardIdea();

            if (cardIdea.registrationRequiresOnlyFields()) {
                return 1;

            } else if (cardIdea.registrationRequiresBarcodeAndFields()) {
                return 3;
            }
        }

        return 3;
    }

    @Override
    protected int getMaxStep() {
        return getRealMaxStep();
    }

    @Override
    protected boolean hasFooter()
    {
        // The footer is shown only when creating a card.
        return !isInEditMode();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles only a successful scan; all other results go to the superclass.
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK) {

            // On RESULT_OK both the Intent and its barcode extra are dereferenced, so the scanner
            // must always supply them.
            String barcode = data.getStringExtra ("barcode");

            // Manually entered barcode?
            if (!barcode.equals("failed")) {
                mScanButton.setText(barcode);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    /**
     * Add the form fields (just before we show it)
     */
    private void addFormFields() {
        // card stays null when creating, so the fields added below start empty.
        Card card = null;

        editText = new ArrayList<TextView>();

        if (isInEditMode()) {
           card = getCard();
        }

        if (isUnclassified()) {
            if (isInEditMode()) {

                Field[] fields = card.getFields();

                // Values are matched by position, not name: a card with two fields fills ownerName
                // and dateOfExpiration and leaves the other two empty.
                for (int i = 0; i < 4; i++) {
                    EditText tv = addField(i);
                    if ((fields != null) && (fields.length > i)) {
                        tv.setText(fields[i].value);
                    }
                }

            } else {
                for (int i = 0; i < 4; i++)
                    addField(i);
            }
        } else {

            CardIdea cardIdea = getCardIdea();

            if (cardIdea != null) {

                // Ideas that need the security form get no fields from this method.
                if (!cardIdea.registrationRequiresSecurityForm()) {
                    Field[] fields = cardIdea.getFields();

                    for (Field field : fields) {
                        addField(card, field);
                    }
                }
            }
        }

        // getOr with an empty default covers a stored empty string, so the label shows only for a
        // non-empty account id.
        boolean showlabel = mPrefs.accountid().get()!= null && !mPrefs.accountid().getOr("").isEmpty();
        // Add a label field if we have a user
        if (showlabel) {
            TextView tv = new TextView(new ContextThemeWrapper(this, R.style.FormLabel));

            TextView et = createField( "label", "Label" );
            if (card!= null && card.getLabel() != null) {
                et.setText( card.getLabel() );
            } else if (!isInEditMode() && getIntent().getStringExtra ("defaultlabel") != null) {
                et.setText(getIntent().getStringExtra ("defaultlabel"));
            }
            tv.setText( "Label" );
            vgForm.addView(tv);
            vgForm.addView(et);
            editText.add (et);
        }

        // With no fields there is nothing to focus or mark as last.
        if (editText.size() == 0) return;

        TextView lastField = this.editText.get( this.editText.size() - 1 );

        // An input type of 0 or a tag starting with date on the last field makes the save button
        // focusable; any other EditText is marked as the last field instead. Every tracked input
        // has a tag, so getTag is not null here.
        if ( lastField.getInputType() == 0 || lastField.getTag().toString().startsWith( "date" )  ) {
            btSave.setFocusable( true );
        } else if ( this.editText.get( this.editText.size() - 1 ) instanceof EditText ) {
            EditText et = (EditText) this.editText.get( this.editText.size() - 1 );
            setIsLastFormField(et);
        }

        // focus on first
        reallyRequestFocus(this.editText.get(0));
    }

    /**
     * Add field by fixed counter position
     * @param fieldcounter position of the field, which determines its name
     * @return the field object
     */
    private EditText addField( int fieldcounter ) {
        EditText et;
        // Position sets the name: 0 is ownerName, 1 dateOfExpiration, 2 field3, and 3 falls to the
        // default as field4.
        switch(fieldcounter) {
            case 0:
                et = createField( "ownerName", "" );
                break;
            case 1:
                et = createField( "dateOfExpiration" , "" );
                break;
            case 2:
                et = createField( "field3", "" );
                break;
            default:
                et = createField( "field" + (fieldcounter + 1), "" );
        }
        // Replaces createField's plain text type so the keyboard capitalises sentences.
        et.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
        vgForm.addView( et );
        this.editText.add( et );
        return et;
    }

    private void addField(Card card, Field field) {

        // Inactive fields are skipped and never reach editText, so validate never sends them.
        if (!field.isActive) return;

        // Barcode fields are not shown
        if (field.name.equals("barcode")) {
            return;
        }

        if (isInEditMode() && field.name.equals("barcode")) {
            TextView tv = new TextView(new ContextThemeWrapper(this, R.style.FormLabel));
            tv.setText (R.string.wizard_bt_scan);
            vgForm.addView (tv);

            mScanButton = new Button(this);
            mScanButton.setTag (field.name);
            mScanButton.setLines(1);
            mScanButton.setMaxLines(1);
            vgForm.addView(mScanButton);
            editText.add (mScanButton);
            mScanButton.setText(field.value);

            mScanButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    startBarcodeScan();
                }
            });
            return;
        }

        int inputType = field.getInputType();

        TextView tv = new TextView(new ContextThemeWrapper(this, R.style.FormLabel));
        tv.setText (field.caption +":");
        vgForm.addView (tv);

        TextView et = createField( field.name, field.caption );

        if (card!= null) {
            String value = card.getFieldValue(field);

            // A stored date is parsed with parseDate and, failing that, parsePrettyDate, then
            // shown in pretty format; a value neither can parse is shown as stored.
            if (inputType == InputType.TYPE_DATETIME_VARIATION_DATE)
            {
                Date dt = PasNL.parseDate (value);
                if (dt == null || dt.getYear() < 1900) {
                    dt = PasNL.parsePrettyDate (value);
                }
                if (dt != null)
                    value = PasNL.prettyPrintDate (dt);
            }

            // A null membership value falls back to the card's membership.
            if ("membership".equals(field.name) && value == null) {
                value = card.getMembership();
            }

            et.setText (value);
        }
        // The date variation is combined with TYPE_CLASS_DATETIME for a date keyboard; other input
        // types are used as they are.
        et.setInputType(inputType == InputType.TYPE_DATETIME_VARIATION_DATE ? InputType.TYPE_CLASS_DATETIME | inputType : inputType);

        vgForm.addView(et);
        editText.add (et);
    }

    private void startBarcodeScan() {
        // A runtime camera permission is needed only from API 23; older versions start the scanner
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            Intent i = new Intent(this, ScanActivity_.class);
            // The barcode_type extra from this screen's intent is forwarded to the scanner.
            if (getIntent().hasExtra("barcode_type")) {
                i.putExtra("barcode_type", getIntent().getStringExtra("barcode_type"));
            }
            startActivityForResult(i, REQUEST_SCAN);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults, as when the request is cancelled, counts as a denial and
            // shows a long toast instead.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startBarcodeScan();
            } else {
                Toast.makeText(this, "Helaas, de camera kan niet worden gebruikt.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Helper function for creating an edit field
     * @param fieldname name of the field, stored as the tag
     * @param caption caption of the edittext
     * @return the field object itself
     */
    public EditText createField( String fieldname, String caption ) {
        // Every field is single-line with a Next action, and its tag is the name validate sends
        // with its value.
        EditText et = new EditText( this );
        et.setTag( fieldname );
        et.setHint( caption );
        et.setLines(1);
        et.setMaxLines(1);
        et.setInputType( InputType.TYPE_CLASS_TEXT );
        et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        et.setFocusableInTouchMode(true);

        return et;
    }

    /**
     * When the user clicks the submit button, collect the field values
     * and submit them (edit mode updates the existing card)
     */
    protected void validate() {
        // Both arrays are sized to every tracked input, the Label field included.
        String[] fieldnames = new String[editText.size()];
        String[] values = new String[editText.size()];
        String label = null;

        int num = 0;

        for ( TextView s : editText ) {

            fieldnames[num] = (String) s.getTag();

            // The label is kept apart from values; because num is not advanced, the Label slot
            // keeps the name label with a null value unless a later field overwrites it.
            if (fieldnames[num].equals ("label")) {
                label = s.getText().toString().trim();
                continue;
            }

            values[num] = s.getText().toString().trim();

            CardIdea cardIdea = getCardIdea();

            // Date fields are converted only when a card idea exists: dots and slashes become
            // dashes, so dd.mm.yyyy is parsed as dd-mm-yyyy and then formatted for the API.
            if (fieldnames[num].startsWith ("date") && cardIdea != null)
            {
                Date dt = null;
                if(!values[num].isEmpty()){
                    dt = PasNL.parsePrettyDate (values[num].replace('.', '-').replace('/', '-'));
                }

                if (dt != null)
                {
                    values[num] = PasNL.formatForApi(dt);
                } else {
                    // An empty or unparseable date is sent as an empty string.
                    values[num] = "";
                }
            }
            num++;
        }

        if (isInEditMode()) {
            Card card = getCard();

            if (fieldnames.length > 0) {
                setBusy(true);
                btSave.setEnabled(false);

                Field fields[] = new Field[fieldnames.length];

                Field origfields[] = card.getFields();

                // Names match case-insensitively, so the card's fields missing from the form keep
                // their old values and null entries are skipped.
                for (int j = 0; j < origfields.length; j++) {
                    for (int i = 0; i < fieldnames.length; i++) {
                        if (origfields[j] != null && origfields[j].name.equalsIgnoreCase(fieldnames[i])) {
                            origfields[j].value = values[i];
                        }
                    }
                }

                card.setFieldsFromArray(origfields);
                card.setLabel(label);

                // In the generated subclass this runs on a background thread and returns at once.
                submit(card, fields);

            } else {
                // With nothing to send the edit ends right away.
                editFinished();
            }

        } else {

            // Without a connection nothing is sent and the screen stays as it is.
            if (PasNL.hasConnection(this, false)) {
                // The collected arrays and label are stored as extras on this activity's intent
                // before submit(false) is called.
                getIntent().putExtra("fields", fieldnames);
                getIntent().putExtra("field_values", values);
                getIntent().putExtra("label", label);

                setBusy(true);
                submit (false);
            }
        }
    }

    /**
     * Left empty, so next does nothing on this screen.
     */
    @Override
    protected void next()
    {}
}
