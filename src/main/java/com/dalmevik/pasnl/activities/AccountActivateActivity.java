/*
 * Confirms an account's e-mail and links this device to the account. It handles a new account or,
 * when launched with "newEmail", an e-mail change. Proceed runs activateAccount, which connects
 * through the API; on "Device not found." it registers the device and tries again. Resending runs
 * sendEmailConfirmation. Both report through done, which finishes the activity (first running a
 * sync activity when local cards exist) or shows an error dialog. setBusy keeps both buttons
 * disabled while a request runs.
 */
package com.dalmevik.pasnl.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.PasNL_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.SecurePrefs;
import com.dalmevik.pasnl.Validator;
import com.dalmevik.pasnl.api.AccountConnectRequest;
import com.dalmevik.pasnl.api.AccountConnectResponse;
import com.dalmevik.pasnl.api.RegisterRequest;
import com.dalmevik.pasnl.api.SuccessResponse;
import com.dalmevik.pasnl.services.CardService;

public class AccountActivateActivity extends AbstractAccountActivity {

	protected TextView tvHeader;
	protected TextView tvInfo;
	protected Button btProceed;
	protected Button btSendActivation;
	
	/**
	 * Request code for the sync activity; its OK result closes this activity too.
	 */
	private static final int REQUEST_SYNC = 20;
	private boolean isEmailChanged;
	
	@Override
	public void onBackPressed() {
		// Records that the user left the confirmation step.
		mPrefs.backedoutOfMailConfirmation().put(true);
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            return true;
        }
        return false;
	}

	protected void onSendActivationClicked() {
		if (PasNL.hasConnection(this, false)) {
			setBusy(true);
			sendEmailConfirmation();
		}
	}
	
	protected void onProceedClicked() {
		if (PasNL.hasConnection(this, false)) {
			setBusy(true);
			activateAccount();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Intent launchingIntent = getIntent();
        // The "newEmail" extra selects e-mail change mode; without it the screen confirms a new
        // account.
        isEmailChanged = launchingIntent.getBooleanExtra("newEmail", false);
        if (isEmailChanged) {
        	setTitle(R.string.activity_activate_email);
        }
	}
	
	@Override
	protected void onAfterViews() {
		super.onAfterViews();
		
		// Runs after the superclass has bound the views, so the change-mode texts replace the
		// defaults.
		if (isEmailChanged) {
        	tvHeader.setText(R.string.account_activate_email_header);
        	tvInfo.setText(R.string.account_activate_email_info);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// done also calls this directly, so both success paths exit the same way.
		if (requestCode == REQUEST_SYNC && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void setBusy(boolean busy) {
		super.setBusy(busy);
		btProceed.setEnabled(!busy);
		btSendActivation.setEnabled(!busy);
	}
	
	@Override
	protected void done(boolean success, String message, String status) {
		setBusy(false);
		
		// Success needs a true flag, no message and status "ok" in any case. Because &&
		// short-circuits, status is only lowercased after the first two checks pass. A resent
		// confirmation reports status "EmailConfirmationSent", so it goes through the dialog
		// branch.
		if (success && message == null && status.toLowerCase().equals("ok")) {
			// The sync screen is only opened for a new account that has local cards; the backup
			// flag is reset first.
			if (!isEmailChanged && CardService.hasLocalCards(this)) {
				mPrefs.backupCompleted().put(false);
				Intent intent = new Intent(this, AccountSynchronizeActivity_.class);
				intent.putExtra("is_update", true);
				startActivityForResult(intent, REQUEST_SYNC);
				
			} else {
				onActivityResult(REQUEST_SYNC, RESULT_OK, null);
				Toast.makeText(this, getString(isEmailChanged ? R.string.toast_account_email_changed : R.string.toast_account_created), Toast.LENGTH_SHORT).show();
			}

		} else if (!isFinishing()) {
			String errorMessage;
			if (message != null) {
				// The normal path.
				errorMessage = Validator.parseErrorMessage(message, this);
			} else {
				// Fall back to the validation status.
				errorMessage = Validator.parseValidationStatus(status, this);
			}
			
			new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(errorMessage)
				.setNeutralButton(android.R.string.ok, null)
				.show();
		}
	}
	
	protected void sendEmailConfirmation() {
		try {
			String accountEmail = isEmailChanged ? mPrefs.newEmail().get() : mPrefs.email().get();
			SuccessResponse response = isEmailChanged
				? mApi.sendEmailConfirmationChange(accountEmail)
				: mApi.sendEmailConfirmation(accountEmail);
			if (response.success) {
				Log.i("pasnl", "Email confirmation send");
			}
			done(response.success, response.message, "EmailConfirmationSent");
		} catch (Exception e) {
			Log.e("pasnl", Log.getStackTraceString(e));
			String errorMessage = getString(R.string.dialog_not_connected);
			done(false, errorMessage, null);
		}	
	}

	protected void activateAccount() {
		try {
			String email = isEmailChanged ? mPrefs.newEmail().get() : mPrefs.email().get();
			// Credits are read from the secure store keyed by the current e-mail, even in change
			// mode, where the new address is the one sent.
			SecurePrefs prefs = new SecurePrefs(this, "credits", mPrefs.email().get(), true);
	        String credits = prefs.getString("credits");
	        String deviceId = getPasNL().getDeviceUuid();
	
			AccountConnectResponse response = mApi.connectAccount(new AccountConnectRequest(deviceId, email, credits));
			if( response.success && response.valid ) {
				Log.i("pasnl", "Account connected");
				if (!isEmailChanged) {
					mPrefs.edit().accountid().put(response.accountId).apply();
					mPrefs.refreshDrawer().put(true);
					
				} else {
					restoreCredentials();
				}
				
			} else {
				// After a successful registration, activateAccount runs again and reports through
				// done itself; the return stops done from being called twice.
				if (response.message != null &&
					response.message.contains("Device not found.") ) {
		
					deviceId = ((PasNL_) getApplication()).getDeviceUuid();
					RegisterRequest request = new RegisterRequest(deviceId, mPrefs.versionCode().get());
					SuccessResponse resp = mApi.registerDevice(request);
					if( resp.success ) {
						mPrefs.isRegistered().put(true);
						activateAccount();
						return;
					}
				}
			}
			done(response.success, response.message, response.validationStatus);
		} catch (Exception e) {
			Log.e("pasnl", Log.getStackTraceString(e));
			String errorMessage = getString(isEmailChanged ? R.string.error_account_activate_email : R.string.error_account_activate);
			done(false, errorMessage, null);
		}
	}
	
	/**
	 * Moves the stored credits from the old e-mail's secure store to the new one's. The credits
	 * are read before the old store is cleared. The new address then becomes the account e-mail,
	 * and the pending value is emptied.
	 */
	private void restoreCredentials() {
		if (isEmailChanged) {
			SecurePrefs prefs;
			prefs = new SecurePrefs(this, "credits", mPrefs.email().get(), true);
			String credits = prefs.getString("credits");
			prefs.clear();
			
			String newEmail = mPrefs.newEmail().get();
			mPrefs.email().put(newEmail);
			prefs = new SecurePrefs(this, "credits", mPrefs.email().get(), true);
			prefs.put("credits", credits);
			
			mPrefs.newEmail().put("");
		}
	}
}
