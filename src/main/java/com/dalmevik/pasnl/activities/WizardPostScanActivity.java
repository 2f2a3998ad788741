/*
 * Shows the scanned barcode on a wizard page and decides where the wizard goes next. onAfterViews
 * rebuilds a Barcode from the intent's value and draws it, taking the type from the intent for
 * unclassified cards or from the card idea otherwise. next picks one of three routes: a background
 * card check, the form page, or an immediate submit. setBusy locks both buttons while work runs,
 * and onResume unlocks them again.
 */
package com.dalmevik.pasnl.activities;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.scanner.Barcode;
import com.dalmevik.pasnl.ui.BarcodeView;

public class WizardPostScanActivity extends AbstractWizardActivity {

	protected BarcodeView bvBarcode;
	protected TextView tvBarcode;
	protected Button btPrev;
	protected Button btSave;

	private Barcode barcode;

	protected void bt_save() {
		next();
	}

	protected void bt_prev() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onAfterViews() {
		super.onAfterViews();

		if (getRealStep() < getRealMaxStep())
			setNextStepButton(btSave);

		String barcodeValue = getIntent().getStringExtra("barcode");
		String barcodeType;

		boolean isQR = false;
		if (isUnclassified()) {
			barcodeType = getIntent().getStringExtra("barcode_type");
			barcode = new Barcode(barcodeValue, barcodeType, null);
			isQR = barcodeType.toLowerCase().contains("qr");
		}
		else {
			barcodeType = getCardIdea().getBarcodeType();
			barcode = new Barcode(barcodeValue, barcodeType, null);
			isQR = barcodeType.toLowerCase().contains("qr");
		}
		bvBarcode.resize(Config.getBarcodeWidth(this), Config.getBarcodeHeight(this)).withBarcode(barcode).intoTextView(tvBarcode).go();
		// CENTER_INSIDE scales the image to fit without cropping and keeps its aspect ratio; only
		// types whose name contains "qr", in any letter case, get it.
		if (isQR) {
			bvBarcode.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setBusy(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setBusy(boolean busy) {
		super.setBusy(busy);

		btPrev.setEnabled(!busy);
		btSave.setEnabled(!busy);
	}

	@Override
	protected int getStep() {
		// Unclassified cards report step 3 here, all others step 2.
		if (isUnclassified())
			return 3;
		return 2;
	}

	@Override
	protected int getMaxStep() {
		return getRealMaxStep();
	}

	@Override
	protected void next() {
		long id = getIntent().getLongExtra("id", -1);
		// An id of -1, which is also the default when the extra is absent, means there is no card
		// idea, so the card counts as custom; with an idea, custom follows whether registration
		// needs barcode and fields instead.
		boolean custom = id == -1;

		CardIdea cardIdea = custom ? null : CardIdea.getCardIdea(this, id);
		if (cardIdea != null) {
			custom = cardIdea.registrationRequiresBarcodeAndFields();
		}
		// Counts as logged in only when the account id is both present and non-empty.
		boolean logged_in = mPrefs.accountid().get() != null && !mPrefs.accountid().getOr("").isEmpty();

		// cardCheck runs in the background and opens the next page itself once the number is
		// checked.
		if (cardIdea != null && cardIdea.hasBarcodeAndValidation()) {
			setBusy(true);
			cardCheck(barcode.getCode(), cardIdea.getId().intValue());
			return;
		}
		// Custom or logged-in users go to the form with the barcode, plus the default label when
		// an idea exists; a user who is neither gets submit(false) at once, with the buttons
		// locked.
		if (custom || logged_in) {
			Intent intent = new Intent(WizardPostScanActivity.this, WizardFormActivity_.class);
			intent.putExtra("barcode", barcode.getCode());
			if (cardIdea != null)
				intent.putExtra("defaultlabel", cardIdea.getDefaultLabel());

			startNextActivity(intent);
		}
		else {
			setBusy(true);
			submit(false);
		}
	}
}
