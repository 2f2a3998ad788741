/*
 * Final wizard step: it shows the card description, hides the opt-in checkbox and the footer, and
 * on save applies for a new card or submits, but only when a connection is available. The step and
 * the maximum step are equal, so progress reads as complete.
 */
package com.dalmevik.pasnl.activities;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;

public class WizardConfirmActivity extends AbstractWizardActivity {

    public static String USE_CARD_APPLY = "USE_CARD_APPLY";

    protected Button btSave;
    protected CheckBox cbSpam;
    protected TextView tvInfo;


    private boolean hadError = false;


    /**
     * Does nothing without a connection. Otherwise it clears the error flag, locks the controls,
     * then calls cardApply(null, null) when a new card can be added, or else submit with the
     * checkbox state.
     */
    protected void bt_save() {
        if (PasNL.hasConnection(this, false)) {
            hadError = false;
            setBusy(true);
            if (getCardIdea().canAddNewCard())
                cardApply(null, null);
            else submit(cbSpam.isChecked());
        }
    }


    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        cbSpam.setVisibility(View.GONE);
        findViewById(R.id.vg_foot).setVisibility(View.GONE);

        // Only the presence of the extra matters; its value is never read.
        if (getIntent().hasExtra(USE_CARD_APPLY)) {
            btSave.setText(getString(R.string.btn_card_apply));
            setTitle(getString(R.string.btn_card_apply));
        }

        tvInfo.setText(getCardIdea().getDescriptionForWizard(this));
    }

    @Override
    protected void next() {

    }

    @Override
    protected void done(String error, long cardId, long openCardId) {
        // Busy is cleared in every case; the base done runs only while hadError is false.
        setBusy(false);
        if (hadError == false) {
            super.done(error, cardId, openCardId);
        }

    }

    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);

        btSave.setEnabled(!busy);
        cbSpam.setEnabled(!busy);
    }

    @Override
    protected int getStep() {
        return getMaxStep();
    }

    @Override
    protected int getMaxStep() {
        // For example, an unclassified card shows step 5 of 5, and any other card shows step 3 of
        // 3.
        return isUnclassified() ? 5 : 3;
    }

}
