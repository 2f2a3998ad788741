package com.dalmevik.pasnl.activities;

/**
 * The card form opened from a card's screen to edit it. It is WizardFormActivity itself: the
 * "edit_mode" extra puts the wizard in edit mode (AbstractWizardActivity.isInEditMode).
 */
public class WizardEditActivity extends WizardFormActivity {
}
