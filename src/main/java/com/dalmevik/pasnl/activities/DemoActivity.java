/*
 * Screen with two actions: one opens the terms and conditions on top, the other opens the
 * instructions and closes this screen.
 */
package com.dalmevik.pasnl.activities;

import android.content.Intent;

public class DemoActivity extends PasNLActivity {

    public void termsAndConditions() {
        startActivity(new Intent(this, TermsAndConditionsActivity_.class));
    }

    public void startInstructions() {
        startActivity(new Intent(this, InstructionActivity_.class));
        finish();
    }

}
