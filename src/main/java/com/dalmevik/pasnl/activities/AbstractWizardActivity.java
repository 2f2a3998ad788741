/*
 * Base class for every page of a multi-step card wizard. It reads the card id, name and edit-mode
 * flag from the launching Intent, draws the header logo and the footer step bar, and passes its
 * own extras on to each next page through startNextActivity. Pages are chained with
 * startActivityForResult(REQUEST_NEXT). When a later page finishes with RESULT_OK,
 * onActivityResult finishes this page too, so the whole chain closes. The cardCheck, cardApply and
 * submit paths call the remote API, wait for the response and store the Card locally, then go
 * through refreshAccountConnected or refreshLocally into done, which opens the new card or shows
 * an error dialog. mCardIdea and mCard are lazily loaded caches that these paths share.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.AccountValidResponse;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardApplyRequest;
import com.dalmevik.pasnl.api.CardApplyResponse;
import com.dalmevik.pasnl.api.CardCheckResponse;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.api.CardListResponse;
import com.dalmevik.pasnl.api.CardRegistrationResponse;
import com.dalmevik.pasnl.api.CreateCardRequest;
import com.dalmevik.pasnl.api.CreateCardResponse;
import com.dalmevik.pasnl.api.CreateUnclassifiedCard;
import com.dalmevik.pasnl.api.EditCardRequest;
import com.dalmevik.pasnl.api.EditUnclassifiedCardRequest;
import com.dalmevik.pasnl.api.Field;
import com.dalmevik.pasnl.api.FormFieldValue;
import com.dalmevik.pasnl.api.SuccessResponse;
import com.dalmevik.pasnl.api.UploadClient;
import com.dalmevik.pasnl.services.CardService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pixplicity.kandinsky.Kandinsky;

import java.util.List;
import java.util.UUID;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.web.client.ResourceAccessException;

import pl.tajchert.nammu.Nammu;

public abstract class AbstractWizardActivity extends PasNLActivity {

	/**
	 * Set in onAfterViews from the "id" extra: true when that id is missing (default -1) or not
	 * positive. Every step-count and submit branch reads it through isUnclassified().
	 */
	private boolean mUnclassified;
	/**
	 * Lazy cache filled by getCardIdea from the "id" extra. startCardRegistrationOrApplication
	 * overwrites it before the web-form route, so openUrlToApply and openUrl work on that idea
	 * rather than one loaded from this page's Intent.
	 */
	private CardIdea mCardIdea;
	/**
	 * Lazy cache filled by getCard from the "_idCard" extra on first use.
	 */
	private Card mCard;

	protected abstract void next();

	/**
	 * Request code used by startNextActivity. onActivityResult closes this page only when a result
	 * with this code comes back as RESULT_OK, so finishing the last page closes each earlier page
	 * in turn.
	 */
	protected final static int REQUEST_NEXT = 4;

	/**
	 * Preferences holding the connected account id, which getRealMaxStep and every validateAccount
	 * call read, and newlyAdded, which openCard writes.
	 */
	@Pref
	protected Prefs_ mPrefs;

	/**
	 * Footer text showing the step and the maximum; onAfterViews hides it when there is nothing to
	 * count.
	 */
	@ViewById
	protected TextView tvProgress;
	@ViewById
	protected TextView tvCardName;
	@ViewById
	protected ImageView ivLogo;
	/**
	 * REST client for image uploads. onAfterViews gives it its message converter, and the
	 * unclassified-card submit path uses it to upload the card image.
	 */
	@RestService
	protected UploadClient mUploadApi;

	/**
	 * @deprecated Use {@link #getRealMaxStep()} instead
	 */
	@Deprecated
	protected abstract int getMaxStep();

	/**
	 * @deprecated Use {@link #getRealStep()} instead
	 */
	@Deprecated
	protected abstract int getStep();

	/**
	 * Switches the title when the "edit_mode" extra is present, enables the action-bar up button
	 * when an action bar exists, clears the busy state and initialises Nammu with this activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isInEditMode()) {
			setTitle(R.string.activity_edit_card);
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setBusy(false);

		Nammu.init(this);
	}

	/**
	 * By default there is header and footer. Overwrite these methods to disable
	 * them.
	 */
	protected boolean hasFooter() {
		return true;
	}

	/**
	 * By default there is a header. Overwrite this method to disable it.
	 */
	protected boolean hasHeader() {
		return true;
	}

	/**
	 * Delegates unchanged to the parent implementation.
	 */
	@Override
	public void setBusy(boolean busy) {
		super.setBusy(busy);
	}

	/**
	 * Runs once the annotated views are bound, so tvCardName, ivLogo and tvProgress are non-null
	 * here. It fills the header from the Intent and builds the footer from getRealStep and
	 * getRealMaxStep.
	 */
	@AfterViews
	@Override
	protected void onAfterViews() {
		super.onAfterViews();
		// The upload client is configured here, before any submit path can call
		// CardService.uploadImage with it.
		Config.setUploadMessageConverter(this, mUploadApi);

		Intent intent = getIntent();
		final long idCard = intent.getLongExtra("id", -1);
		// An "id" of 0 or a missing extra (-1) marks the card as unclassified; an id of 5 marks it
		// as classified.
		mUnclassified = idCard <= 0;

		if (hasHeader()) {
			if (intent.hasExtra("name")) {
				tvCardName.setText(intent.getStringExtra("name"));
			}
			if (idCard > 0) {
				// The return value is not used: the call fills mCardIdea, which the next line then
				// checks.
				getCardIdea();
				if (mCardIdea != null) {
					kandinsky()
							.load(mCardIdea)
							.placeholder(R.drawable.unclassified_logo)
							.error(R.drawable.unclassified_logo)
							.into(ivLogo);
				}
			} else {
				// A failure loading the fallback logo only prints a stack trace, so the header
				// still shows even without a logo.
				try {
					kandinsky()
							.load(R.drawable.unclassified_logo)
							.into(ivLogo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (hasFooter()) {
			final int step = getRealStep();
			final int maxStep = getRealMaxStep();
			// The text is hidden when the step is 0, or when this is step 1 of a one-step wizard.
			// For example, step 2 with maximum 4 formats ac_wizard_progress with 2 and 4, while
			// step 1 with maximum 1 hides it.
			if (step != 0 && (step != 1 || step != maxStep)) {
				tvProgress.setText(getString(R.string.ac_wizard_progress, step, maxStep));
			} else {
				tvProgress.setVisibility(View.GONE);
			}
			// The footer bar uses five views whose ids are taken as R.id.v0 plus 0 to 4. For step
			// 2 with maximum 3: bars 0 and 1 get step_finished, bar 2 gets step_open, and bars 3
			// and 4 are hidden. A one-step wizard hides all five.
			for (int i = 0; i < 5; i++) {
				if (step == 1 && step == maxStep) {
					findViewById(R.id.v0 + i).setVisibility(View.GONE);
				} else if (i < step) {
					findViewById(R.id.v0 + i).setBackgroundColor(getResources().getColor(R.color.step_finished));
				} else if (i >= maxStep) {
					findViewById(R.id.v0 + i).setVisibility(View.GONE);
				} else {
					findViewById(R.id.v0 + i).setBackgroundColor(getResources().getColor(R.color.step_open));
				}
			}
		}
	}

	/**
	 * Logs the outcome and any returned data. Only a REQUEST_NEXT result with RESULT_OK is
	 * forwarded: the same data is passed up as this page's result and the page closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("pasnl", "Result from wizzard page: " + (resultCode == Activity.RESULT_OK ? "ok" : "cancel"));
		if (data != null) {
			Log.i("pasnl", data.toString());
		}

		if (requestCode == REQUEST_NEXT && resultCode == Activity.RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Up navigation finishes only this page without setting a result, so the previous page
	 * receives the default cancel result and stays open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Makes the keyboard show a Done action labelled with wizard_bt_next. On Done or Enter
	 * (IME_NULL) the listener hides the keyboard, and it returns false so the editor's default
	 * action handling still runs.
	 */
	protected void setIsLastFormField(EditText editText) {
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setImeActionLabel(getString(R.string.wizard_bt_next), KeyEvent.KEYCODE_ENTER);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
	}

	public boolean isInEditMode() {
		// Only the presence of the extra counts; its value is ignored.
		return getIntent().hasExtra("edit_mode");
	}

	protected void setNextStepButton(Button button) {
		// Labels the button with the next step number, capped at the maximum: step 1 of 3 shows 2,
		// and step 3 of 3 shows 3.
		button.setText(getString(R.string.wizard_bt_step_x, Math.min(getRealMaxStep(), getRealStep() + 1)));
	}

	/**
	 * Let an {@link EditText} really request the focus
	 * 
	 * @param view
	 */
	protected void reallyRequestFocus(View view) {
		// Views that are not EditText are ignored. The window's soft input is forced visible only
		// when focus was actually granted, and the cursor then moves to the end of the existing
		// text.
		if (view instanceof EditText) {
			view.setFocusableInTouchMode(true);
			boolean focused = view.requestFocus();
			if (focused) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				EditText editText = (EditText) view;
				editText.setSelection(editText.getText().length());
			}
		}
	}

	/**
	 * Get the card that is being edited
	 */
	protected Card getCard() {
		// Looks the card up by the "_idCard" extra, default -1. A null result is not cached, so
		// the next call looks it up again.
		if (mCard == null) {
			mCard = com.dalmevik.pasnl.api.Card.getCard(this, getIntent().getLongExtra("_idCard", -1));
		}
		return mCard;
	}

	/**
	 * Get the {@link CardIdea}, using the passed extra in the {@link Intent}.
	 */
	protected CardIdea getCardIdea() {
		// Same lazy lookup by the "id" extra; a null result is retried on the next call.
		if (mCardIdea == null) {
			mCardIdea = CardIdea.getCardIdea(this, getIntent().getLongExtra("id",
					-1));
		}
		return mCardIdea;
	}

	/**
	 * Get the current step.
	 */
	protected int getRealStep() {
		// Clamps the subclass's raw step to the computed maximum; for example, a raw step of 4
		// with maximum 3 gives 3.
		return Math.min(getStep(), getRealMaxStep());
	}

	/**
	 * Get the maximum number of steps. This differs on the type of card (which
	 * fields are displayed), and whether there is a connected PasNL account or
	 * not.
	 */
	protected int getRealMaxStep() {
		// Counts the wizard steps from what the card idea requires, plus one step when an account
		// is connected or a form is needed. Examples: an unclassified card gives 2 base + 1 form +
		// 1 confirmation = 4; a barcode-only classified card without an account gives 1 barcode +
		// 1 confirmation = 2, or 3 with an account.
		int step = 0;
		final CardIdea cardIdea = getCardIdea();

		boolean requiresBarcode = false;
		boolean requiresForm = false;
		boolean requiresSecurityForm = false;
		boolean requiresConfirmation = true;

		// The account counts as connected only when the account id preference is non-null and
		// non-empty.
		final boolean accountIsConnected = mPrefs.accountid().get() != null && !mPrefs.accountid().getOr("").isEmpty();
		// A classified card whose idea cannot be loaded also takes the unclassified branch below.
		if (!isUnclassified() && cardIdea != null) {
			// When nothing is required, only the barcode step remains, and there is no
			// confirmation step.
			if (cardIdea.hasNothingRequired()) {
				requiresBarcode = true;
				requiresForm = false;
				requiresSecurityForm = false;
				requiresConfirmation = false;
			} else {
				if (cardIdea.registrationRequiresOnlyBarcode()) {
					requiresBarcode = true;
					requiresForm = false;
					requiresSecurityForm = false;
				} else if (cardIdea.registrationRequiresOnlyFields()) {
					requiresBarcode = false;
					requiresForm = true;
					requiresSecurityForm = false;
					requiresConfirmation = false;
				} else if (cardIdea.registrationRequiresBarcodeAndFields()) {
					requiresBarcode = true;
					requiresForm = true;
					requiresSecurityForm = false;
				} else if (cardIdea.registrationRequiresBarcodeAndSecurityForm()) {
					requiresBarcode = true;
					requiresForm = false;
					requiresSecurityForm = true;
				} else if (cardIdea.registrationRequiresSecurityForm()) {
					requiresBarcode = false;
					requiresForm = true;
					requiresSecurityForm = true;
					requiresConfirmation = false;
				} else {
					// No recognised requirement: only the account step, if an account is
					// connected, is counted.
					requiresBarcode = false;
					requiresForm = false;
					requiresSecurityForm = false;
					requiresConfirmation = false;
				}
			}
		} else { // the card is unclassified
			// Unclassified cards start with two fixed steps before the form and confirmation steps
			// are added.
			step += 2;
			requiresForm = true;
		}

		// A connected account adds this step even when the card needs no form.
		if (accountIsConnected || requiresForm) {
			// Step: enter card details (or the connected account step)
			step++;
		}
		if (requiresSecurityForm) {
			// Step: enter pins
			step++;
		}
		if (requiresBarcode) {
			// Step: Scan barcode
			step++;
		}
		if (requiresConfirmation) {
			step++;
		}
		return step;
	}

	/**
	 * Merges extras so the received Intent's values are copied first and the new Intent's own
	 * values are laid back on top. On a key clash the new value wins: if this page got "name"=A
	 * and the new Intent sets "name"=B, the next page sees B. The clone keeps the new values from
	 * being overwritten by putExtras(receivedIntent).
	 */
	protected void startNextActivity(Intent intent) {
		// Add received param to new intent
		Intent receivedIntent = getIntent();
		if (intent.getExtras() != null) {
			Bundle bundle = (Bundle) intent.getExtras().clone();
			intent.putExtras(receivedIntent);
			intent.putExtras(bundle);
		} else {
			intent.putExtras(receivedIntent);
		}

		Log.i("pasnl", "Starting next page of wizzard: " + intent.getAction());
		Log.i("pasnl", intent.getExtras().toString());
		startActivityForResult(intent, REQUEST_NEXT);
	}

	/**
	 * Returns whether the card being registered is a classified or unclassified
	 * one.
	 * 
	 * @return true if this card is unclassified
	 */
	protected boolean isUnclassified() {
		return mUnclassified;
	}

	/**
	 * Simple card number check. Partial cards continue to the temporary card
	 * page.
	 * 
	 * @param barcode
	 * @param categoryId
	 */
	protected void cardCheck(final String barcode,
			int categoryId) {
		// Without a connection the method does nothing further here. The API call runs on the
		// calling thread and its response decides between an error dialog and the next page.
		if (PasNL.hasConnection(this, false)) {

			CardCheckResponse response = mApi
					.cardCheck(barcode, categoryId);
			if (response.success) {
				setBusy(false);
				// There are three outcomes: an invalid card result shows its message, a status
				// that is not active shows the status message, and otherwise the wizard continues.
				if (!response.cardResultIsValid()) {
					done(getString(response.getCardResultMessageId()), -1, -1);
				} else if (!SuccessResponse.statusIsActive(response.getStatus())) {
					done(getString(SuccessResponse.getStatusMessageId(response.getStatus())), -1, -1);
				} else {
					Intent tmpIntent;
					// Partial cards go to the temporary-card page and all others to form
					// validation. Both pages receive the scanned barcode and the card idea's
					// barcode type.
					if (response.cardTypeIsPartial()) {
						tmpIntent = new Intent(this,
								WizardTemporaryActivity_.class);
					} else {
						tmpIntent = new Intent(this,
								WizardFormValidationActivity_.class);
					}
					CardIdea cardIdea = getCardIdea();
					tmpIntent.putExtra("barcode", barcode);
					// The barcode type passed on comes from the card idea.
					tmpIntent.putExtra("barcode_type", cardIdea.getBarcodeType());
					startNextActivity(tmpIntent);
				}
			} else {
				done(response.getErrorMessage(), -1, -1);
			}
		}
	}

	/**
	 * Applies for a new card. It validates the account when one is connected, sends the form
	 * values, copies the response onto a locally created Card and stores it, then refreshes
	 * through the account or local path. A null message at the end means success and drives the
	 * last part of the method.
	 */
	protected void cardApply(Field[] fields, String label) {
		String message = getString(R.string.error_card_apply);
		long refreshedId = -1;
		long accountVerifiedId = -1;
		boolean error = false;
		Uri uri = null;
		final boolean accountIsConnected = getPasNL().accountIsConnected();
		if (accountIsConnected) {
			try {
				AccountValidResponse accountValid = mApi.validateAccount(getPasNL().getDeviceUuid(), mPrefs.accountid().get());
				if (accountValid.success && !accountValid.valid) {
					// Only these two statuses stop the application; other invalid statuses
					// continue.
					if (accountValid.validationStatus.equals("DeviceDisconnectedViaWeb") || accountValid.validationStatus.equals("DeviceNotConnected")) {
						done(accountValid.validationStatus, -1, -1);
						return;
					}
				}
			} catch (Exception e) {
				// If validateAccount throws, the generic apply error is shown and the rest of the
				// method is skipped through the error flag.
				error = true;
				done(message, -1, -1);
				Log.e("pasnl", Log.getStackTraceString(e));
			}
		}

		if (!error) {
			try {
				Intent intent = getIntent();
				// Writes the idea id into this page's own Intent so that Card.create reads the
				// right category.
				intent.putExtra("id", getCardIdea().getId().longValue());
				Card card = Card.create(this, intent, null, false);
				@SuppressWarnings("unused")
				Field[] cardFields = card.getMergedFields(this);

				FormFieldValue[] formFields = null;
				// Add a fields instance for each field.
				if(fields != null) {
					// One FormFieldValue per field, keeping the name and value pairs. With null
					// fields the request carries null.
					formFields = new FormFieldValue[fields.length];
					for (int i = 0; i < fields.length; i++) {
						final FormFieldValue field = new FormFieldValue(fields[i].name,
								fields[i].value);
						formFields[i] = field;
					}
				}

				CardIdea cardIdea = getCardIdea();
				CardApplyRequest request = new CardApplyRequest(getPasNL()
						.getDeviceUuid(), cardIdea.getId(), formFields, label);
				Log.v("pasnl", "Applying for a new card...");

				CardApplyResponse response = mApi.cardApply(request);

				if (response.getErrorMessage() != null
						&& !response.getErrorMessage().equals("")) {
					message = response.getErrorMessage();
				}

				card.setBarcode(this, response.getBarcode());
				card.setCreatedDatetime(response.getCreatedDatetime());
				card.setAccountVerifiedId(response.getAccountVerifiedId());
				card.setCurrentBalance(response.getCurrentBalance());
				card.setBalanceType(response.getBalanceType());
				card.setStatus(response.getStatus());
				card.setType(response.getType());
				card.setMaxBalance(response.getMaxBalance());
				card.setAccountVerifiedId(response.getAccountVerifiedId());

				// Add partial flag and label
				card.setIsPartial(response.typeIsPartial());
				card.setLabel(label);

				// Apply existing data
				Field[] responseFields = card
						.getCardIdea(AbstractWizardActivity.this)
						.getFields();
				// A card idea with no fields gets a single activationcode field, so the activation
				// code from the response has somewhere to go.
				if (responseFields.length == 0) {
					Field activationCode = new Field("activationcode", 0, "activationcode", "", "activationcode", false);
					responseFields = new Field[] { activationCode };
				}

				// Activation data fills the known fields by case-insensitive name. Without
				// activation data, the fields keep the card idea's values.
				if (response.activationData != null) {
					for (Field field : responseFields) {
						if (field.name.equalsIgnoreCase("activationcode")) {
							field.value = response.activationData.activationCode;
						} else if (field.name.equalsIgnoreCase("dateofexpiration")) {
							field.value = response.activationData.dateOfExpiration;
						} else if (field.name.equalsIgnoreCase("dateofbirth")) {
							field.value = response.activationData.dateOfBirth;
						} else if (field.name.equalsIgnoreCase("fullname")) {
							field.value = response.activationData.fullName;
						} else if (field.name.equalsIgnoreCase("firstname")) {
							field.value = response.activationData.firstName;
						} else if (field.name.equalsIgnoreCase("lastname")) {
							field.value = response.activationData.lastName;
						} else if (field.name.equalsIgnoreCase("membership")) {
							field.value = response.activationData.lidnummer;
						} else if (field.name.equalsIgnoreCase("department")) {
							field.value = response.activationData.department;
						} else if (field.name.equalsIgnoreCase("barcode")) {
							field.value = response.activationData.barcode;
						} else {
							// For other names, the user's entered value is copied over. If several
							// fields share the name, the last match wins.
							if (fields != null) {
								for (Field f : fields) {
									if (f.name.equalsIgnoreCase(field.name)) {
										field.value = f.getValue();
									}
								}
							}
						}
					}
				}

				card.setFieldsFromArray(responseFields);

				// The stored card is marked downloaded only when an account is connected. The
				// returned Uri's last path segment is later parsed as the local row id.
				uri = card.setBackedUp(accountIsConnected ? Card.STATUS_DOWNLOADED : Card.STATUS_NONE)
						.setAccountVerifiedId(response.getAccountVerifiedId())
						.updateModifiedDateTime(this).store(this);
				accountVerifiedId = response.getAccountVerifiedId();

				Log.d("pasnl", response.toString());
				if (!response.success) {
					message = response.message == null ? getString(R.string.error_card_apply)
							: response.message;
				} else {
					message = null;
				}
			} catch (Exception e) {
				error = true;
				done(message, -1, -1);
				Log.e("pasnl", Log.getStackTraceString(e));
			}
		}
		// The row id comes from the Uri's last path segment: a Uri ending in /42 gives 42.
		if (!error) {
			if (message == null) {
				List<String> segments = uri.getPathSegments();
				refreshedId = Long.parseLong(segments.get(segments.size() - 1));
			}

			try {
				if (getPasNL().accountIsConnected()) {
					refreshAccountConnected(message, refreshedId,
							accountVerifiedId);
				} else {
					refreshLocally(message, refreshedId, accountVerifiedId);
				}
			} catch (Exception e) {
				// If the refresh throws, the crash is reported and done receives the local row id
				// for both ids, so the stored card can still be opened.
				Config.reportCrash(e);
				done(message, refreshedId, refreshedId);
			}
		}

	}

	protected void submit(final Card card, final Field[] fields) {
		// Runs the edit submission directly on the caller's thread.
		submitOnSameThread(card, fields);
	}

	/**
	 * Saves an edited card. An unclassified card without an account is only stored locally.
	 * Otherwise a connection is required: the server update is sent when an account is connected,
	 * and the card is then stored. Without a connection nothing happens.
	 */
	protected void submitOnSameThread(final Card card, final Field[] fields) {
		if (isUnclassified() && !getPasNL().accountIsConnected()) {
			// Simply store the new card.
			card.store(this);
			editFinished();
		} else if (PasNL.hasConnection(this, false)) {
			// Clear the original card's image in the cache, so it must
			// be reloaded
			if (!isUnclassified()) {
				// Clears the cached image for the classified card so it has to be fetched again
				// after the edit.
				kandinsky().clear(card);
			}

			try {
				boolean accountIsConnected = getPasNL().accountIsConnected();
				if (accountIsConnected) {
					AccountValidResponse accountValid = mApi.validateAccount(getPasNL().getDeviceUuid(),
											mPrefs.accountid().get());
					if (accountValid.success && !accountValid.valid) {
						// On this edit path only DeviceDisconnectedViaWeb stops the submission;
						// the registration paths also stop on DeviceNotConnected.
						if (accountValid.validationStatus.equals("DeviceDisconnectedViaWeb")) {
							done(accountValid.validationStatus, -1, -1);
							return;
						}
					}
				}

				if (accountIsConnected) {
					CreateCardResponse response;
					if (isUnclassified()) {
						EditUnclassifiedCardRequest request = new EditUnclassifiedCardRequest(
								card);
						response = mApi.updateUnclassified(request);
					} else {
						EditCardRequest request = new EditCardRequest(card);
						response = mApi.updateCard(request);
					}
					// On success the merged fields are set, the card is stored and its large
					// template is fetched again.
					if (response.success) {
						if (!isUnclassified()) {
							// Set the actual fields
							card.getMergedFields(AbstractWizardActivity.this);
						}
						card.store(AbstractWizardActivity.this);
						if (!isUnclassified()) {
							kandinsky().loadLargeTemplate(card, getCardIdea(), getPasNL().getDeviceUuid(), true, true, getPasNL().accountIsConnected()).fetch();
						}
					} else {
						// The server message is shown, but editFinished at the end of the block
						// still runs; only the early return above skips it.
						done(response.message, -1, -1);
					}
				} else {
					if (!isUnclassified()) {
						// Set the actual fields
						card.getMergedFields(this);
					}
					card.store(this);
					if (!isUnclassified()) {
						kandinsky()
								.loadLargeTemplate(card, getCardIdea(),
										getPasNL().getDeviceUuid(), true, true,
										getPasNL().accountIsConnected())
								.fetch();
					}
				}
			} catch (Exception e) {
				Log.e("pasnl", Log.getStackTraceString(e));
				done(getString(R.string.error_registering_card), -1, -1);
			}
			// Also reached after the catch block's error dialog.
			editFinished();
		}
	}

	/**
	 * Called when editing a card via {@link #submit(Card, Field[])} has
	 * finished. Does nothing by default.
	 */
	protected void editFinished() {
	}

	/**
	 * Submits the registration
	 * 
	 * @param optIn
	 *            boolean indicating whether the user wants to receive offers
	 *            for this card or not.
	 */
	protected void submit(final boolean optIn) {
		// Runs the registration directly on the caller's thread.
		submitOnSameThread(optIn);
	}

	/**
	 * Registers an existing card. A classified card is sent with or without the scanned barcode
	 * and its response is copied locally. An unclassified card is created from the Intent's field
	 * values and may be uploaded with its image. Success leaves the message null, which leads to a
	 * refresh and then to done.
	 */
	protected void submitOnSameThread(final boolean optIn) {

		String message = getString(R.string.error_registering_card);
		boolean error = false;
		Uri uri = null;
		long refreshedId = -1;
		long accountVerifiedId = -1;

		final boolean accountIsConnected = getPasNL().accountIsConnected();
		// The account is validated only when an account is connected and a connection exists.
		// Either kind of exception ends the method after showing the generic registration error.
		if (accountIsConnected && PasNL.hasConnection(this, true)) {
			// check if the account is still valid before adding the card.
			try {
				AccountValidResponse accountValid = mApi.validateAccount(getPasNL().getDeviceUuid(), mPrefs.accountid().get());
				if (accountValid.success && !accountValid.valid) {
					if (accountValid.validationStatus
							.equals("DeviceDisconnectedViaWeb")
							|| accountValid.validationStatus
									.equals("DeviceNotConnected")) {
						done(accountValid.validationStatus, -1, -1);
						return;
					}
				}
			} catch (ResourceAccessException e) {
				// Spring's ResourceAccessException signals an I/O failure and is logged as a
				// warning; any other exception is logged as an error.
				done(message, -1, -1);
				Log.w("pasnl", Log.getStackTraceString(e));
				return;

			} catch (Exception e) {
				done(message, -1, -1);
				Log.e("pasnl", Log.getStackTraceString(e));
				return;
			}
		}

		// A fresh random UUID, used only as the third argument to Card.create for unclassified
		// cards.
		final String deviceId = UUID.randomUUID().toString();
		try {
			if (!isUnclassified()) {
				Card card = Card.create(this, getIntent(), null, false);
				card.getMergedFields(this);

				CardIdea cardIdea = getCardIdea();
				CreateCardRequest request;

				CreateCardResponse response;
				// The barcode extra decides which CreateCardRequest constructor is used.
				if (getIntent().hasExtra("barcode")) {
					Log.v("pasnl", "Adding card with barcode...");
					request = new CreateCardRequest(card, getPasNL()
							.getDeviceUuid(), cardIdea.getId(), optIn,
							getIntent().getStringExtra("label"), getIntent()
									.getStringExtra("barcode"));
				} else {
					Log.v("pasnl", "Adding card without barcode...");
					request = new CreateCardRequest(card, getPasNL()
							.getDeviceUuid(), cardIdea.getId(), optIn,
							getIntent().getStringExtra("label"));
				}

				response = mApi.createCard(request);

				card.setCurrentBalance(response.getCurrentBalance());
				card.setBalanceType(response.getBalanceType());
				card.setType(response.getType());
				card.setStatus(response.getStatus());

				uri = card.setBackedUp(accountIsConnected ? Card.STATUS_DOWNLOADED : Card.STATUS_NONE)
						.setAccountVerifiedId(response.getAccountVerifiedId())
						.updateModifiedDateTime(this).store(this);
				accountVerifiedId = response.getAccountVerifiedId();

				Log.d("pasnl", response.toString());
				if (!response.success) {
					message = response.message == null ? getString(R.string.error_registering_card)
							: response.message;
				} else {
					message = null;
				}
			} else {
				// Unclassified card
				final Card card = Card.create(this, getIntent(), deviceId,
						!accountIsConnected);
				// Without an account, the unclassified card is stored locally first and the
				// message is cleared. If createUnclassifiedCard then throws, done receives a null
				// message and -1 ids and only sends the cards-updated broadcast.
				if (!accountIsConnected) {
					message = null;
					uri = card.setBackedUp(Card.STATUS_NONE).store(this);
				}

				Log.v("pasnl", "Adding unclassified card...");
				String[] unclassifiedFields = getIntent()
						.getStringArrayExtra("field_values");
				String unclassifiedImageUrl = getIntent()
						.getStringExtra("name");
				String defaultLabel = getIntent().getStringExtra("label");

				CreateUnclassifiedCard request = new CreateUnclassifiedCard(
						getPasNL().getDeviceUuid(), card.getBarcode()
								.getCode(), card.getBarcodeType(),
						unclassifiedImageUrl, defaultLabel,
						unclassifiedFields);

				Log.v("pasnl", "Request data: \n" + request.toString());

				CreateCardResponse response;
				response = mApi.createUnclassifiedCard(request);
				if (response.success) {
					card.setCreatedDatetime(response
							.getCreatedDatetime());
					// A missing server id becomes -1, which refreshLocally treats as never
					// matching.
					accountVerifiedId = response.id != null ? response.id
							: -1;
					// Stores the card again, now with the server id as its account verified id.
					uri = card.setBackedUp(
							accountIsConnected ? Card.STATUS_DOWNLOADED : Card.STATUS_NONE).setAccountVerifiedId(accountVerifiedId)
							.store(this);
					message = null;
					// The image is uploaded only with a connected account. An upload failure is
					// printed and does not affect the registration result.
					if (getPasNL().accountIsConnected()) {
						// Upload the image
						try {
							CardService.uploadImage(mUploadApi, card, response.id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (ResourceAccessException e) {
			error = true;
			done(message, -1, -1);
			Log.w("pasnl", Log.getStackTraceString(e));
		} catch (Exception e) {
			error = true;
			done(message, -1, -1);
			Log.e("pasnl", Log.getStackTraceString(e));
		}

		// The Uri is checked here because an unclassified registration that failed on the server
		// while an account is connected leaves it null.
		if (!error) {
			if (message == null) {
				if (uri != null) {
					List<String> segments = uri.getPathSegments();
					refreshedId = Long.parseLong(segments.get(segments.size() - 1));
				}
			}

			try {
				if (getPasNL().accountIsConnected()) {
					refreshAccountConnected(message, refreshedId, accountVerifiedId);
				} else {
					refreshLocally(message, refreshedId, accountVerifiedId);
				}
			} catch (Exception e) {
				done(message, refreshedId, refreshedId);
			}
		}
	}

	protected void submit(final String username, final String password, final String label) {
		submitOnSameThread(username, password, label);
	}

	/**
	 * Registers a card by logging in with a username and password. Unlike the other paths, the
	 * message starts as null and is set only when the server reports failure. The card's fields
	 * are filled from the login and from the activation data, then the card is marked protected
	 * and stored.
	 */
	protected void submitOnSameThread(final String username, final String password, final String label) {

		String message = null;
		boolean error = false;
		Uri uri = null;
		long refreshedId = -1;
		long accountVerifiedId = -1;
		final boolean accountIsConnected = getPasNL().accountIsConnected();
		if (accountIsConnected) {
			try {
				AccountValidResponse accountValid = mApi.validateAccount(getPasNL().getDeviceUuid(), mPrefs.accountid().get());
				if (accountValid.success && !accountValid.valid) {
					if (accountValid.validationStatus
							.equals("DeviceDisconnectedViaWeb")
							|| accountValid.validationStatus
									.equals("DeviceNotConnected")) {
						done(accountValid.validationStatus, -1, -1);
						return;
					}
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				Log.e("pasnl", Log.getStackTraceString(e));
				done(getString(R.string.error_registering_card), -1, -1);
				return;
			}
		}

		try {
			CardIdea cardIdea = getCardIdea();

			CreateCardRequest request;
			Log.v("pasnl", "Adding card with login...");
			request = new CreateCardRequest(getPasNL().getDeviceUuid(),
					cardIdea.getId(), true, username, password, label);
			CreateCardResponse response = mApi.createCard(request);

			Log.d("pasnl", response.toString());
			if (!response.success) {
				message = response.message == null ? getString(R.string.error_registering_card)
						: response.message;
			} else {
				// The card is created with the response's lidnummer as the third argument.
				Card card = Card.create(this, getIntent(),
						response.activationData.lidnummer, true);
				Field[] cardFields = card.getMergedFields(this);

				if (cardFields != null) {
					// This flag becomes true for any non-null field, even one whose name matches
					// none of the branches.
					boolean fieldsSet = false;
					for (Field field : cardFields) {
						if (field != null) {
							if (field.name.equalsIgnoreCase("username")) {
								field.value = username;
							} else if (field.name.equalsIgnoreCase("password")) {
								field.value = password;
							} else if (field.name
									.equalsIgnoreCase("activationcode")) {
								field.value = username;
							} else if (field.name
									.equalsIgnoreCase("dateofexpiration")) {
								field.value = response.activationData.dateOfExpiration;
							} else if (field.name
									.equalsIgnoreCase("dateofbirth")) {
								field.value = response.activationData.dateOfBirth;
							} else if (field.name.equalsIgnoreCase("fullname")) {
								field.value = response.activationData.fullName;
							} else if (field.name.equalsIgnoreCase("firstname")) {
								field.value = response.activationData.firstName;
							} else if (field.name.equalsIgnoreCase("lastname")) {
								field.value = response.activationData.lastName;
							} else if (field.name
									.equalsIgnoreCase("membership")) {
								field.value = response.activationData.lidnummer;
							} else if (field.name
									.equalsIgnoreCase("department")) {
								field.value = response.activationData.department;
							} else if (field.name.equalsIgnoreCase("barcode")) {
								field.value = response.activationData.barcode;
							}
							fieldsSet = true;
						}
					}

					// The single activationcode field replaces the array only when every entry was
					// null. For example, [null] with username "abc" becomes one field holding
					// "abc".
					if (!fieldsSet && username != null && username.length() > 0) {
						Field activationCode = new Field("activationcode", 0, "activationcode", username, "activationcode", false);
						cardFields = new Field[] { activationCode };
					}
					card.setFieldsFromArray(cardFields);

				}

				card.setBarcode(this, response.activationData.barcode);

				card.setProtected();
				accountVerifiedId = response.getAccountVerifiedId();

				card.setCurrentBalance(response.getCurrentBalance());
				card.setBalanceType(response.getBalanceType());
				card.setStatus(response.getStatus());
				card.setType(response.getType());
				card.setBackedUp(accountIsConnected ? Card.STATUS_DOWNLOADED : Card.STATUS_NONE);
				card.setAccountVerifiedId(accountVerifiedId);
				if (label != null) {
					card.setLabel(label);
				}

				uri = card.store(this);
				List<String> segments = uri.getPathSegments();
				// The local row id is taken from the stored Uri's last path segment.
				refreshedId = Long.parseLong(segments.get(segments.size() - 1));
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			error = true;
			// On failure the generic registration error is shown by done(), and no card is
			// opened.
			message = getString(R.string.error_registering_card);
			done(message, -1, -1);
			Log.e("pasnl", Log.getStackTraceString(e));
		}

		if (!error) {
			if (getPasNL().accountIsConnected()) {
				refreshAccountConnected(message, refreshedId, accountVerifiedId);
			} else {
				refreshLocally(message, refreshedId, accountVerifiedId);
			}
		}
	}

	/**
	 * After a successful submit, fetches the account's card list from the server. The card whose
	 * account verified id matches is copied over the local row refreshedId and marked active,
	 * clean and downloaded. Any server failure turns into the error message passed to done.
	 */
	protected void refreshAccountConnected(String message, long refreshedId, long accountVerifiedId) {
		long newCardId = -1;
		if (message == null) {
			CardListResponse allCards = mApi.fetchUserCards(getPasNL()
					.getDeviceUuid());
			if (allCards.success) {
				if (allCards.hasCards()) {
					for (Card card : allCards.rowset) {
						// The first classified match also gets its fields, barcode and barcode
						// type derived here, its templates and logo fetched, and its coupons,
						// messages and ads refreshed. That card's id becomes newCardId.
						if (card.getAccountVerifiedId() == accountVerifiedId) {
							Log.i("pasnl", "Replacing dirty card with new card");
							card.setIsDirty("0");
							card.setIsActive(true);
							card.setId(refreshedId);
							card.getMergedFields(this);
							card.setBarcodeFromFields();
							card.setBarcodeTypeFromCardIdea(this);
							card.setBackedUp(Card.STATUS_DOWNLOADED);
							card.store(this);
							kandinsky().fetchCardTemplates(
								card,
								CardIdea.getCardIdea(this, card.getCategoryId()),
								getPasNL().getDeviceUuid(),
								getPasNL().accountIsConnected(),
								false);
							CardIdea idea = CardIdea.getCardIdea(this,
									card.getCategoryId());
							Kandinsky.with(this).fetchCardLogo(card, idea);
							newCardId = card.getId();

							// refresh the cards deals and ads
							card.refreshCardCoupons(this);
							card.refreshCardMessages(this);
							card.refreshCardAds(this);
							break;
						}
					}

					// store unclassified cards.
					for (CardListResponse.UnclassifiedCard unclassifiedCard : allCards.rowsetUnclassified) {
						// This search runs even when a classified card matched above. An
						// unclassified match is stored but leaves newCardId at -1, so done opens
						// refreshedId instead.
						Card card = unclassifiedCard.getCard();
						if (card.getAccountVerifiedId() == accountVerifiedId) {
							Log.i("pasnl",
									"Replacing dirty unclassified card with new unclassified card");
							card.setUnclassifiedImageUrl(unclassifiedCard.image);
							card.setIsDirty("0");
							card.setIsActive(true);
							card.setId(refreshedId);
							card.store(this);
							Kandinsky.with(
									AbstractWizardActivity.this)
									.fetchUnclassifiedCardImage(card,
											false);
							break;
						}
					}
				} else {
					message = allCards.message;
				}
			} else {
				message = allCards.message;
			}
		}

		done(message, refreshedId, newCardId);
	}

	/**
	 * Offline counterpart of refreshAccountConnected. It searches the locally stored cards for the
	 * account verified id and marks the first match active, clean and not backed up under row id
	 * refreshedId.
	 */
	protected void refreshLocally(String message, long refreshedId, long accountVerifiedId) {
		long newCardId = -1;
		if (message == null) {
			for (Card card : Card
					.getAllCards(AbstractWizardActivity.this)) {
				// The -1 check stops cards without a verified id from matching when the submit
				// produced no id.
				if (card.getAccountVerifiedId() == accountVerifiedId
						&& accountVerifiedId != -1) {
					Log.i("pasnl", "Replacing dirty card with new card");
					card.setId(refreshedId);
					card.setIsDirty("0");
					card.setIsActive(true);
					card.setBackedUp(Card.STATUS_NONE);
					card.store(this);
					if (!isUnclassified()) {
						// Only fetch templates and logo for classified cards.
						kandinsky().fetchCardTemplates(
								card,
								null,
								getPasNL().getDeviceUuid(),
								getPasNL().accountIsConnected(),
								false);
						CardIdea idea = CardIdea.getCardIdea(this,
								card.getCategoryId());
						Kandinsky.with(this).fetchCardLogo(card, idea);
					}
					newCardId = card.getId();

					// refresh the cards deals and ads
					card.refreshCardCoupons(this);
					card.refreshCardMessages(this);
					card.refreshCardAds(this);
					break;
				}
			}
		}

		done(message, refreshedId, newCardId);
	}

	/**
	 * Ends every submit path and clears the busy state. A null message opens the new card,
	 * preferring newCardId over refreshedId, and sends an ordered cards-updated broadcast with
	 * count 0. Any other message shows a dialog.
	 */
	protected void done(String message, long refreshedId, long newCardId) {
		setBusy(false);
		if (message == null) {
			if (newCardId != -1) {
				openCard(newCardId);
			} else if (refreshedId != -1) {
				openCard(refreshedId);
			}

			Intent intent = new Intent(getString(R.string.broadcast_cards_updated));
			intent.putExtra("count", 0);
			sendOrderedBroadcast(intent, null);
		} else {
			// These messages mean the account is no longer linked to the device. The app
			// disconnects locally, and the dialog's OK button closes the page with RESULT_OK.
			if (message.contains("No cloud account exists for this device")
					|| message
							.equals("DeviceDisconnectedViaWeb")
					|| message
							.equals("DeviceNotConnected")) {
				// Account disconnected via web! So do the same as our own
				// disconnect, so that no connected account is shown.
				getPasNL().accountDisconnected(this, false);

				new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.account_msg_disconnectedviaweb)
						.setNeutralButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										setResult(RESULT_OK);
										finish();
									}
								}).show();
			} else if (!isFinishing()) {
				// Other errors show a dialog that cannot be cancelled, only while this page is not
				// already finishing. Its OK button just dismisses it, so the user stays on the
				// page.
				new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(message)
						.setCancelable(false)
						.setNeutralButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
		}
	}

	private void openCard(long newCardId) {
		// The id is recorded in newlyAdded only when it is a real id.
		if (newCardId != -1) {
			mPrefs.newlyAdded().put(newCardId);
		}
		// Finishing with RESULT_OK lets the earlier wizard pages close through onActivityResult
		// before the card screen opens with "_idCard" and the cardAdded flag.
		setResult(RESULT_OK);
		finish();

		final Intent intent = new Intent(this, CardActivity_.class);
		intent.putExtra("_idCard", newCardId);
		intent.putExtra("cardAdded", true);
		startActivity(intent);
	}

	/**
	 * Chooses the first wizard page from what the card idea allows. If both adding an existing
	 * card and applying for a new one are possible, a choice page comes first. If only existing
	 * cards can be added, the registration requirement decides the page. If neither is possible,
	 * the sub-cards page is used. If only applying is possible, the application requirement
	 * decides, and the web form route leaves the wizard.
	 */
	protected void startCardRegistrationOrApplication(final CardIdea cardIdea) {

		Intent intent = null;
		if (cardIdea.canAddExistingCard() && cardIdea.canAddNewCard()) {
			// Step: Choose if adding existing or applying new card
			intent = new Intent(this, WizardCardChooseActivity_.class);
		} else if (cardIdea.canAddExistingCard()) {
			// Go to first step for registering existing card
			if (cardIdea.registrationRequiresOnlyBarcode()) {
				// Step: Scan (in-app)
				intent = new Intent(this, WizardPreScanActivity_.class);
				intent.putExtra("barcode_type", cardIdea.getBarcodeType());
			} else if (cardIdea.registrationRequiresOnlyFields()) {
				// Step: Fill in form
				intent = new Intent(this, WizardFormActivity_.class);
			} else if (cardIdea.registrationRequiresBarcodeAndFields()) {
				// Step: Barcode
				intent = new Intent(this, WizardPreScanActivity_.class);
				intent.putExtra("barcode_type", cardIdea.getBarcodeType());
				// Step: Fill in fields form
			} else if (cardIdea.registrationRequiresBarcodeAndSecurityForm()) {
				// Step: Barcode
				intent = new Intent(this, WizardPreScanActivity_.class);
				intent.putExtra("barcode_type", cardIdea.getBarcodeType());
				// Step: Fill in pin code on the following page
			} else if (cardIdea.registrationRequiresSecurityForm()) {
				// Step: Fill in username/password
				intent = new Intent(this, WizardLoginActivity_.class);
			}

		} else if (!cardIdea.canAddNewCard()) {
			// We are already displaying some /sub cards
			intent = new Intent(this, WizardSubCardsActivity_.class);
		} else {
			// Apply routes: with nothing required, the confirm page applies directly through
			// USE_CARD_APPLY; a form goes through pre-registration; a web form opens a URL instead
			// of a wizard page.
			if (cardIdea.applianceRequiresNothing()) {
				// Step: The designated card should be applied now. This marks
				// the end of the registration.
				intent = new Intent(this, WizardConfirmActivity_.class);
				intent.putExtra("id", cardIdea.getId());
				intent.putExtra(WizardConfirmActivity.USE_CARD_APPLY, true);
			} else if (cardIdea.applianceRequiresForm()) {
				// Step: first choose your company, then possibly fill in form
				intent = new Intent(this, WizardPreRegisterActivity_.class);
				intent.putExtra("apply_form", true);
				intent.putExtra("id", cardIdea.getId());
			} else if (cardIdea.applianceRequiresWebform()) {
				// Caches the idea so that getCardIdea in openUrlToApply and openUrl returns it
				// instead of loading from this page's "id" extra.
				mCardIdea = cardIdea;
				openUrlToApply();
				return;
			}
			// else: you're in trouble, cardIdea doesn't support any action!
		}

		// A null intent means no route matched.
		if (intent == null) {
			// No route matched, so a generic wizard error is shown and no page starts.
			showNeutralDialog(R.string.app_name, R.string.wizard_error);
		} else {
			// Add card info to intent
			intent.putExtra("id", cardIdea.getId());
			intent.putExtra("name", cardIdea.getTitle());
			intent.putExtra("logo", cardIdea.getLogoUri());
			intent.putExtra("defaultlabel", cardIdea.getDefaultLabel());

			startNextActivity(intent);
		}
	}

	public void openUrlToApply(){
		try {
			// Asks the server for the registration form URL. Any exception is only printed, and a
			// missing URL shows the web-form error dialog.
			CardRegistrationResponse formUrl = mApi.cardPreRegistration(Integer.parseInt(getCardIdea().getId() + ""));
			if (formUrl.formUrl != null) {
				openUrl(formUrl.formUrl);
			} else {
				showNeutralDialog(R.string.app_name, R.string.error_card_apply_webform);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openUrl(String url) {

		//add intent to reopen the login wizard after finishing...
		Intent accountIntent = new Intent(this, WizardLoginActivity_.class);
		// Starts the login wizard with apply_form and the idea id, finishes this page, then opens
		// the URL. The browser starts last so it appears in front, and the login page is
		// underneath when the user comes back.
		accountIntent.putExtra("apply_form", true);
		accountIntent.putExtra("id", getCardIdea().getId());
		startActivity(accountIntent);
		//actually open the register link in your browser.
		finish();
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
