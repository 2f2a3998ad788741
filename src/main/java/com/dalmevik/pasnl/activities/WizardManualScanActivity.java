/*
 * Manual barcode entry step of the card wizard. The typed code is checked in validate, which
 * builds a Barcode from the intent's barcode type or the card idea's type, rejects empty or
 * invalid input, then either starts a background card check, opens the form step, or submits
 * directly. The bt_prev button opens the camera scanner after any needed runtime permission, and a
 * successful scan is passed on to the post-scan step.
 */
package com.dalmevik.pasnl.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.scanner.Barcode;
import com.google.zxing.BarcodeFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;

public class WizardManualScanActivity
        extends AbstractWizardActivity
{

    /**
     * Request codes for the permission prompt and the scanner activity; they must differ because
     * both results are matched by code.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 2;
    private static final int SCAN_REQUEST = 7;

    @ViewById
    protected Button btSave;

    @ViewById
    protected Button btPrev;

    @ViewById
    protected EditText etBarcode;


    /**
     * Advancing is left to bt_save, which goes through validate.
     */
    @Override
    protected void next()
    {
        // ignore
    }

    @Click
    protected void bt_save()
    {
        validate();
    }

    @Click
    protected void bt_prev()
    {
        // Get permission from user
        if ((Build.VERSION.SDK_INT >= 23)) {
            // On API 23+ the camera needs a runtime grant; the method returns and
            // onRequestPermissionsResult calls it again if the grant arrives.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                return;
            }
        }

        Intent intent = new Intent(this, ScanActivity_.class);
        // Passes the wizard's barcode type on to the scanner when one was given.
        if (getIntent().hasExtra("barcode_type")) {
            intent.putExtra("barcode_type", getIntent().getStringExtra("barcode_type"));
        }

        startActivityForResult(intent, SCAN_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // grantResults can be empty if the permission dialog was interrupted, which is treated
            // as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bt_prev();
            } else {
                Toast.makeText(this, "Helaas, de camera kan niet worden gebruikt.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @AfterViews
    @Override
    protected void onAfterViews()
    {
        super.onAfterViews();
        reallyRequestFocus(etBarcode);
        // The save button is made the next-step button only before the last step.
        if (getRealStep() < getRealMaxStep()) {
            setNextStepButton(btSave);
        }
        setIsLastFormField(etBarcode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item selection sets result code -2 before the parent handles the item.
        setResult(-2);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The literal "failed" from the scanner means no code was read, and the step stays put.
        if (requestCode == SCAN_REQUEST && resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("barcode");
            if (!barcode.equals("failed")) {
                String barcodeType = data.getStringExtra("barcode_type");
                Intent intent = new Intent(this, WizardPostScanActivity_.class);
                intent.putExtra("barcode", barcode);
                intent.putExtra("barcode_type", barcodeType);
                startNextActivity(intent);
            }
        }
        // Runs for every request, including a handled scan, so parent handling is not skipped.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);
        // Both buttons are disabled while busy, so a second scan or save cannot start during a
        // pending request.
        btPrev.setEnabled(!busy);
        btSave.setEnabled(!busy);
    }

    @Override
    protected int getStep()
    {
        // Unclassified cards sit at step 3, others at step 2.
        return isUnclassified() ? 3 : 2;
    }

    @Override
    protected int getMaxStep()
    {
        return getRealMaxStep();
    }

    protected void validate()
    {
        boolean mayRegister = true;
        CardIdea cardIdea = null;
        Barcode barcode;

        String value = etBarcode.getText().toString().trim();
        if (isUnclassified()) {
            String codeType = getIntent().getStringExtra("barcode_type");
            // Without a type in the intent, the code is treated as CODE_128.
            if (codeType == null) {
                codeType = BarcodeFormat.CODE_128.toString();
            }
            barcode = new Barcode(value, codeType, null);
        } else {
            cardIdea = getCardIdea();
            barcode = new Barcode(value, cardIdea.getBarcodeType(), null);
        }

        // The Barcode is built before this check, but empty input still stops here with a toast.
        if (value == null || value.length() == 0) {
            Toast.makeText(this, R.string.error_empty_barcode, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!barcode.validate()) {
            Toast.makeText(this, R.string.error_invalid_barcode, Toast.LENGTH_SHORT).show();
            return;
        }

        // Counts as having an account only when the stored account id is present and non-empty.
        boolean hasSomeAccount = mPrefs.accountid().get() != null && !mPrefs.accountid().getOr("").isEmpty();

        // With no id extra (-1) registration is always allowed; otherwise the card idea is
        // reloaded by id, replacing any from the classified branch.
        long cardifeaId = getIntent().getLongExtra("id", -1);
        if (cardifeaId == -1) {
            mayRegister = true;
        } else {
            cardIdea = CardIdea.getCardIdea(this, cardifeaId);
            mayRegister = cardIdea.registrationRequiresBarcodeAndFields();
        }

        // The card check runs in the background and opens the next page itself once the number is
        // checked.
        if (cardIdea != null && cardIdea.hasBarcodeAndValidation()) {
            setBusy(true);
            cardCheck(barcode.getCode(), cardIdea.getId().intValue());
            return;
        }

        // Example: no id extra gives mayRegister true, so the form opens; with an id whose card
        // idea does not require barcode and fields, and no stored account, the code is submitted
        // directly.
        if (mayRegister || hasSomeAccount) {
            // Go to next form activity
            Intent intent = new Intent(this, WizardFormActivity_.class);
            intent.putExtra("barcode", barcode.getCode());
            if (cardIdea != null) {
                intent.putExtra("defaultlabel", cardIdea.getDefaultLabel());
            }
            startNextActivity(intent);
        } else {
            // Submit directly without the form step
            getIntent().putExtra("barcode", etBarcode.getText().toString().trim());
            setBusy(true);
            submit(false);
        }
    }

}
