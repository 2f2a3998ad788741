/*
 * Wizard step that asks the user to scan a card's barcode with the camera before moving on. A scan
 * first makes sure the camera permission is granted, then opens ScanActivity_ for a result,
 * passing through any barcode_type extra; that result picks either WizardManualScanActivity_ or
 * WizardPostScanActivity_. For unclassified cards a yes/no choice replaces the scan button, where
 * no goes straight to WizardFormActivity_. mHasBarcode records whether the scan path was chosen,
 * so that cancelling the next step reopens the scanner.
 */
package com.dalmevik.pasnl.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmevik.pasnl.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;

public class WizardPreScanActivity extends AbstractWizardActivity {

    /**
     * The two request codes must differ from each other and from REQUEST_NEXT, since
     * onActivityResult tells the returning screens apart by them alone.
     */
    private static final int REQUEST_SCAN = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;
    /**
     * Set to true when a scan is launched and to false by bt_no.
     */
    private boolean mHasBarcode = false;

    @ViewById
    protected Button btScan;
    @ViewById
    protected TextView tvInfoCardScan;
    @ViewById
    protected LinearLayout llUnclassified;


    @Click
    protected void bt_scan() {
        // Below Android 6.0 the permission is granted at install time, so only newer versions need
        // the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);

        } else {
            // Set before launching so that a later cancel of the next step knows to reopen the
            // scanner.
            mHasBarcode = true;
            Intent intent = new Intent(this, ScanActivity_.class);
            if (getIntent().hasExtra("barcode_type")) {
                intent.putExtra("barcode_type", getIntent().getStringExtra("barcode_type"));
            }
            startActivityForResult(intent, REQUEST_SCAN);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array, as when the prompt is interrupted, is treated as a
            // denial and only shows a long toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The second call passes the permission check and opens the scanner.
                bt_scan();
            } else {
                Toast.makeText(this, "Helaas, de camera kan niet worden gebruikt.", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    protected void next() {
        // not done here
    }

    @Click
    protected void bt_yes() {
        bt_scan();
    }

    @Click
    protected void bt_no() {
        mHasBarcode = false;
        startNextActivity(new Intent(this, WizardFormActivity_.class));
    }

    @AfterViews
    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        if (getCardIdea() != null) {
            tvInfoCardScan.setText(getCardIdea().getDescriptionForWizard(this));
        } else {
            tvInfoCardScan.setText(getString(R.string.wizard_description_prescan_unclassified));
        }

        // The two views are shown exclusively: unclassified cards get the yes/no row, all others
        // the scan button.
        llUnclassified.setVisibility(isUnclassified() ? View.VISIBLE : View.GONE);
        btScan.setVisibility(isUnclassified() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK) {
            String barcode = data.getStringExtra("barcode");
            // The value failed from ScanActivity_ marks a scan without a usable code and leads to
            // WizardManualScanActivity_ instead of the post-scan step.
            if (barcode.equals("failed")) {
                startNextActivity(new Intent(this, WizardManualScanActivity_.class));
            } else {
                // The type reported by the scanner is forwarded along with the code, so the next
                // step receives both.
                String barcodeType = data.getStringExtra("barcode_type");
                Intent intent = new Intent(this, WizardPostScanActivity_.class);
                intent.putExtra("barcode", barcode);
                intent.putExtra("barcode_type", barcodeType);
                startNextActivity(intent);
            }
        } else if (mHasBarcode && requestCode == REQUEST_NEXT && resultCode == RESULT_CANCELED) {
            bt_scan();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getStep() {
        // The progress counter shows this screen as step 3 for unclassified cards and step 1 for
        // all others.
        return isUnclassified() ? 3 : 1;
    }

    @Override
    protected int getMaxStep() {
        return getRealMaxStep();
    }

}
