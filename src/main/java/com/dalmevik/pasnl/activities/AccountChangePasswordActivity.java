/*
 * Lets a user change the account password from three fields: current, new and confirm. A click
 * checks that all three are filled, that new and confirm match and that the new one has a valid
 * length, then changePassword sends MD5 hashes of the current and new passwords with the account
 * id through mApi. done either shows the server's error or saves the new password's hash in
 * SecurePrefs and shows a confirmation whose OK button closes the screen. The label and field
 * arrays pair up by index and are filled in onAfterViews, so the click handler depends on the
 * views having been bound.
 */
package com.dalmevik.pasnl.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.SecurePrefs;
import com.dalmevik.pasnl.Validator;
import com.dalmevik.pasnl.api.AccountUpdatePassword;
import com.dalmevik.pasnl.api.SuccessResponse;

public class AccountChangePasswordActivity extends AbstractAccountActivity {

    /**
     * Index i here pairs with index i of tvArray: 0 is the current password, 1 the new one, 2 the
     * confirmation.
     */
    private EditText[] etArray = new EditText[3];

    private TextView[] tvArray = new TextView[3];

    protected TextView tvCurrentPassword;

    protected TextView tvNewPassword;

    protected TextView tvNewPasswordConfirm;

    protected EditText etCurrentPassword;

    protected EditText etNewPassword;

    protected EditText etNewPasswordConfirm;

    protected Button btChangePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        // Filled after the views are bound, so the arrays hold the bound views; filling them
        // earlier would store nulls.
        tvArray[0] = tvCurrentPassword;
        tvArray[1] = tvNewPassword;
        tvArray[2] = tvNewPasswordConfirm;

        etArray[0] = etCurrentPassword;
        etArray[1] = etNewPassword;
        etArray[2] = etNewPasswordConfirm;
    }

    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);
        // Disabling the button while busy keeps a second request from being sent before done
        // arrives.
        btChangePassword.setEnabled(!busy);
    }

    protected void onCreateAccountClicked() {
        boolean field1 = true;

        // Every field is checked so each empty one is highlighted, not just the first; for example
        // current filled, new empty and confirm filled gives black, red, black and leaves field1
        // false.
        for (int i = 0; i < tvArray.length; i++) {
            final int color = etArray[i].getText().toString().length() == 0 ? Color.RED : Color.BLACK;
            final boolean notEmpty = etArray[i].getText().toString().length() == 0 ? false : true;
            field1 = field1 && notEmpty;
            tvArray[i].setTextColor(color);
        }

        if (!field1) {
            return;
        }

        // Checks run in a fixed order (match, then length, then connection); each failure shows a
        // single dialog and stops.
        if (!Validator.passwordsAreEqual(etNewPassword.getText().toString(), etNewPasswordConfirm.getText().toString())) {
            // Passwords not equal
            new AlertDialog.Builder(AccountChangePasswordActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.account_password_not_equal)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
            return;
        }

        if (Validator.passwordHasInvalidLength(etNewPassword.getText().toString())) {
            // Password length invalid
            new AlertDialog.Builder(AccountChangePasswordActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.account_password_invalid_length)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
            return;
        }

        if (PasNL.hasConnection(this, false)) {
            setBusy(true);
            changePassword();
        }
    }

    @Override
    protected void done(final boolean success, final String message, final String update) {
        setBusy(false);
        // A message or update string counts as failure even when success is true, so nothing is
        // saved locally in that case.
        if (!success || message != null || update != null) {
            new AlertDialog.Builder(AccountChangePasswordActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(Validator.parseErrorMessage(message, this))
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
            return;
        }

        // Change new password locally
        SecurePrefs credPrefs = new SecurePrefs(this, "credits", mPrefs.email().get(), true);
        credPrefs.put("credits", PasNL.md5(etNewPassword.getText().toString()));

        new AlertDialog.Builder(AccountChangePasswordActivity.this)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.dialog_account_password_changed))
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Close the activity
                        AccountChangePasswordActivity.this.finish();
                    }
                })
                .show();
    }

    protected void changePassword() {
        try {
            // Both passwords go out hashed with PasNL.md5, together with the stored accountid.
            SuccessResponse response = mApi.updatePassword(new AccountUpdatePassword(PasNL.md5(etCurrentPassword.getText().toString()),
                    PasNL.md5(etNewPassword.getText().toString()), mPrefs.accountid().get()));
            if (response.success) {
                Log.i("pasnl", "Password changed");
            }
            // The server's message goes to done, which treats any non-null message as a failure.
            done(response.success, response.message, null);
        }
        catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
            // Any exception from the request is reported through done with a local error string.
            done(false, getString(R.string.error_account_change_password), null);
        }
    }
}
