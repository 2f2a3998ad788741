/*
 * Last wizard step for a temporary card: it shows the card idea's wizard description, and its add
 * button either submits or applies, disabling the button while busy.
 */
package com.dalmevik.pasnl.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

public class WizardTemporaryActivity extends AbstractWizardActivity {

    protected TextView tvInfoTemporaryCard;
    protected Button btAdd;

    protected void bt_add() {
        next();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Result code 1 is set at creation, so a finish with no other setResult returns 1.
        setResult(1);
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        tvInfoTemporaryCard.setText(getCardIdea().getDescriptionForWizard(this));

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);

        btAdd.setEnabled(!busy);
    }

    @Override
    protected void next() {
        String barcode = getIntent().getStringExtra("barcode");
        setBusy(true);

        // With a barcode extra, for example "123", it calls submit(false); without one it calls
        // cardApply(null, null).
        if (barcode != null) {
            submit(false);
        } else {
            cardApply(null, null);
        }
    }

    @Override
    protected int getMaxStep() {
        // Step and maximum are both 3, so this screen is the final step.
        return 3;
    }

    @Override
    protected int getStep() {
        return 3;
    }

    // Override methods of AbstractWizardActivity:
    @Override
    protected boolean hasHeader() {
        return true;
    }
}
