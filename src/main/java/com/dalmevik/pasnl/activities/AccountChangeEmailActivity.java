/*
 * Lets a connected user enter a new email address, validates it, sends it through mApi and, once
 * the server accepts it, stores it as the pending address and opens the activation screen with a
 * newEmail extra. changeEmail reports back through done, which either shows the server's error or
 * starts activation, and an OK result from activation closes this screen with RESULT_OK. If a
 * pending address is already stored when the screen opens, it goes straight to activation.
 */
package com.dalmevik.pasnl.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.Validator;
import com.dalmevik.pasnl.api.AccountUpdateEmail;
import com.dalmevik.pasnl.api.SuccessResponse;

public class AccountChangeEmailActivity extends AbstractAccountActivity {

    private static final int REQUEST_ACTIVATE_NEW_EMAIL = 2;

    protected TextView tvNewEmail;

    protected EditText etNewEmail;

    protected Button btChangeEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty stored newEmail means a change was accepted but not yet activated, so
        // activation is opened at once instead of asking again.
        if (getPasNL().accountIsConnected() && !TextUtils.isEmpty(mPrefs.newEmail().get())) {
            Intent intent = new Intent(this, AccountActivateActivity_.class);
            intent.putExtra("newEmail", true);
            startActivityForResult(intent, REQUEST_ACTIVATE_NEW_EMAIL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clear possible entered data
        etNewEmail.setText(mPrefs.newEmail().get());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the activation screen closes this one and passes RESULT_OK up;
        // any other result leaves the form open.
        if (requestCode == REQUEST_ACTIVATE_NEW_EMAIL && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);
        // Disabling the button while busy keeps a second request from being sent before done
        // arrives.
        btChangeEmail.setEnabled(!busy);
    }

    protected void onChangeEmailClicked() {
        // An empty field turns its label red and stops the click here; a filled one resets the
        // label to black.
        int color1 = (etNewEmail.getText().toString().length() == 0) ? Color.RED : Color.BLACK;
        boolean field1 = (etNewEmail.getText().toString().length() != 0);

        tvNewEmail.setTextColor(color1);

        if (!field1) {
            return;
        }

        // The format check only runs once the field is non-empty; connectivity is checked last.
        if (!Validator.emailIsValid(etNewEmail.getText().toString())) {
            // Email is invalid
            new AlertDialog.Builder(AccountChangeEmailActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.account_email_invalid)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
            return;
        }

        if (PasNL.hasConnection(this, false)) {
            // Busy is set before the request so the button is already off while it is out.
            setBusy(true);
            changeEmail();
        }
    }

    @Override
    protected void done(final boolean success, final String message, final String update) {
        setBusy(false);
        // A message or update string counts as failure even when success is true, so a successful
        // response that carries a message is shown as an error dialog and activation is not
        // started.
        if (!success || message != null || update != null) {
            new AlertDialog.Builder(AccountChangeEmailActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(Validator.parseErrorMessage(message, this))
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        }
        else {
            Intent intent = new Intent(this, AccountActivateActivity_.class);
            intent.putExtra("newEmail", true);
            startActivityForResult(intent, REQUEST_ACTIVATE_NEW_EMAIL);
        }
    }

    protected void changeEmail() {
        try {
            SuccessResponse response = mApi.updateEmail(new AccountUpdateEmail(etNewEmail.getText().toString(),
                    mPrefs.accountid().get()));
            if (response.success) {
                Log.i("pasnl", "Email changed");
                // The address is stored only on success, and that stored value is what makes
                // onCreate jump to activation next time.
                mPrefs.newEmail().put(etNewEmail.getText().toString());
            }
            done(response.success, response.message, null);
        }
        catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
            // Any exception from the request or its response is reported through done with a local
            // error string.
            done(false, getString(R.string.error_account_change_email), null);
        }
    }
}
