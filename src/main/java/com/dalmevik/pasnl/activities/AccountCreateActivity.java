/*
 * Drives the sign-up form. onCreateAccountClicked runs a chain of guards (outdated version,
 * pending sync, empty fields, email format, matching passwords, password length, accepted terms,
 * network), each returning early, then calls createAccount. createAccount sends the email and an
 * MD5 of the password to the API and passes the outcome to done. On success done stores the email
 * and hashed password and opens the activation screen for a result. A RESULT_OK from that screen
 * closes this one with RESULT_OK and a toast.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.SecurePrefs;
import com.dalmevik.pasnl.Validator;
import com.dalmevik.pasnl.api.AccountCreateRequest;
import com.dalmevik.pasnl.api.SuccessResponse;

public class AccountCreateActivity extends AbstractAccountActivity {

	/**
	 * Request code used by both launches of the activation screen, so onActivityResult treats them
	 * alike.
	 */
	private static final int REQUEST_SYNC = 10;

	protected TextView tvEmail;
	protected EditText etEmail;
	protected TextView tvPassword;
	protected EditText etPassword;
	protected TextView tvPasswordConfirm;
	protected EditText etPasswordConfirm;
	protected CheckBox cbTerms;
	protected TextView tvTerms;

	protected Button btCreateAccount;
	/**
	 * Parallel arrays pairing each label with its input (0 email, 1 password, 2 confirmation);
	 * they hold nulls until onAfterViews fills them.
	 */
	private final EditText[] etArray = new EditText[3];
	private final TextView[] tvArray = new TextView[3];

	protected void onTermsClicked() {
		Intent intent = new Intent(this, TermsAndConditionsActivity_.class);
		startActivity(intent);
	}

	protected void onCreateAccountClicked() {
		// A stored outdated-version flag blocks the action and offers an update instead.
		if (mPrefs.versionNotUpToDate().get()) {
			showUpdateDialog(R.string.update_title_action, R.string.update_message_action, R.string.cancel);
			return;
		}


		if (continueSynchronizing(false)) {
			return;
		}
		boolean formAlright = true;
		for (int i = 0; i < tvArray.length; i++) {
			// Each label is reset to black before its field is checked, so a field fixed since the
			// last attempt loses its red mark.
			int color = Color.BLACK;
			// only the last field decides whether the form may be sent
			formAlright = true;
			if(etArray[i].getText().toString().length() == 0) {
				color = Color.RED;
				formAlright = false;
			}
			tvArray[i].setTextColor(color);
		}
		if (!formAlright) {
			return;
		}
		// The remaining checks run in a fixed order and stop at the first failure, so one dialog
		// is shown per click; an invalid email hides a password mismatch until the email is fixed.
		if (!Validator.emailIsValid(etEmail.getText().toString())) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.account_email_invalid)
				.setNeutralButton(android.R.string.ok, null)
				.show();
			return;
		}
		if (!Validator.passwordsAreEqual(etPassword.getText().toString(), etPasswordConfirm.getText().toString())) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.account_password_not_equal)
				.setNeutralButton(android.R.string.ok, null)
				.show();
			return;
		}
		if (Validator.passwordHasInvalidLength(etPassword.getText().toString())) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.account_password_invalid_length)
				.setNeutralButton(android.R.string.ok, null)
				.show();
			return;
		}
		if (!cbTerms.isChecked()) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.account_terms_and_conditions_not_agreed)
				.setNeutralButton(android.R.string.ok, null)
				.show();
			return;
		}
		// collect the data and do the api call
		if (PasNL.hasConnection(this, true)) {
			// Busy disables the create button while the request runs; done turns it back on for
			// every outcome.
			setBusy(true);
			createAccount();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both conditions must hold: a stored email and no record of having backed out of mail
		// confirmation.
		if (!TextUtils.isEmpty(mPrefs.email().get()) && !mPrefs.backedoutOfMailConfirmation().get()) {
			//if there is a pending account, then skip to the validation-screen
			Intent i = new Intent(this, AccountActivateActivity_.class);
			startActivityForResult(i, REQUEST_SYNC);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onAfterViews() {
		super.onAfterViews();
		tvTerms.setText(Html.fromHtml(getString(R.string.account_terms_and_conditions)));
		tvArray[0] = tvEmail;
		tvArray[1] = tvPassword;
		tvArray[2] = tvPasswordConfirm;
		etArray[0] = etEmail;
		etArray[1] = etPassword;
		etArray[2] = etPasswordConfirm;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A typed email survives resumes; only an empty field is filled from storage. The terms
		// box is cleared each time, so it must be ticked again after leaving the screen.
		if (TextUtils.isEmpty(etEmail.getText().toString())) {
			etEmail.setText(mPrefs.email().get());
		}
		cbTerms.setChecked(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SYNC && resultCode == RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
			Toast.makeText(this, getString(R.string.toast_account_created), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void setBusy(boolean busy) {
		super.setBusy(busy);
		btCreateAccount.setEnabled(!busy);
	}

	@Override
	protected void done(boolean result, final String message, String status) {
		setBusy(false);
		// Success needs a true result, no message and no status; a true result carrying a message
		// still shows the error dialog.
		if (result && message == null && status == null) {
			//clear and store the new credentials
			mPrefs.email().put(etEmail.getText().toString());
			SecurePrefs prefs = new SecurePrefs(AccountCreateActivity.this, "credits", etEmail.getText().toString(), true);
			prefs.put("credits", PasNL.md5(etPassword.getText().toString()));
			Intent intent = new Intent(this, AccountActivateActivity_.class);
			startActivityForResult(intent, REQUEST_SYNC);
		} else if (!this.isFinishing()) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(Validator.parseErrorMessage(message, this))
				.setNeutralButton(android.R.string.ok, null)
				.show();
		}
	}

	protected void createAccount() {
		try {
			// Whether the API answers or throws, the outcome reaches done; any exception becomes
			// the generic create-error message.
			SuccessResponse response = mApi.createAccount(
				new AccountCreateRequest(etEmail.getText().toString(), PasNL.md5(etPassword.getText().toString())));
			if (response.success) {
				Log.i("pasnl", "Account created");
			}
			done(response.success, response.message, null);
		} catch (Exception ex) {
			Log.e("pasnl", Log.getStackTraceString(ex));
			done(false, getString(R.string.error_account_create), null);
		}
	}
}
