/*
 * First of three wizard steps for adding a card: it shows the chosen card idea's description and
 * routes the user on according to what that card needs. Applying leads to confirmation, a
 * pre-registration form or a web form. Registering leads to a barcode pre-scan, a field form or a
 * login screen, carrying the card's id, name and logo. Scanning opens the scanner after making
 * sure the camera permission is held.
 */
package com.dalmevik.pasnl.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.CardIdea;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class WizardCardChooseActivity extends AbstractWizardActivity {

    /**
     * Request codes; the permission code is the one matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_SCAN = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    @ViewById(R.id.tv_info_large)
    protected TextView tvInfoLarge;

    protected void bt_apply() {
        // Does nothing when offline; if the card idea matches none of the three appliance kinds,
        // the tap has no effect either.
        if (PasNL.hasConnection(this, false)) {
            CardIdea cardIdea = getCardIdea();

            if (cardIdea.applianceRequiresNothing()) {
                Intent intent = new Intent(this, WizardConfirmActivity_.class);
                intent.putExtra("id", cardIdea.getId());
                intent.putExtra(WizardConfirmActivity.USE_CARD_APPLY, true);
                startNextActivity(intent);
            } else if (cardIdea.applianceRequiresForm()) {
                Intent intent = new Intent(this, WizardPreRegisterActivity_.class);
                intent.putExtra("apply_form", true);
                intent.putExtra("id", cardIdea.getId());
                startNextActivity(intent);
            } else if (cardIdea.applianceRequiresWebform()) {
                openUrlToApply();
            }
        }
    }

    protected void bt_scan() {
        // From API 23 the camera permission is requested first and the method returns;
        // onRequestPermissionsResult calls it again once the permission is granted, so the scanner
        // starts on that second pass.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
            return;
        }
        Intent intent = new Intent(this, ScanActivity_.class);
        // Forwards the barcode type extra this screen received, if it has one.
        if (getIntent().hasExtra("barcode_type")) {
            intent.putExtra("barcode_type", getIntent().getStringExtra("barcode_type"));
        }
        startActivityForResult(intent, REQUEST_SCAN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result array, which Android delivers when the request is interrupted, is
            // treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bt_scan();
            } else{
                Toast.makeText(this, "Helaas, de camera kan niet worden gebruikt.", Toast.LENGTH_LONG).show();
            }
        }
    }

    protected void bt_register() {
        CardIdea cardIdea = getCardIdea();
        Intent intent = null;
        // The checks run in order and the first match wins. Three cases share the pre-scan screen
        // and pass the barcode type, the security-form-only case goes to login, and an unmatched
        // idea shows an error dialog and leaves intent null.
        if (cardIdea.registrationRequiresOnlyBarcode()) {
            intent = new Intent(this, WizardPreScanActivity_.class);
            intent.putExtra("barcode_type", cardIdea.getBarcodeType());
        } else if (cardIdea.registrationRequiresOnlyFields()) {
            intent = new Intent(this, WizardFormActivity_.class);
        } else if (cardIdea.registrationRequiresBarcodeAndFields()) {
            intent = new Intent(this, WizardPreScanActivity_.class);
            intent.putExtra("barcode_type", cardIdea.getBarcodeType());
        } else if (cardIdea.registrationRequiresBarcodeAndSecurityForm()) {
            intent = new Intent(this, WizardPreScanActivity_.class);
            intent.putExtra("barcode_type", cardIdea.getBarcodeType());
        } else if (cardIdea.registrationRequiresSecurityForm()) {
            intent = new Intent(this, WizardLoginActivity_.class);
        } else {
            showNeutralDialog(R.string.app_name, R.string.wizard_error);
        }

        // Only a chosen screen gets the common extras and is started.
        if (intent != null) {
            intent.putExtra("id", cardIdea.getId());
            intent.putExtra("name", cardIdea.getTitle());
            intent.putExtra("logo", cardIdea.getLogoUri());
            startNextActivity(intent);
        }
    }

    @Override
    protected int getMaxStep() {
        // Together with getStep, this places the screen at step 1 of 3.
        return 3;
    }

    @Override
    protected int getStep() {
        return 1;
    }

    @Override
    protected boolean hasFooter() {
        return false;
    }

    protected boolean hasHeader() {
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    protected void onAfterViews() {
        super.onAfterViews();
        // Runs after super.onAfterViews so the base views are set up first; the text is the card
        // idea's wizard description.
        tvInfoLarge.setText(getCardIdea().getDescriptionForWizard(this));
    }

    protected void done(String message, long refreshedId, long newCardId) { super.done(message, refreshedId, newCardId); }
    /**
     * No action; this screen moves on only through its button handlers.
     */
    protected void next() {}
}
