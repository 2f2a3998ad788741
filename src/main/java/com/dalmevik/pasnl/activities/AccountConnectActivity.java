/*
 * Connects an existing account to this device using an email and a password. A click checks that
 * the app is up to date and that no synchronization has to continue, then checks that both fields
 * are filled and starts redeeming locally redeemed coupons. doneRedeeming then calls
 * connectAccount, which sends the device id, the email and an MD5 hash of the password to the API
 * and stores the account on success. done either opens AccountSynchronizeActivity_ for a result or
 * shows an error; an "already connected" error offers updateAccountDevice instead. When
 * synchronizing returns OK, this screen finishes with RESULT_OK.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.SecurePrefs;
import com.dalmevik.pasnl.Validator;
import com.dalmevik.pasnl.api.AccountConnectRequest;
import com.dalmevik.pasnl.api.AccountConnectResponse;

/**
 * Activity that lets a user connect an existing account to this device.
 * After a successful connection the account data is synchronized.
 */
public class AccountConnectActivity extends AbstractAccountActivity {
    /**
     * Request code for the synchronization screen; onActivityResult reacts only to this value.
     */
    private static final int REQUEST_SYNC = 10;

    // EditTexts
    protected EditText etEmail;

    protected EditText etPassword;

   // Buttons
   protected Button btConnectAccount;

    // TextViews
    protected TextView tvEmail;
    protected TextView tvPassword;
    protected TextView tvForgotPassword;

    /**
     * Parallel arrays filled in onAfterViews: index 0 holds the email views and index 1 the
     * password views, so each label shares an index with its input.
     */
    private final EditText[] etArray = new EditText[2];
    private final TextView[] tvArray = new TextView[2];

    protected void onClickDisconnectInfo() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://account.cardapp.example/")));
    }

    protected void onForgotPasswordClicked() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://account.cardapp.example/reset")));
    }

    protected void onConnectAccountClicked() {
        // An outdated app version may not connect an account
        if (mPrefs.versionNotUpToDate().get()) {
            showUpdateDialog(R.string.update_title_action, R.string.update_message_action, R.string.cancel);
            return;
        } else if (continueSynchronizing(false)) {
            // When continueSynchronizing(false) returns true, the click ends here without
            // validating or connecting.
            return;
        }

        boolean allEntriesFilled = true;

        // An empty input turns its label red and a filled one resets it to black, so old marks
        // clear on the next attempt. For example, a filled email and an empty password give black,
        // then red, and the method stops.
        for (int i = 0; i < tvArray.length; i++) {
            int color = Color.BLACK;
            if (etArray[i].getText().toString().length() == 0) {
                color = Color.RED;
                allEntriesFilled = false;
            }
            tvArray[i].setTextColor(color);
        }
        if (!allEntriesFilled) {
            return;
        }

        // Without a connection nothing more happens. With one, the button is disabled through
        // setBusy and coupon redemption starts.
        if (PasNL.hasConnection(this, false)) {
            setBusy(true);
            redeemAllLocallyRedeemedCoupons();
        }
    }


    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        tvForgotPassword.setText(Html.fromHtml(getString(R.string.account_forgot_password)));

        // Must be filled before any click, since onConnectAccountClicked indexes both arrays.
        tvArray[0] = tvEmail;
        tvArray[1] = tvPassword;

        etArray[0] = etEmail;
        etArray[1] = etPassword;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground, the email is refilled from preferences
        // and the password field is emptied.
        etEmail.setText(mPrefs.email().get());
        etPassword.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SYNC) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // OK is forwarded to the caller before finishing. A null data Intent counts as not
                // interrupted, so the toast still shows.
                setResult(Activity.RESULT_OK);
                finish();

                // Show success message if synchronizing has not been interrupted
                if (data == null || !data.hasExtra("interrupted")) {
                    Toast.makeText(this, getString(R.string.toast_account_connected), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void doneRedeeming() {
        // Once redemption is done, the connect request follows.
        connectAccount();
    }

    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);

        // Keeps the connect button disabled while a request runs, so a second request cannot start
        // from it.
        btConnectAccount.setEnabled(!busy);
    }

    @Override
    protected void done(boolean firstRequestSuccess, String errorMessage, String validationStatus) {
        setBusy(false);

        // Success needs all three: the request succeeded, there is no error message, and the
        // validation status equals "ok" in any letter case. validationStatus is read only when the
        // first two hold.
        if (firstRequestSuccess && errorMessage == null && validationStatus.toLowerCase().equals("ok")) {
            mPrefs.backupCompleted().put(false);
            startActivityForResult(new Intent(this, AccountSynchronizeActivity_.class), REQUEST_SYNC);
        } else if (!isFinishing()) {
            String errorText = "";
            if (errorMessage != null) {
                // An error message takes priority over the validation status when the text is
                // built.
                errorText = Validator.parseErrorMessage(errorMessage, this);
            } else {
                errorText = Validator.parseValidationStatus(validationStatus, this);
            }
            // Only display text that exactly matches one of these English or Dutch strings opens
            // the update-device dialog, so this depends on the wording Validator returns.
            if (errorText.equals("This account is already connected!") || errorText.equals("Dit account is al gekoppeld!")) {
                AlertDialog.Builder accountAlreadyConnected = new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.dialog_bt_update_device_account)
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Yes disables the button and moves the account to this device in
                                // the background; Cancel only closes the dialog.
                                setBusy(true);
                                updateAccountDevice();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                accountAlreadyConnected.show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(errorText)
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    protected void updateAccountDevice() {
        try {
            // Sends the same request as connectAccount, but through updateDeviceForAccount.
            AccountConnectResponse connectResponse = mApi.updateDeviceForAccount(new AccountConnectRequest(getPasNL().getDeviceUuid(),
                    etEmail.getText().toString(), PasNL.md5(etPassword.getText().toString())));

            if (connectResponse.success && connectResponse.valid) {
                Log.i("pasnl", "Device updated");
                // The account is now this device's: keep it as connectAccount does
                new SecurePrefs(this, "credits", etEmail.getText().toString(), true).put("credits", PasNL.md5(etPassword.getText().toString()));
                // Writes only the email, account id and refreshDrawer on top of the existing
                // preferences, whereas connectAccount clears all preferences first.
                mPrefs.edit().email().put(etEmail.getText().toString()).accountid().put(connectResponse.accountId).refreshDrawer().put(true).apply();
            }

            done(connectResponse.success, connectResponse.message, connectResponse.validationStatus);
        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
            // The error text is non-null, so done parses it and never reads the null status.
            done(false, getString(R.string.error_account_disconnect), null);
        }
    }

    protected void connectAccount() {
        try {
            AccountConnectResponse connectResponse = mApi.connectAccount(new AccountConnectRequest(getPasNL().getDeviceUuid(),
                    etEmail.getText().toString(), PasNL.md5(etPassword.getText().toString())));

            if (connectResponse.success && connectResponse.valid) {
                Log.i("pasnl", "Account connected");

                // Save account credentials
                SecurePrefs accountPrefs = new SecurePrefs(this, "credits", etEmail.getText().toString(), true);
                // Stores the MD5 hash of the password, not the plain text, under the key
                // "credits".
                accountPrefs.put("credits", PasNL.md5(etPassword.getText().toString()));

                SharedPreferences.Editor editor = mPrefs.getSharedPreferences().edit();
                // clear removes every existing preference before the new account's values are
                // written. commit writes synchronously.
                editor.clear();
                editor.putString("email", etEmail.getText().toString());
                editor.putString("accountid", connectResponse.accountId);
                editor.putBoolean("refreshDrawer", true);
                editor.commit();
            }

            done(connectResponse.success, connectResponse.message, connectResponse.validationStatus);
        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
            done(false, getString(R.string.error_account_connect), null);
        }
    }
}
