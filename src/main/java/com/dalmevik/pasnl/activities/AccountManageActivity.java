/*
 * Account settings screen offering email and password change, disconnecting the device, deleting
 * the account and opening the web account page. Each action first checks the stored
 * outdated-version flag and the network; disconnect and delete then confirm in a dialog, set the
 * screen busy and call the API. On success done clears the stored credentials, email, account id
 * and new email and starts redeemAllLocallyRedeemedCoupons; doneRedeeming either keeps the active
 * local cards or wipes all cards and coupons, records deleteCompleted and closes the screen.
 * mDeleteAccount, mHasLocalCards and makeCopy carry the dialog choices through to doneRedeeming.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.SecurePrefs;
import com.dalmevik.pasnl.Validator;
import com.dalmevik.pasnl.api.AccountDeleteRequest;
import com.dalmevik.pasnl.api.AccountUnregisterRequest;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.SuccessResponse;
import com.dalmevik.pasnl.db.CupboardSQLiteOpenHelper;
import com.dalmevik.pasnl.services.CardService;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.QueryResultIterable;

public class AccountManageActivity extends AbstractAccountActivity {

	private static final int REQUEST_SYNC = 20;

	protected TextView tvManageInfo;
	protected Button btChangeEmail;
	protected Button btChangePassword;
	protected Button btDisconnectAccount;
	protected Button btDeleteAccount;
	protected Button btMyPasNL;


	/**
	 * Set by the click handlers and read in doneRedeeming: mDeleteAccount picks the disconnect or
	 * delete toast, and local cards are kept only when mHasLocalCards and makeCopy are both true.
	 */
	private boolean mDeleteAccount = false;
	private boolean mHasLocalCards = false;
	private boolean makeCopy = false;

	protected void onChangeEmailClicked() {
		if (mPrefs.versionNotUpToDate().get()) {
			showUpdateDialog(R.string.update_title_action, R.string.update_message_action, R.string.cancel);
			return;
		}
		if (!PasNL.hasConnection(this, false)) {
			return;
		}
		startActivity(new Intent(this, AccountChangeEmailActivity_.class));
	}

	protected void onChangePasswordClicked() {
		if (mPrefs.versionNotUpToDate().get()) {
			showUpdateDialog(R.string.update_title_action, R.string.update_message_action, R.string.cancel);
			return;
		}
		if (!PasNL.hasConnection(this, false)) {
			return;
		}
		startActivity(new Intent(this, AccountChangePasswordActivity_.class));
	}

	protected void onDisconnectAccountClicked() {
		if (mPrefs.versionNotUpToDate().get()) {
			showUpdateDialog(R.string.update_title_action, R.string.update_message_action, R.string.cancel);
			return;
		}
		if (!PasNL.hasConnection(this, false)) {
			return;
		}

		// Marks the flow as a disconnect so the closing toast reports disconnection rather than
		// deletion.
		mDeleteAccount = false;

		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.dialog_bt_disconnect_account)
			.setCancelable(true)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setBusy(true);
					unregisterAccount();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	protected void onDeleteAccountClicked() {
		if (mPrefs.versionNotUpToDate().get()) {
			showUpdateDialog(R.string.update_title_action, R.string.update_message_action, R.string.cancel);
			return;
		}
		if (!PasNL.hasConnection(this, false)) {
			return;
		}
		mDeleteAccount = true;
		// Sampled when the dialog opens; doneRedeeming relies on this value, not a fresh check,
		// when deciding what to keep.
		mHasLocalCards = CardService.hasLocalCards(this);

		//with local cards, offer to keep a copy of them
		if (mHasLocalCards) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.dialog_account_delete)
				.setCancelable(true)
				.setNeutralButton(R.string.account_bt_copy_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						makeCopy = false;
						setBusy(true);
						// Declining the copy passes false, so the request receives true as its
						// second argument.
						deleteAccount(false);
					}
				})
				.setPositiveButton(R.string.account_bt_copy_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						makeCopy = true;
						setBusy(true);
						deleteAccount(makeCopy);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		} else {
			new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.dialog_account_delete_no_local_cards)
				.setCancelable(true)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						makeCopy = false;
						setBusy(true);
						//delete account directly
						deleteAccount(false);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		}
	}

	protected void onMyPasNLClicked() {
		if (mPrefs.versionNotUpToDate().get()) {
			showUpdateDialog(R.string.update_title_action, R.string.update_message_action, R.string.cancel);
			return;
		}
		if (!PasNL.hasConnection(this, false)) {
			return;
		}
		Uri uri = Uri.parse(Config.localUrl("https://account.example")).buildUpon()
			.appendQueryParameter("email", mPrefs.email().getOr("")).build();
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onAfterViews() {
		super.onAfterViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on each resume, so the shown email follows any change to the stored value made
		// while another screen was on top.
		tvManageInfo.setText(getString(R.string.account_manage_info, mPrefs.email().get()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SYNC && resultCode == RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
			// The toast is left out when the result carries an interrupted extra; a null intent
			// counts as not interrupted.
			if (data == null || !data.hasExtra("interrupted")) {
				Toast.makeText(this, getString(R.string.toast_account_deleted_and_synced), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void setBusy(boolean busy) {
		super.setBusy(busy);
		btChangeEmail.setEnabled(!busy);
		btChangePassword.setEnabled(!busy);
		btDisconnectAccount.setEnabled(!busy);
		btDeleteAccount.setEnabled(!busy);
		btMyPasNL.setEnabled(!busy);
	}

	@Override
	protected void done(boolean result, final String message, String status) {
		setBusy(false);
		// Success needs a true result with no message and no status; anything else shows the
		// parsed error and leaves all stored data as it was.
		if (result && message == null && status == null) {
			mPrefs.refreshDrawer().put(true);
			//clear stored credentials, accountid and email
			SecurePrefs prefs = new SecurePrefs(AccountManageActivity.this, "credits", mPrefs.email().get(), true);
			// The credits entry is set to null and then the whole store for this email is cleared;
			// the store is opened with the email, so this must come before the email is blanked
			// below.
			prefs.put("credits", null);
			prefs.clear();
			mPrefs.email().put("");
			mPrefs.accountid().put("");
			mPrefs.newEmail().put("");
			//redeem the coupons that were only redeemed locally
			redeemAllLocallyRedeemedCoupons();
		} else {
			new AlertDialog.Builder(this)
				.setTitle("PasNL")
				.setMessage(Validator.parseErrorMessage(message, this))
				.setNeutralButton(android.R.string.ok, null)
				.show();
		}
	}

	@Override
	public void doneRedeeming() {
		// Both flags must hold, so after a disconnect, which sets makeCopy to false, the wipe
		// branch runs.
		if (makeCopy && mHasLocalCards) {
			//keep the local cards and reset the back-up flag of the active, clean ones
			QueryResultIterable cursor = CupboardFactory.cupboard().withContext(this).query(Config.USER_CARDS_URI, Card.class).withSelection("isActive = 1 AND isDirty = 0", null).query();
			for (Object object : cursor) {
				Card item = (Card) object;
				item.setBackedUp(Card.STATUS_NONE).store(this);
			}
			// deleteCompleted is set only after every kept card has been stored; deleteAccount
			// left it false until this point.
			cursor.close();
			mPrefs.deleteCompleted().put(true);
			finish();
			Toast.makeText(this, getString(R.string.toast_account_deleted), Toast.LENGTH_SHORT).show();
		} else { //delete completely
			new CupboardSQLiteOpenHelper(getApplicationContext()).deleteAllCardsAndCoupons();
			// The broadcast tells listeners the card list changed once every card and coupon row
			// is gone.
			sendBroadcast(new Intent(getString(R.string.broadcast_cards_updated)));
			Log.d("pasnl", "FINISH");
			mPrefs.deleteCompleted().put(true);
			finish();
			//Inform user of the state of the delete
			Toast.makeText(this, getString((!mDeleteAccount) ? R.string.toast_account_disconnected : R.string.toast_account_deleted), Toast.LENGTH_SHORT).show();
		}
	}

	protected void unregisterAccount() {
		try {
			SuccessResponse response = mApi.unregisterAccount(
				new AccountUnregisterRequest(getPasNL().getDeviceUuid(), mPrefs.accountid().get()));
			// Cleared so doneRedeeming never keeps a copy after a disconnect, whatever an earlier
			// delete dialog chose.
			makeCopy = false;
			if (response.success) {
				Log.i("pasnl", "Account disconnected");
			}
			done(response.success, response.message, null);
		} catch (Exception ex) {
			Log.e("pasnl", Log.getStackTraceString(ex));
			done(false, getString(R.string.error_account_disconnect), null);
		}
	}

	protected void deleteAccount(boolean copy) {
		try {
			SuccessResponse response = mApi.deleteAccount(
				new AccountDeleteRequest(mPrefs.accountid().get(), !copy));
			if (response.success) {
				Log.i("pasnl", "Account deleted");
			}
			// deleteCompleted is reset before done, so it stays false until doneRedeeming
			// finishes; keepCopy stores the field, which each of the three dialog buttons sets
			// equal to the argument.
			mPrefs.deleteCompleted().put(false);
			mPrefs.keepCopy().put(makeCopy);
			done(response.success, response.message, null);
		} catch (Exception ex) {
			Log.e("pasnl", Log.getStackTraceString(ex));
			done(false, getString(R.string.error_account_delete), null);
		}
	}

}
