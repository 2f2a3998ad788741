/*
 * Offers a user without a linked account three choices: create one, connect an existing one, or
 * skip. It closes with RESULT_OK once either account screen reports success. Both account buttons
 * refuse to go on while the app version is marked out of date.
 */
package com.dalmevik.pasnl.activities;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import com.dalmevik.pasnl.R;

public class AccountNotificationActivity
        extends AbstractAccountActivity
{

    /**
     * One request code shared by the create and connect screens, since onActivityResult treats
     * both outcomes the same way.
     */
    private static final int REQUEST_SYNC = 10;


    protected Button btConnectAccount;
    protected Button btCreateAccount;
    protected Button btSkip;
    protected CheckBox cbDontShow;

    protected void onCreateAccountPressed() {
        // The flag is read from preferences at click time, so a version flagged outdated after
        // this screen opened still blocks.
        if (mPrefs.versionNotUpToDate().get()) {
            // Outdated app version: ask the user to update first
            showUpdateDialog(R.string.update_title_action, R.string.update_message_action, R.string.cancel);
        } else {
            if (!continueSynchronizing(false))
                startActivityForResult(new Intent(this, AccountCreateActivity_.class), REQUEST_SYNC);
        }
    }

    protected void onConnectAccountPressed() {
        if (mPrefs.versionNotUpToDate().get()) {
            // Outdated app version: ask the user to update first
            showUpdateDialog(R.string.update_title_action, R.string.update_message_action, R.string.cancel);
        } else {
            if (!continueSynchronizing(false))
                startActivityForResult(new Intent(this, AccountConnectActivity_.class), REQUEST_SYNC);
        }
    }

    protected void onSkipPressed() {
        mPrefs.skippedAccount().put(true);
        // Stores the checkbox state. Finishing without setResult leaves the caller with
        // RESULT_CANCELED, unlike the account paths.
        mPrefs.skipNotification()
              .put(cbDontShow.isChecked());
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, including the user backing out of the account screen, leaves this
        // screen open so they can choose again.
        if (requestCode == REQUEST_SYNC && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }

    }
}
