/*
 * Instruction screen whose done button saves the checkbox state into preferences and closes.
 */
package com.dalmevik.pasnl.activities;

import android.widget.Button;
import android.widget.CheckBox;

public class BarcodeBoostActivity extends PasNLActivity
{
    protected Button btDone;
    protected CheckBox cbVisibility;

    protected void onDoneClicked()
    {
        // Needs cbVisibility bound; a checked box stores true.
        mPrefs.showInstructions().put(cbVisibility.isChecked());
        finish();
    }

    @Override
    protected void onAfterViews()
    {
        super.onAfterViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
